/*
 * Defines the Mayfair preset singleton, which FilterPreset registers under the id mayfair. Its
 * shader list is the Mayfair colour filter, then bloom, then vignette. apply schedules bloom ramps
 * through addBloom, then appends one transform animation from 0 lasting instance.duration.
 */
package com.garralix.filter.preset;

import com.garralix.video.effects.engine.ModuleHost;
import com.garralix.video.effects.engine.TransformFactory;
import com.garralix.animation.ShaderAnimation;
import com.garralix.animation.interpolator.AccelerateInterpolator2;
import com.garralix.shader.Shader;
import com.garralix.video.effects.engine.shader.filter.BloomFilter;
import com.garralix.filter.shader.MayfairFilter;
import com.garralix.video.effects.engine.shader.vignette.VignetteShader;

import java.util.Arrays;
import java.util.List;

public class MayfairPreset extends FilterPreset {

    public static final MayfairPreset INSTANCE = new MayfairPreset();

    static final List<Shader> filters = Arrays.asList(
        MayfairFilter.INSTANCE,
        BloomFilter.INSTANCE,
        VignetteShader.INSTANCE
    );

    @Override
    public String getId() {
        return "mayfair";
    }

    @Override
    public List<Shader> getFilters() {
        return filters;
    }

    @Override
    public void apply(ModuleHost instance) {
        // Bloom strength ramps 1 to 0 over the first 800 and 0 to 1 over the final 800 of
        // instance.totalDuration.
        addBloom(instance, "bloom", 800, new AccelerateInterpolator2(1), new AccelerateInterpolator2(-1), BloomFilter.bloomStrength.name, 1, 0);
        ShaderAnimation anim = new ShaderAnimation();
        anim.shaderId = "transform";
        anim.startTime = 0;
        anim.duration = instance.duration;
        // With randomized set, TransformFactory's default range is attached; otherwise one
        // transform picked with this preset's Random is.
        if (instance.randomized)
            anim.addRangeChange(TransformFactory.DEFAULT_RANGE);
        else
            anim.addParameter(TransformFactory.randomTransform(random));
        instance.animations.add(anim);
    }
}
