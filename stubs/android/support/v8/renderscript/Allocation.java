// Stand-in for the RenderScript support runtime (android.support.v8.renderscript, shipped with the SDK
// build tools, not served): an allocation of ARGB pixels kept in Java memory.
package android.support.v8.renderscript;

import android.graphics.Bitmap;

/**
 * A 2D allocation made from a bitmap: one int (ARGB) cell per pixel, row by row. Scripts read and
 * write the cells through copyTo(int[]) and copyFrom(int[]); copyTo(Bitmap) writes them back into
 * a bitmap of the same size.
 */
public class Allocation {
    public static final int USAGE_SCRIPT = 0x0001;

    public enum MipmapControl {
        MIPMAP_NONE, MIPMAP_FULL, MIPMAP_ON_SYNC_TO_TEXTURE
    }

    private final RenderScript rs;
    private final int width;
    private final int height;
    private final int[] cells;

    private Allocation(RenderScript rs, int width, int height) {
        this.rs = rs;
        this.width = width;
        this.height = height;
        this.cells = new int[width * height];
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap, MipmapControl mips, int usage) {
        rs.checkAlive();
        Allocation allocation = new Allocation(rs, bitmap.getWidth(), bitmap.getHeight());
        bitmap.getPixels(allocation.cells, 0, allocation.width, 0, 0, allocation.width, allocation.height);
        return allocation;
    }

    public void copyFrom(int[] data) {
        rs.checkAlive();
        System.arraycopy(data, 0, cells, 0, cells.length);
    }

    public void copyTo(int[] data) {
        rs.checkAlive();
        System.arraycopy(cells, 0, data, 0, cells.length);
    }

    public void copyTo(Bitmap bitmap) {
        rs.checkAlive();
        bitmap.setPixels(cells, 0, width, 0, 0, width, height);
    }
}
