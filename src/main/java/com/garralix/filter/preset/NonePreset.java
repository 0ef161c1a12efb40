/*
 * The no-op preset: it contributes no shaders and schedules no animations on the host.
 */
package com.garralix.filter.preset;

import com.garralix.video.effects.engine.ModuleHost;
import com.garralix.shader.Shader;

import java.util.ArrayList;
import java.util.List;

public class NonePreset extends FilterPreset {

    public static final NonePreset INSTANCE = new NonePreset();

    @Override
    public String getId() {
        return "none";
    }

    @Override
    public List<Shader> getFilters() {
        // A new empty list on every call, so toJson reports an empty usedFilters.
        return new ArrayList();
    }

    @Override
    public void apply(ModuleHost instance) {    }
}
