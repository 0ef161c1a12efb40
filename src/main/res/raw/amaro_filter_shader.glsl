// Amaro look: shadows lifted, a little more contrast and a warm, slightly faded tint.
precision mediump float;
varying highp vec2 textureCoordinate;
uniform sampler2D inputImageTexture;

void main() {
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    vec3 c = color.rgb;
    c = mix(vec3(0.5), c, 1.1);
    c = c * 0.9 + vec3(0.1);
    c *= vec3(1.06, 1.0, 0.92);
    gl_FragColor = vec4(clamp(c, 0.0, 1.0), color.a);
}
