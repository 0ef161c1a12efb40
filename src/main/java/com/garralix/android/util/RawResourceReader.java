/*
 * Reads a raw app resource as text, line by line, ending every line with '\n', including the last,
 * so a file without a final newline gains one. A read failure returns null, and the reader is
 * closed in every case.
 */
package com.garralix.android.util;

import com.garralix.android.CraftApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class RawResourceReader {

    public static String readRawResource(int resourceId) {
        InputStream inputStream = CraftApplication.getInstance().getResources().openRawResource(resourceId);

        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

        String nextLine;
        StringBuilder body = new StringBuilder();

        try {
            while ((nextLine = bufferedReader.readLine()) != null) {
                body.append(nextLine);
                body.append('\n');
            }
        } catch (IOException e) {
            // Any text read before the failure is discarded.
            return null;
        } finally {
            try {
                bufferedReader.close();
            } catch (IOException e) {
                // nothing more to do here
            }
        }

        return body.toString();
    }

}
