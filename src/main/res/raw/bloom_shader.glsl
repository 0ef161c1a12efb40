// Bloom: the bright parts of the neighbourhood are blurred and added back as a glow.
precision mediump float;
varying highp vec2 textureCoordinate;
uniform sampler2D inputImageTexture;

vec3 bright(vec2 offset) {
    vec3 c = texture2D(inputImageTexture, textureCoordinate + offset).rgb;
    return max(c - vec3(0.6), vec3(0.0));
}

void main() {
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    float d = 0.004;
    vec3 glow = bright(vec2(d, 0.0)) + bright(vec2(-d, 0.0))
            + bright(vec2(0.0, d)) + bright(vec2(0.0, -d))
            + bright(vec2(d, d)) + bright(vec2(-d, -d))
            + bright(vec2(d, -d)) + bright(vec2(-d, d));
    gl_FragColor = vec4(min(color.rgb + glow * 0.25, vec3(1.0)), color.a);
}
