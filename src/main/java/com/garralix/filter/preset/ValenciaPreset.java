/*
 * Defines the Valencia preset singleton, which FilterPreset registers under the id valencia. Its
 * shader list is the Valencia colour filter, then bloom, then vignette. apply schedules short
 * bloom ramps via addBloom, then appends one transform animation from 0 lasting instance.duration.
 */
package com.garralix.filter.preset;

import com.garralix.video.effects.engine.ModuleHost;
import com.garralix.video.effects.engine.TransformFactory;
import com.garralix.animation.ShaderAnimation;
import com.garralix.animation.interpolator.AccelerateInterpolator2;
import com.garralix.shader.Shader;
import com.garralix.video.effects.engine.shader.filter.BloomFilter;
import com.garralix.video.effects.engine.shader.filter.ValenciaFilter;
import com.garralix.video.effects.engine.shader.vignette.VignetteShader;

import java.util.Arrays;
import java.util.List;

public class ValenciaPreset extends FilterPreset {

    public static final ValenciaPreset INSTANCE = new ValenciaPreset();

    static final List<Shader> filters = Arrays.asList(
        ValenciaFilter.INSTANCE,
        BloomFilter.INSTANCE,
        VignetteShader.INSTANCE
    );

    @Override
    public String getId() {
        return "valencia";
    }

    @Override
    public List<Shader> getFilters() {
        return filters;
    }

    @Override
    public void apply(ModuleHost instance) {
        // Using the shorter length of 300, bloom strength ramps 1 to 0 after the start and 0 to 1
        // in the last 300 of instance.totalDuration.
        addBloom(instance, "bloom", 300, new AccelerateInterpolator2(1), new AccelerateInterpolator2(-1), BloomFilter.bloomStrength.name, 1, 0);
        ShaderAnimation anim = new ShaderAnimation();
        anim.shaderId = "transform";
        anim.startTime = 0;
        anim.duration = instance.duration;
        // When randomized is true the animation carries TransformFactory's default range;
        // otherwise it carries one transform drawn with this preset's Random.
        if (instance.randomized)
            anim.addRangeChange(TransformFactory.DEFAULT_RANGE);
        else
            anim.addParameter(TransformFactory.randomTransform(random));
        instance.animations.add(anim);
    }
}
