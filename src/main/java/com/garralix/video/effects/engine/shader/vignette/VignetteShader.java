package com.garralix.video.effects.engine.shader.vignette;

import com.garralix.shader.FragmentShader;
import com.garralix.shader.ShaderUniform;

import java.util.Arrays;
import java.util.List;

/**
 * Fragment shader "vignette": darkens the picture towards its corners. Pixels nearer the centre
 * than vignetteStart keep their colour, those beyond vignetteEnd turn black, with a smooth ramp
 * between (distances in texture units, the corners lying about 0.71 away).
 */
public class VignetteShader extends FragmentShader {

    public static final VignetteShader INSTANCE = new VignetteShader();

    public static final ShaderUniform vignetteStart = new ShaderUniform("vignetteStart", "float", 0.3f);
    public static final ShaderUniform vignetteEnd = new ShaderUniform("vignetteEnd", "float", 0.9f);

    public static final String source =
        "precision mediump float;\n" +
        "uniform sampler2D inputImageTexture;\n" +
        "varying vec2 textureCoordinate;\n" +
        "uniform float vignetteStart;\n" +
        "uniform float vignetteEnd;\n" +
        "const vec3 W = vec3(0.2125, 0.7154, 0.0721);\n" +
        "void main() {\n" +
        "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
        "    float d = distance(textureCoordinate, vec2(0.5));\n" +
        "    gl_FragColor = vec4(color.rgb * (1.0 - smoothstep(vignetteStart, vignetteEnd, d)), color.a);\n" +
        "}\n";

    @Override
    public String getId() {
        return "vignette";
    }

    @Override
    public String getCode() {
        return source;
    }

    @Override
    public List<ShaderUniform> getParameters() {
        return Arrays.asList(vignetteStart, vignetteEnd);
    }
}
