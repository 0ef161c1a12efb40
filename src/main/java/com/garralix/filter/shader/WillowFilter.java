/*
 * Supplies the Willow fragment shader as a singleton; it turns each pixel grey, then brightens it
 * and raises its contrast. It declares no texture slots of its own, and getParameters returns
 * null.
 */
package com.garralix.filter.shader;

import com.garralix.shader.FragmentShader;
import com.garralix.shader.ShaderUniform;

import java.util.List;

public class WillowFilter extends FragmentShader {
    public static final WillowFilter INSTANCE = new WillowFilter();

    /**
     * main declares its own W, which shadows the file-level one, so luminance uses weights summing
     * to 0.46. The grey then goes through BrightnessContrastSaturation, where sat 1.0 keeps the
     * contrast result unchanged. Example: grey 0.4 gives luminance 0.184, 0.46 after brightness
     * 2.5 and 0.456 after contrast 1.1.
     */
    public static String source = "precision mediump float;" +
    "\n" +
    "uniform sampler2D inputImageTexture; \n" +
    "varying vec2 textureCoordinate;\n" +
    "const vec3 W = vec3(0.2125, 0.7154, 0.0721);\n" +
    "\n" +
    "vec3 BrightnessContrastSaturation(vec3 color, float brt, float con, float sat)\n" +
    "{\n" +
    "\tvec3 black = vec3(0., 0., 0.);\n" +
    "\tvec3 middle = vec3(0.5, 0.5, 0.5);\n" +
    "\t\n" +
    "\tvec3 brtColor = mix(black, color, brt);\n" +
    "\tvec3 conColor = mix(middle, brtColor, con);\n" +
    "\tvec3 satColor = mix(color, conColor, sat);\n" +
    "\treturn satColor;\n" +
    "}\n" +
    "\n" +
    "void main() \n" +
    "{ \n" +
    "\n" +
    "     const vec3 W = vec3(0.2125, 0.1754, 0.0721);\n" +
    "\n" +
    "     vec3 irgb = texture2D(inputImageTexture, textureCoordinate).rgb;\n" +
    "\n" +
    "     float luminance = dot(irgb, W);\n" +
    "\t vec3 gray = vec3(luminance, luminance, luminance);\n" +
    "\t vec3 result = BrightnessContrastSaturation(gray, 2.5, 1.1, 1.0);\n" +
    "\t \n" +
    "     gl_FragColor = vec4(result, 1.); \n" +
    "}";

    @Override
    public String getId() {
        return "willow";
    }

    @Override
    public String getCode() {
        return source;
    }

    @Override
    public List<ShaderUniform> getParameters() {
        return null;
    }
}
