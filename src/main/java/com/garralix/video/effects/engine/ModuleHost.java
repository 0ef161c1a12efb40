package com.garralix.video.effects.engine;

import com.garralix.animation.ShaderAnimation;

import java.util.ArrayList;
import java.util.List;

/**
 * The effects of one video that a filter preset fills: the preset adds its shaders' animations
 * here. duration is the length its transform runs for, totalDuration the length of the whole
 * video (ramps at the end are placed against it), and randomized asks for the transform range
 * rather than one random transform.
 */
public class ModuleHost {
    public long duration;
    public long totalDuration;
    public boolean randomized;
    public final List<ShaderAnimation> animations = new ArrayList<>();

    public ModuleHost(long duration, long totalDuration, boolean randomized) {
        this.duration = duration;
        this.totalDuration = totalDuration;
        this.randomized = randomized;
    }

    public void addAnimation(ShaderAnimation animation) {
        animations.add(animation);
    }
}
