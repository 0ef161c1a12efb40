package com.garralix.android.util.render;

import com.garralix.android.fragments.VideoEditorFragment;

import java.nio.FloatBuffer;
import java.util.HashMap;

import jp.co.cyberagent.android.gpuimage.ae;

import org.json.JSONObject;

/**
 * Holds one layer's GL buffers, size, filters and keyframes; layerIndex stays -1 until a caller
 * assigns it.
 */
public class FilterLayer {

    public int textureId;

    public FloatBuffer textureBuffer;

    public FloatBuffer vertexBuffer;

    public int width;
    public int height;

    public HashMap<String, ae> filters = new HashMap<>();
    public ae filter;
    public JSONObject params;
    public Automations.AutomationClip[] keyframes;
    VideoEditorFragment.EditorLayer track;
    public int layerIndex = -1;
}
