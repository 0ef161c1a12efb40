package com.garralix.android.util.render;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.garralix.android.fragments.VideoEditorFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.garralix.android.common.AccessRoles.VENUE_FILTER;

/**
 * A GPUImage filter described by a filter of the project JSON: its shader code, its uniforms
 * ("parameters": name, type float / floatArray / matrix4f and defaultValue) and its texture slots
 * ("textures": sampler name and assetId, drawn from the theme's downloaded assets). Automations
 * change the uniforms through setParameter, and the values reach GL on the next draw.
 */
public class ShaderFilter extends GPUImageFilter {

    /**
     * One uniform: its type, its default from the JSON, and the value drawn next.
     */
    public static class Parameter {
        public final String name;
        public final String type;
        final Object defaultValue;
        public Object value;
        int location = -1;
        boolean located;

        Parameter(String name, String type, Object defaultValue) {
            this.name = name;
            this.type = type;
            this.defaultValue = defaultValue;
        }
    }

    protected final JSONObject json;
    protected final LinkedHashMap<String, Parameter> parameters = new LinkedHashMap<>();
    private final List<String> textureNames = new ArrayList<>();
    private final List<Bitmap> textureBitmaps = new ArrayList<>();
    private int[] textureIds;
    private int[] textureLocations;
    private boolean applyDefaults = true;

    /**
     * Draws its input unchanged.
     */
    public ShaderFilter() {
        this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER, null, null);
    }

    /**
     * A fragment shader ("venue" filter) over the standard vertex shader.
     */
    public ShaderFilter(String fragmentCode, JSONObject json, HashMap<String, VideoEditorFragment.MediaAsset> assets) {
        this(NO_FILTER_VERTEX_SHADER, fragmentCode, json, assets);
    }

    public ShaderFilter(String vertexCode, String fragmentCode, JSONObject json, HashMap<String, VideoEditorFragment.MediaAsset> assets) {
        super(vertexCode, fragmentCode);
        this.json = json;
        addParameters(json);
        if (json != null && json.optJSONArray("textures") != null) {
            JSONArray textures = json.optJSONArray("textures");
            for (int i = 0; i < textures.length(); i++) {
                JSONObject slot = textures.optJSONObject(i);
                VideoEditorFragment.MediaAsset asset = slot != null && assets != null ? assets.get(slot.optString("assetId")) : null;
                // A slot whose asset is missing or is no bitmap stays unbound and samples black.
                if (asset != null && asset.value instanceof Bitmap) {
                    textureNames.add(slot.optString("name"));
                    textureBitmaps.add((Bitmap) asset.value);
                }
            }
        }
    }

    /**
     * The filter a project filter describes: a "venue" filter is fragment code, the "transform"
     * filter places the picture, and any other is vertex code over an unchanged fragment.
     */
    public static ShaderFilter create(JSONObject filterJson, HashMap<String, VideoEditorFragment.MediaAsset> assets) {
        String code = filterJson.optString("code");
        if (VENUE_FILTER.equals(filterJson.optString("type"))) {
            return new ShaderFilter(code, filterJson, assets);
        } else if ("transform".equals(filterJson.optString("id"))) {
            return new TransformFilter(code, filterJson);
        }
        return new ShaderFilter(code, NO_FILTER_FRAGMENT_SHADER, filterJson, assets);
    }

    /**
     * Adds the uniforms a filter JSON declares; a later declaration of a name replaces the
     * earlier one.
     */
    protected void addParameters(JSONObject filterJson) {
        JSONArray list = filterJson != null ? filterJson.optJSONArray("parameters") : null;
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i);
                if (item != null) {
                    String type = item.optString("type");
                    Object defaultValue;
                    JSONArray array = item.optJSONArray("defaultValue");
                    if (array != null) {
                        float[] values = new float[array.length()];
                        for (int k = 0; k < values.length; k++) {
                            values[k] = (float) array.optDouble(k, 0);
                        }
                        defaultValue = values;
                    } else {
                        defaultValue = (float) item.optDouble("defaultValue", 0);
                    }
                    addParameter(new Parameter(item.optString("name"), type, defaultValue));
                }
            }
        }
    }

    protected void addParameter(Parameter parameter) {
        parameters.put(parameter.name, parameter);
        resetValue(parameter);
    }

    /**
     * With defaults off, uniforms start at zero (arrays keep their length) until an automation
     * sets them, so a filter that automations drive has no effect before they start.
     */
    public void setApplyDefaults(boolean applyDefaults) {
        this.applyDefaults = applyDefaults;
        reset();
    }

    /**
     * Puts every uniform back to its start value.
     */
    public void reset() {
        for (Parameter parameter : parameters.values()) {
            resetValue(parameter);
        }
    }

    private void resetValue(Parameter parameter) {
        if (parameter.defaultValue instanceof float[]) {
            float[] defaults = (float[]) parameter.defaultValue;
            parameter.value = applyDefaults ? defaults.clone() : new float[defaults.length];
        } else {
            parameter.value = applyDefaults ? parameter.defaultValue : 0f;
        }
    }

    public Parameter getParameter(String name) {
        return parameters.get(name);
    }

    public void setParameter(String type, String name, float value) {
        setValue(type, name, value);
    }

    public void setParameter(String type, String name, float[] values) {
        setValue(type, name, values);
    }

    /**
     * A uniform the JSON did not declare is added with this value as its default.
     */
    private void setValue(String type, String name, Object value) {
        Parameter parameter = parameters.get(name);
        if (parameter == null) {
            parameter = new Parameter(name, type, value);
            parameters.put(name, parameter);
        }
        parameter.value = value;
    }

    @Override
    public void onInit() {
        super.onInit();
        textureIds = new int[textureBitmaps.size()];
        textureLocations = new int[textureBitmaps.size()];
        for (int i = 0; i < textureIds.length; i++) {
            textureIds[i] = OpenGlUtils.loadTexture(textureBitmaps.get(i), OpenGlUtils.NO_TEXTURE, false);
            textureLocations[i] = GLES20.glGetUniformLocation(getProgram(), textureNames.get(i));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (textureIds != null && textureIds.length > 0) {
            GLES20.glDeleteTextures(textureIds.length, textureIds, 0);
        }
        for (Parameter parameter : parameters.values()) {
            parameter.located = false;
        }
    }

    /**
     * Sets the uniforms and binds the texture slots to units 3 and up (GPUImage keeps unit 0 for
     * the input).
     */
    @Override
    protected void onDrawArraysPre() {
        for (Parameter parameter : parameters.values()) {
            if (!parameter.located) {
                parameter.location = GLES20.glGetUniformLocation(getProgram(), parameter.name);
                parameter.located = true;
            }
            if (parameter.location < 0 || parameter.value == null) {
                continue;
            }
            if (parameter.value instanceof float[]) {
                float[] values = (float[]) parameter.value;
                if ("matrix4f".equals(parameter.type) && values.length >= 16) {
                    GLES20.glUniformMatrix4fv(parameter.location, 1, false, values, 0);
                } else {
                    GLES20.glUniform1fv(parameter.location, values.length, values, 0);
                }
            } else {
                GLES20.glUniform1f(parameter.location, (Float) parameter.value);
            }
        }
        for (int i = 0; textureIds != null && i < textureIds.length; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[i]);
            GLES20.glUniform1i(textureLocations[i], 3 + i);
        }
    }
}
