/*
 * Supplies the Rise fragment shader as a singleton. The GLSL in source lifts brightness, trims
 * saturation, scales red up and blue down, then overlays a texture sampled through u_Texture1.
 * getCode returns that static string, and getTextures the one-slot set binding u_Texture1 to
 * ShaderAsset.VIGNETTE_ALT_MAP. getParameters returns null, declaring no uniforms.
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

public class RiseFilter extends FragmentShader {

    public static final RiseFilter INSTANCE = new RiseFilter();
    /**
     * BrightnessContrastSaturation multiplies by brt, pushes away from 0.5 by con, then blends
     * from the input's luminance grey by sat; the weights in W sum to 1. Example: (0.5, 0.4, 0.3)
     * becomes (0.6, 0.48, 0.36), is unchanged by con 1.0, and becomes about (0.581, 0.473, 0.365)
     * around luminance 0.414. Red times 1.1 and blue times 0.9 give (0.640, 0.473, 0.329). The
     * overlay is mixed in at half strength, so a filter texel of 0.3 makes a channel 0.8 times
     * itself.
     */
    public static String source = "precision mediump float;" +
    "\n" +
    "uniform sampler2D inputImageTexture; \n" +
    "uniform sampler2D u_Texture1;\n" +
    "varying vec2 textureCoordinate; \n" +
    "const vec3 W = vec3(0.2125, 0.7154, 0.0721);\n" +
    "\n" +
    "vec3 BrightnessContrastSaturation(vec3 color, float brt, float con, float sat)\n" +
    "{\n" +
    "\tvec3 black = vec3(0., 0., 0.);\n" +
    "\tvec3 middle = vec3(0.5, 0.5, 0.5);\n" +
    "\tfloat luminance = dot(color, W);\n" +
    "\tvec3 gray = vec3(luminance, luminance, luminance);\n" +
    "\t\n" +
    "\tvec3 brtColor = mix(black, color, brt);\n" +
    "\tvec3 conColor = mix(middle, brtColor, con);\n" +
    "\tvec3 satColor = mix(gray, conColor, sat);\n" +
    "\treturn satColor;\n" +
    "}\n" +
    "\n" +
    "vec3 ovelayBlender(vec3 Color, vec3 filter){\n" +
    "\tvec3 filter_result;\n" +
    "\n" +
    "\tfloat luminance = dot(filter, W);\n" +
    "\t\n" +
    "\tif(luminance < 0.5)\n" +
    "\t\tfilter_result = 2. * filter * Color;\n" +
    "\telse\n" +
    "\t\tfilter_result = 1. - (1. - (2. *(filter - 0.5)))*(1. - Color);\n" +
    "\t\t\n" +
    "\treturn filter_result;\n" +
    "}\n" +
    "\n" +
    "void main()\n" +
    "{\n" +
    "\t //get the pixel\n" +
    "     vec2 st = textureCoordinate.st;\n" +
    "     vec3 irgb = texture2D(inputImageTexture, st).rgb;\n" +
    "     vec3 filter = texture2D(u_Texture1, st).rgb;\n" +
    "     \n" +
    "     //adjust the brightness/contrast/saturation\n" +
    "     float T_bright = 1.2;\n" +
    "     float T_contrast = 1.0;\n" +
    "     float T_saturation = 0.9;\n" +
    "     vec3 bcs_result = BrightnessContrastSaturation(irgb, T_bright, T_contrast, T_saturation);\n" +
    "     \n" +
    "     //more red, less blue\n" +
    "     vec3 rb_result = vec3(bcs_result.r*1.1, bcs_result.g, bcs_result.b*0.9);\n" +
    "     \n" +
    "     //add filter (overlay blending)\n" +
    "     vec3 after_filter = mix(rb_result, ovelayBlender(rb_result, filter), 0.5);\n" +
    "     \t\n" +
    "     gl_FragColor = vec4(after_filter, 1.);\n" +
    "}";

    /**
     * Insertion-ordered set with one slot, naming the same u_Texture1 sampler that the GLSL
     * declares.
     */
    public static LinkedHashSet<TextureSlot> textures = new LinkedHashSet(Arrays.asList(
        new TextureSlot("u_Texture1", ShaderAsset.VIGNETTE_ALT_MAP)
    ));

    @Override
    public String getId() {
        return "rise";
    }

    @Override
    public String getCode() {
        return source;
    }

    @Override
    public List<ShaderUniform> getParameters() {
        // null rather than an empty list, so callers need a null check before iterating.
        return null;
    }

    @Override
    public Set<TextureSlot> getTextures() {
        return textures;
    }
}
