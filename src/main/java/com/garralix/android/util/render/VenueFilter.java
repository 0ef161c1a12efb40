package com.garralix.android.util.render;

import com.garralix.android.fragments.VideoEditorFragment;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * A "venue" filter drawn on a texture layer: its fragment code over the project's transform
 * vertex code, so the layer's automations can both place the layer and change its look. It holds
 * the uniforms of both filter JSONs.
 */
public class VenueFilter extends ShaderFilter {

    public VenueFilter(String transformCode, String fragmentCode, JSONObject filterJson, JSONObject transformJson,
                       HashMap<String, VideoEditorFragment.MediaAsset> assets) {
        super(transformCode, fragmentCode, filterJson, assets);
        addParameters(transformJson);
        TransformFilter.addTransform(this);
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        TransformFilter.updateProjection(this, width, height);
    }
}
