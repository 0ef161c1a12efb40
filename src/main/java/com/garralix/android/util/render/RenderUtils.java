package com.garralix.android.util.render;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.garralix.android.fragments.VideoEditorFragment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.util.Rotation;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GL helpers of the video renderer: render-target textures, layer textures and quads, and the
 * filter of a theme preview.
 */
public class RenderUtils {

    /**
     * Texture coordinates flipped vertically, for drawing a frame that is copied back into a
     * texture (GL rows start at the bottom, GPUImage's at the top).
     */
    public static final float[] TEXTURE_FLIPPED = TextureRotationUtil.getRotation(Rotation.NORMAL, false, true);

    /**
     * Binds the texture usedTexId, creating a width x height RGBA texture first when it is -1, and
     * fills it with data when there is any. The bound texture is then the target of a
     * glCopyTexSubImage2D.
     */
    public static int loadTexture(IntBuffer data, int width, int height, int usedTexId) {
        if (usedTexId == OpenGlUtils.NO_TEXTURE) {
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, data);
            return ids[0];
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, usedTexId);
        if (data != null) {
            GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, data);
        }
        return usedTexId;
    }

    /**
     * Uploads a layer's asset as its texture. Only bitmaps are drawn; other assets (fonts) leave
     * the layer without a texture.
     */
    public static void loadLayerTexture(TextureLayer layer, Object source) {
        if (source instanceof Bitmap) {
            layer.textureId = OpenGlUtils.loadTexture((Bitmap) source, layer.textureId, false);
        }
    }

    /**
     * The layer's quad in clip space: its width and height as parts of the frame, centred (the
     * transform automations move it from there); a layer without a size covers the frame. The
     * given buffer is reused when there is one.
     */
    public static FloatBuffer layerVertices(FloatBuffer buffer, TextureLayer layer, int width, int height) {
        float x = layer.width > 0 && width > 0 ? Math.min(1f, (float) layer.width / width) : 1f;
        float y = layer.height > 0 && height > 0 ? Math.min(1f, (float) layer.height / height) : 1f;
        float[] quad = {-x, -y, x, -y, -x, y, x, y};
        if (buffer == null) {
            buffer = ByteBuffer.allocateDirect(quad.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        }
        buffer.clear();
        buffer.put(quad).position(0);
        return buffer;
    }

    /**
     * Texture coordinates of an unrotated bitmap.
     */
    public static FloatBuffer textureCoordinates() {
        float[] coordinates = TextureRotationUtil.TEXTURE_NO_ROTATION;
        FloatBuffer buffer = ByteBuffer.allocateDirect(coordinates.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(coordinates).position(0);
        return buffer;
    }

    /**
     * The filter a theme applies: its filters in order, one alone or grouped, or null when it
     * has none.
     */
    public static GPUImageFilter createFilter(JSONArray filters, HashMap<String, VideoEditorFragment.MediaAsset> assets) {
        List<GPUImageFilter> list = new ArrayList<>();
        for (int i = 0; filters != null && i < filters.length(); i++) {
            JSONObject filterJson = filters.optJSONObject(i);
            if (filterJson != null) {
                list.add(ShaderFilter.create(filterJson, assets));
            }
        }
        if (list.isEmpty()) {
            return null;
        }
        return list.size() == 1 ? list.get(0) : new GPUImageFilterGroup(list);
    }
}
