package com.garralix.video.effects.engine.shader.filter;

import com.garralix.shader.FragmentShader;
import com.garralix.shader.ShaderUniform;

import java.util.Arrays;
import java.util.List;

/**
 * Fragment shader "bloom": the bright parts of the picture glow. It averages a 5x5 neighbourhood
 * (0.004 apart), keeps what lies above half brightness and adds it scaled by bloomStrength, so 0
 * leaves the picture unchanged; presets ramp it at the start and end of a video.
 */
public class BloomFilter extends FragmentShader {

    public static final BloomFilter INSTANCE = new BloomFilter();

    public static final ShaderUniform bloomStrength = new ShaderUniform("bloomStrength", "float", 0f);

    public static final String source =
        "precision mediump float;\n" +
        "uniform sampler2D inputImageTexture;\n" +
        "varying vec2 textureCoordinate;\n" +
        "uniform float bloomStrength;\n" +
        "const vec3 W = vec3(0.2125, 0.7154, 0.0721);\n" +
        "void main() {\n" +
        "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
        "    vec3 glow = vec3(0.0);\n" +
        "    for (int x = -2; x <= 2; x++) {\n" +
        "        for (int y = -2; y <= 2; y++) {\n" +
        "            glow += texture2D(inputImageTexture, textureCoordinate + vec2(float(x), float(y)) * 0.004).rgb;\n" +
        "        }\n" +
        "    }\n" +
        "    glow = max(glow / 25.0 - 0.5, 0.0) * 2.0;\n" +
        "    gl_FragColor = vec4(color.rgb + glow * bloomStrength, color.a);\n" +
        "}\n";

    @Override
    public String getId() {
        return "bloom";
    }

    @Override
    public String getCode() {
        return source;
    }

    @Override
    public List<ShaderUniform> getParameters() {
        return Arrays.asList(bloomStrength);
    }
}
