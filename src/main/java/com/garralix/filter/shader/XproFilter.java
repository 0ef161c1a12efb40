/*
 * Supplies the Xpro fragment shader as a singleton. The GLSL returned by getCode boosts
 * brightness, contrast and saturation, then multiplies pixels by twice the texel wherever the
 * texture on u_Texture1 has low luminance. getTextures returns a one-slot set binding u_Texture1
 * to ShaderAsset.VIGNETTE_ALT_MAP, and getParameters returns null.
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

public class XproFilter extends FragmentShader {

    public static final XproFilter INSTANCE = new XproFilter();

    /**
     * Insertion-ordered set with one slot, naming the same u_Texture1 sampler the GLSL declares.
     */
    public static LinkedHashSet<TextureSlot> textures = new LinkedHashSet(Arrays.asList(
        new TextureSlot("u_Texture1", ShaderAsset.VIGNETTE_ALT_MAP)
    ));

    @Override
    public String getId() {
        return "xpro";
    }

    @Override
    public String getCode() {
        // The literals concatenate into a compile-time constant, so every call returns the same
        // string. Brightness 1.2, contrast 1.2 and saturation 1.3 are applied around the input's
        // luminance: grey 0.5 becomes 0.6, then 0.62, then 0.656. multiplyBlender gives twice
        // filter times colour when the texel's luminance is below 0.5, and otherwise keeps the
        // colour. 70% of that is mixed in, so a texel of 0.3 scales a channel by 0.72 and a texel
        // of 0.8 leaves it as is.
        return "precision mediump float;" +
        "\n" +
        "uniform sampler2D inputImageTexture;\n" +
        "uniform sampler2D u_Texture1;\n" +
        "varying vec2 textureCoordinate;\n" +
        "const vec3 W = vec3(0.2125, 0.7154, 0.0721);\n" +
        "\n" +
        "vec3 BrightnessContrastSaturation(vec3 color, float brt, float con, float sat)\n" +
        "{\n" +
        "\tvec3 black = vec3(0., 0., 0.);\n" +
        "\tvec3 middle = vec3(0.5, 0.5, 0.5);\n" +
        "\tfloat luminance = dot(color, W);\n" +
        "\tvec3 gray = vec3(luminance, luminance, luminance);\n" +
        "\n" +
        "\tvec3 brtColor = mix(black, color, brt);\n" +
        "\tvec3 conColor = mix(middle, brtColor, con);\n" +
        "\tvec3 satColor = mix(gray, conColor, sat);\n" +
        "\treturn satColor;\n" +
        "}\n" +
        "\n" +
        "vec3 multiplyBlender(vec3 Color, vec3 filter){\n" +
        "\tvec3 filter_result;\n" +
        "\tfloat luminance = dot(filter, W);\n" +
        "\n" +
        "\tif(luminance < 0.5)\n" +
        "\t\tfilter_result = 2. * filter * Color;\n" +
        "\telse\n" +
        "\t\tfilter_result = Color;\n" +
        "\n" +
        "\treturn filter_result;\n" +
        "}\n" +
        "\n" +
        "vec3 ovelayBlender(vec3 Color, vec3 filter){\n" +
        "\tvec3 filter_result;\n" +
        "\n" +
        "\tfloat luminance = dot(filter, W);\n" +
        "\n" +
        "\tif(luminance < 0.5)\n" +
        "\t\tfilter_result = 2. * filter * Color;\n" +
        "\telse\n" +
        "\t\tfilter_result = 1. - (1. - (2. *(filter - 0.5)))*(1. - Color);\n" +
        "\n" +
        "\treturn filter_result;\n" +
        "}\n" +
        "\n" +
        "void main()\n" +
        "{\n" +
        "\t //get the pixel\n" +
        "     vec2 st = textureCoordinate.st;\n" +
        "     vec3 irgb = texture2D(inputImageTexture, st).rgb;\n" +
        "     vec3 filter = texture2D(u_Texture1, st).rgb;\n" +
        "\n" +
        "     //adjust the brightness/contrast/saturation\n" +
        "     float T_bright = 1.2;\n" +
        "     float T_contrast = 1.2;\n" +
        "     float T_saturation = 1.3;\n" +
        "     vec3 bcs_result = BrightnessContrastSaturation(irgb, T_bright, T_contrast, T_saturation);\n" +
        "\n" +
        "\n" +
        "     //add filter (overlay blending)\n" +
        "     vec3 after_filter = mix(bcs_result, multiplyBlender(bcs_result, filter), 0.7);\n" +
        "\n" +
        "     gl_FragColor = vec4(after_filter, 1.);\n" +
        "}";
    }

    @Override
    public List<ShaderUniform> getParameters() {
        // null rather than an empty list, so callers must check for null before iterating.
        return null;
    }

    @Override
    public Set<TextureSlot> getTextures() {
        return textures;
    }
}
