// Stand-in for AndroidVideoCache (com.danikula:videocache, not served): names cache files by the MD5
// of their URL.
package com.danikula.videocache.file;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Names a URL's file by the hex MD5 of the whole URL, keeping the extension of its path (up to
 * four characters) so that a player can tell the media type.
 */
public class Md5FileNameGenerator implements FileNameGenerator {

    @Override
    public String generate(String url) {
        String name;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            name = String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        String path = url.split("[?#]")[0];
        int dot = path.lastIndexOf('.');
        String extension = dot > path.lastIndexOf('/') ? path.substring(dot + 1) : "";
        return extension.isEmpty() || extension.length() > 4 ? name : name + "." + extension;
    }
}
