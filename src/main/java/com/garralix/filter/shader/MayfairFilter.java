package com.garralix.filter.shader;

import com.garralix.shader.FragmentShader;
import com.garralix.shader.ShaderUniform;

import java.util.List;

/**
 * Fragment shader "mayfair": a warm pink tint, a little more saturation, and light that falls
 * off from the centre by up to 10%.
 */
public class MayfairFilter extends FragmentShader {

    public static final MayfairFilter INSTANCE = new MayfairFilter();

    public static final String source =
        "precision mediump float;\n" +
        "uniform sampler2D inputImageTexture;\n" +
        "varying vec2 textureCoordinate;\n" +
        "const vec3 W = vec3(0.2125, 0.7154, 0.0721);\n" +
        "vec3 bcs(vec3 c, float brt, float con, float sat) {\n" +
        "    vec3 b = c * brt;\n" +
        "    vec3 k = mix(vec3(0.5), b, con);\n" +
        "    return mix(vec3(dot(k, W)), k, sat);\n" +
        "}\n" +
        "void main() {\n" +
        "    vec2 st = textureCoordinate.st;\n" +
        "    vec3 c = bcs(texture2D(inputImageTexture, st).rgb, 1.05, 1.05, 1.1);\n" +
        "    c = vec3(c.r * 1.06, c.g * 0.98, c.b * 1.02);\n" +
        "    c *= 1.0 - 0.1 * smoothstep(0.2, 0.8, distance(st, vec2(0.5)));\n" +
        "    gl_FragColor = vec4(c, 1.0);\n" +
        "}\n";

    @Override
    public String getId() {
        return "mayfair";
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
}
