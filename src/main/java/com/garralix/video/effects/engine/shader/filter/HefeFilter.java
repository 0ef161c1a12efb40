package com.garralix.video.effects.engine.shader.filter;

import com.garralix.shader.FragmentShader;
import com.garralix.shader.ShaderAsset;
import com.garralix.shader.ShaderUniform;
import com.garralix.shader.TextureSlot;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Fragment shader "hefe": a warm, contrasty look. It burns the edges with the edge-burn map, then
 * grades the luminance through the hefe gradient map and mixes half of that in.
 */
public class HefeFilter extends FragmentShader {

    public static final HefeFilter INSTANCE = new HefeFilter();

    public static final String source =
        "precision mediump float;\n" +
        "uniform sampler2D inputImageTexture;\n" +
        "varying vec2 textureCoordinate;\n" +
        "uniform sampler2D edgeBurn;\n" +
        "uniform sampler2D gradientMap;\n" +
        "const vec3 W = vec3(0.2125, 0.7154, 0.0721);\n" +
        "vec3 bcs(vec3 c, float brt, float con, float sat) {\n" +
        "    vec3 b = c * brt;\n" +
        "    vec3 k = mix(vec3(0.5), b, con);\n" +
        "    return mix(vec3(dot(k, W)), k, sat);\n" +
        "}\n" +
        "void main() {\n" +
        "    vec3 c = texture2D(inputImageTexture, textureCoordinate).rgb;\n" +
        "    c *= texture2D(edgeBurn, textureCoordinate).rgb;\n" +
        "    c = bcs(c, 1.05, 1.2, 1.1);\n" +
        "    vec3 graded = texture2D(gradientMap, vec2(dot(c, W), 0.5)).rgb;\n" +
        "    gl_FragColor = vec4(mix(c, graded, 0.5), 1.0);\n" +
        "}\n";

    /**
     * Slot names equal the sampler uniforms declared in source.
     */
    public static final LinkedHashSet<TextureSlot> textures = new LinkedHashSet<>(Arrays.asList(
            new TextureSlot("edgeBurn", ShaderAsset.EDGE_BURN),
            new TextureSlot("gradientMap", ShaderAsset.HEFE_GRADIENT_MAP)
    ));

    @Override
    public String getId() {
        return "hefe";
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
