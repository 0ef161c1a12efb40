/*
 * Filter preset with id "xpro". Its filter list holds one XproFilter, shared by all callers
 * through a static list. Its apply method leaves the host unchanged, and callers use the shared
 * INSTANCE.
 */
package com.garralix.filter.preset;

import com.garralix.video.effects.engine.ModuleHost;
import com.garralix.shader.Shader;
import com.garralix.filter.shader.XproFilter;

import java.util.Arrays;
import java.util.List;

public class XproModule extends FilterPreset {

    public static final XproModule INSTANCE = new XproModule();

    @Override
    public String getId() {
        return "xpro";
    }

    @Override
    public void apply(ModuleHost host) {

    }

    static final List<Shader> filters = Arrays.<Shader>asList(
            new XproFilter()
    );

    @Override
    public List<Shader> getFilters() {
        return filters;
    }
}
