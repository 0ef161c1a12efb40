package com.garralix.android.util.render;

/**
 * A track of the video editor's project that a FilterLayer renders.
 */
public class EditorLayer {
}
