/*
 * Holds render state for one layer: a GL texture with its coordinate and vertex buffers, its size,
 * shader filters by id, filter parameters, and keyframes. The filters map and keyframes array have
 * the shapes that KeyframeAnimator.applyKeyframes takes.
 */
package com.garralix.android.util.render;

import java.nio.FloatBuffer;
import java.util.HashMap;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

import org.json.JSONObject;

public class FilterLayer {

    public int textureId;

    public FloatBuffer textureBuffer;

    public FloatBuffer vertexBuffer;

    public int width;
    public int height;

    public HashMap<String, GPUImageFilter> filters = new HashMap<>();
    public GPUImageFilter filter;
    public JSONObject params;
    public VideoTextureRenderer.AutomationClip[] keyframes;
    EditorLayer track;
    public int layerIndex = -1;
}
