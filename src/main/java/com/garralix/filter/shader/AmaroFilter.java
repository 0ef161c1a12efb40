/*
 * Holds one fixed colour look as GLSL source plus a single texture binding, both in static fields
 * that the overrides hand back unchanged. Per pixel, bcs scales brightness, stretches contrast
 * around mid-grey 0.5 and mixes saturation around the W-weighted luminance; the channels are then
 * tinted and blended with an overlay of the map. The slot name must match the sampler uniform
 * declared in source.
 */
package com.garralix.filter.shader;

import com.garralix.shader.FragmentShader;
import com.garralix.shader.ShaderAsset;
import com.garralix.shader.ShaderUniform;
import com.garralix.shader.TextureSlot;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Fragment shader "amaro": brighter, slightly warm, with 40% of a soft-light overlay from
 * u_Texture1.
 */
public class AmaroFilter extends FragmentShader {

    public static final AmaroFilter INSTANCE = new AmaroFilter();

    /**
     * With brightness and contrast 1.1, each channel becomes 0.5 + 1.1 * (1.1c - 0.5), and
     * saturation 1.0 keeps that value, so grey 0.5 gives 0.555. A map texel of 0.5 makes overlay
     * return the base unchanged on either branch of step(0.5, base).
     */
    public static final String source =
        "precision mediump float;\n" +
        "uniform sampler2D inputImageTexture;\n" +
        "varying vec2 textureCoordinate;\n" +
        "uniform sampler2D u_Texture1;\n" +
        "const vec3 W = vec3(0.2125, 0.7154, 0.0721);\n" +
        "vec3 bcs(vec3 c, float brt, float con, float sat) {\n" +
        "    vec3 b = c * brt;\n" +
        "    vec3 k = mix(vec3(0.5), b, con);\n" +
        "    return mix(vec3(dot(k, W)), k, sat);\n" +
        "}\n" +
        "vec3 overlay(vec3 base, vec3 blend) {\n" +
        "    return mix(2.0 * base * blend, 1.0 - 2.0 * (1.0 - base) * (1.0 - blend), step(0.5, base));\n" +
        "}\n" +
        "void main() {\n" +
        "    vec2 st = textureCoordinate.st;\n" +
        "    vec3 c = bcs(texture2D(inputImageTexture, st).rgb, 1.1, 1.1, 1.0);\n" +
        "    c = vec3(c.r * 1.05, c.g, c.b * 0.95);\n" +
        "    gl_FragColor = vec4(mix(c, overlay(c, texture2D(u_Texture1, st).rgb), 0.4), 1.0);\n" +
        "}\n";

    /**
     * Slot names equal the sampler uniforms declared in source.
     */
    public static final LinkedHashSet<TextureSlot> textures = new LinkedHashSet<>(Arrays.asList(
            new TextureSlot("u_Texture1", ShaderAsset.SOFT_LIGHT)
    ));

    @Override
    public String getId() {
        return "amaro";
    }

    @Override
    public String getCode() {
        return source;
    }

    @Override
    public List<ShaderUniform> getParameters() {
        // No uniforms: returns null like the other fixed looks.
        return null;
    }

    @Override
    public Set<TextureSlot> getTextures() {
        return textures;
    }
}
