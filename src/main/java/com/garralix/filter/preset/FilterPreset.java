/*
 * Base class for colour presets, plus the PRESETS registry mapping each id to its singleton.
 * Subclasses supply getId, the shader list from getFilters, and apply, which schedules shader
 * animations on a ModuleHost. addFilters, getLabel and toJson build on those three. addBloom is
 * the shared helper that ramps a float parameter at a clip's start and back at its end.
 */
package com.garralix.filter.preset;

import com.garralix.video.effects.engine.ModuleHost;
import com.garralix.animation.ShaderAnimation;
import com.garralix.animation.parameter.FloatParameter;
import com.garralix.animation.interpolator.Interpolator2;
import com.garralix.shader.Shader;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FilterPreset {

    /**
     * LinkedHashMap keeps the put order below, so iteration yields none first and xpro last.
     */
    public final static LinkedHashMap<String, FilterPreset> PRESETS = new LinkedHashMap();
    static {
        PRESETS.put("none", NonePreset.INSTANCE);
        PRESETS.put("brannan", BrannanPreset.INSTANCE);
        PRESETS.put("earlybird", EarlybirdPreset.INSTANCE);
        PRESETS.put("amaro", AmaroPreset.INSTANCE);
        PRESETS.put("hefe", HefePreset.INSTANCE);
        PRESETS.put("hudson", HudsonPreset.INSTANCE);
        PRESETS.put("mayfair", MayfairPreset.INSTANCE);
        PRESETS.put("rise", RisePreset.INSTANCE);
        PRESETS.put("toaster", ToasterPreset.INSTANCE);
        PRESETS.put("valencia", ValenciaPreset.INSTANCE);
        PRESETS.put("willow", WillowPreset.INSTANCE);
        PRESETS.put("xpro", XproModule.INSTANCE);
    }

    /**
     * Each preset has its own generator seeded from the clock at construction; two presets built
     * in the same millisecond share a seed.
     */
    public final Random random = new Random(System.currentTimeMillis());

    public FilterPreset() {
        // A preset whose class was still initializing when PRESETS was filled was stored as null.
        String id = getId();
        // Only fills an entry that exists and is null. An id absent from PRESETS, or one already
        // holding an instance, is left alone. This works because each shown getId returns a
        // literal before subclass fields are set.
        if (id != null && PRESETS.containsKey(id) && PRESETS.get(id) == null)
            PRESETS.put(id, this);
    }

    public abstract String getId();
    public abstract void apply(ModuleHost instance);
    public abstract List<Shader> getFilters();

    public void addFilters(Collection<Shader> total) {
        for (Shader shader : getFilters())
            total.add(shader);
    }

    public String getLabel() {
        return getId();
    }

    /**
     * Produces id, label and usedFilters, one object holding only the shader id per entry of
     * getFilters; NonePreset yields an empty array.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", getId());
        json.put("label", getLabel());

        JSONArray modules = new JSONArray();
        for (Shader module : getFilters()) {
            JSONObject filter = new JSONObject();
            filter.put("id", module.getId());
            modules.put(filter);
        }
        json.put("usedFilters", modules);
        return json;
    }


    // Ramps the parameter from startValue to endValue at the beginning and back again at the end.
    public static void addBloom(
            ModuleHost instance,
            String moduleId,
            long duration,
            Interpolator2 upper, Interpolator2 lower,
            String parameterName, float startValue, float endValue) {
        ShaderAnimation anim = new ShaderAnimation();
        anim.shaderId = moduleId;
        anim.startTime = 0;
        anim.duration = duration;

        anim.addRangeChange(upper);
        // The caller's interpolators receive these endpoints via add, so each call needs fresh
        // interpolator objects, as every preset passes.
        upper.start.add(createFloatParameter(parameterName, startValue));
        upper.end.add(createFloatParameter(parameterName, endValue));
        instance.addAnimation(anim);

        anim = new ShaderAnimation();
        anim.shaderId = moduleId;
        // Example: totalDuration 10000 with duration 800 starts the return ramp at 9200, ending at
        // 10000. Nothing clamps it, so totalDuration 500 gives -300.
        anim.startTime = instance.totalDuration - duration;
        anim.duration = duration;

        anim.addRangeChange(lower);
        lower.start.add(createFloatParameter(parameterName, endValue));
        lower.end.add(createFloatParameter(parameterName, startValue));
        instance.addAnimation(anim);
    }

    public static FloatParameter createFloatParameter(String name, float value) {
        FloatParameter filter = new FloatParameter(name);
        filter.value = value;
        return filter;
    }
}
