package com.garralix.android.util.render;

import com.garralix.android.fragments.VideoEditorFragment;

import java.nio.FloatBuffer;
import java.util.HashMap;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;

import org.json.JSONObject;

/**
 * An asset drawn over one clip of the video (a clip's "textures" entry of type "asset"): its
 * bitmap's GL texture, where it is placed, and the filters its automations drive.
 */
public class TextureLayer {
    /**
     * The texture entry of the project.
     */
    public JSONObject json;
    public VideoEditorFragment.MediaAsset asset;
    public int clipIndex;
    public int width;
    public int height;
    /**
     * -1 until RenderUtils.loadLayerTexture uploads the asset.
     */
    public int textureId = -1;
    public FloatBuffer vertexBuffer;
    public FloatBuffer texCoordBuffer;
    /**
     * By filter id; built into filterChain on the GL thread.
     */
    public HashMap<String, GPUImageFilter> filters = new HashMap<>();
    public GPUImageFilterGroup filterChain;
    public VideoTextureRenderer.AutomationClip[] automations;
}
