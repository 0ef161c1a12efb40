// Sepia tone: each pixel's colour is mixed through the classic sepia matrix.
precision mediump float;
varying highp vec2 textureCoordinate;
uniform sampler2D inputImageTexture;

void main() {
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    vec3 sepia = vec3(
        dot(color.rgb, vec3(0.393, 0.769, 0.189)),
        dot(color.rgb, vec3(0.349, 0.686, 0.168)),
        dot(color.rgb, vec3(0.272, 0.534, 0.131)));
    gl_FragColor = vec4(min(sepia, vec3(1.0)), color.a);
}
