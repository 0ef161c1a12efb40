package com.garralix.android.renderscript;

import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;

/**
 * Turns a bitmap a quarter turn, as CraftCropView does for portrait photos before cropping them at
 * full size. The input allocation holds the source (width x height, set beforehand); the
 * rotation writes every cell of the output allocation, which is height x width. The first
 * allocation passed to a rotation only names the launch, as for a RenderScript kernel that reads
 * its source from a global: the pixels always come from setInput.
 */
public class RotateScript {
    private int width;
    private int height;
    private Allocation input;

    public RotateScript(RenderScript rs) {
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    /**
     * Clockwise: the source's left column becomes the output's top row.
     */
    public void rotate90(Allocation launch, Allocation output) {
        rotate(output, true);
    }

    /**
     * Counter-clockwise: the source's right column becomes the output's top row.
     */
    public void rotate270(Allocation launch, Allocation output) {
        rotate(output, false);
    }

    private void rotate(Allocation output, boolean clockwise) {
        int[] source = new int[width * height];
        input.copyTo(source);
        // The output is height pixels wide and width pixels tall.
        int[] rotated = new int[width * height];
        for (int y = 0; y < width; y++) {
            for (int x = 0; x < height; x++) {
                int sourceX = clockwise ? y : width - 1 - y;
                int sourceY = clockwise ? height - 1 - x : x;
                rotated[y * height + x] = source[sourceY * width + sourceX];
            }
        }
        output.copyFrom(rotated);
    }
}
