/*
 * Runs an OpenGL ES 2.0 render loop on its own thread against a native window. run makes the EGL
 * context current and calls the subclass's onSetup. It then repeats drawFrame at about 60 frames
 * per second until stop clears the flag. Finally it calls onTeardown before releasing EGL. All of
 * these run on the same thread, so subclass GL calls always have the context current. The optional
 * listener is told when the loop starts and again after EGL is released.
 */
package com.garralix.android.util.render;

import android.opengl.EGL14;
import android.opengl.GLUtils;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public abstract class GlRenderThread implements Runnable {

    protected final Object nativeWindow;
    /**
     * Volatile because stop is called from other threads while the render thread reads the flag
     * each frame.
     */
    protected volatile boolean running;
    protected int width;
    protected int height;
    private int frameCount;
    private EGL10 egl;
    private EGLSurface eglSurface;
    private EGLContext eglContext;
    private EGLDisplay display;
    /**
     * Package-private and read only on the render thread, at start and at end. Set it before
     * start, since Thread.start makes earlier writes visible to the new thread.
     */
    RenderListener listener;
    private long fpsWindowStart = 0;

    public interface RenderListener {
        void onStart();
        void onStop();
    }

    public GlRenderThread(Object nativeWindow, int width, int height) {
        this.nativeWindow = nativeWindow;
        this.width = width;
        this.height = height;
    }

    public void start() {
        running = true;
        new Thread(this).start();
    }

    @Override
    public void run() {
        initEgl();
        onSetup();

        if (listener != null)
            listener.onStart();

        while (running) {
            long frameTime = System.currentTimeMillis();
            updateFps();

            // Buffers are swapped only when drawFrame returns true, so a subclass can skip
            // presenting a frame.
            if (drawFrame()) {
                egl.eglSwapBuffers(display, eglSurface);
            }

            // Give a 16ms delay if the time this took was less (16 being the delay for 60fps draw rate)
            long delay = 16 - (System.currentTimeMillis() - frameTime);
            // For example, a 5 ms frame sleeps 11 ms, and a frame of 16 ms or more does not sleep
            // at all.
            if (delay > 0) {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException ignored) {
                }
            }
        }

        onTeardown();

        releaseEgl();

        if (listener != null)
            listener.onStop();
    }

    /**
     * Counts frames in windows just over one second long. The first call starts the window; once
     * more than 1000 ms have passed, the window restarts and the count returns to zero.
     */
    private void updateFps() {
        if (fpsWindowStart == 0) {
            fpsWindowStart = System.currentTimeMillis();
        }
        frameCount++;

        if (System.currentTimeMillis() - fpsWindowStart > 1000) {
            fpsWindowStart = System.currentTimeMillis();

            frameCount = 0;
        }
    }

    protected abstract boolean drawFrame();
    protected abstract void onTeardown();
    protected abstract void onSetup();

    /**
     * Only clears the flag. The loop finishes its current frame, then tears down on the render
     * thread.
     */
    public void stop() {
        running = false;
    }

    private void initEgl() {
        egl = (EGL10) EGLContext.getEGL();
        display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        int[] version = new int[2];
        egl.eglInitialize(display, version);

        EGLConfig eglConfig = chooseEglConfig();
        eglContext = createEglContext(egl, display, eglConfig);
        eglSurface = egl.eglCreateWindowSurface(display, eglConfig, nativeWindow, null);

        // A failure here throws on the render thread, so onSetup and the listener are never
        // called.
        if (eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE)
            throw new RuntimeException("GL Error: " + GLUtils.getEGLErrorString(egl.eglGetError()));

        boolean result = egl.eglMakeCurrent(display, eglSurface, eglSurface, eglContext);
        if (!result) {
            throw new RuntimeException("GL Make current error: " + GLUtils.getEGLErrorString(egl.eglGetError()));
        }
    }

    private void releaseEgl() {
        egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        egl.eglDestroySurface(display, eglSurface);
        egl.eglDestroyContext(display, eglContext);
        egl.eglTerminate(display);
    }

    private EGLContext createEglContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
        // Client version 2 asks for an ES 2.0 context, matching renderable type EGL_OPENGL_ES2_BIT
        // in the config attributes.
        int[] contextAttribs = new int[]{
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL10.EGL_NONE
        };
        return egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, contextAttribs);
    }

    private EGLConfig chooseEglConfig() {
        int[] configsCount = new int[1];
        EGLConfig[] configs = new EGLConfig[1];
        int[] configSpec = getEglConfigAttributes();
        if (!egl.eglChooseConfig(display, configSpec, configs, 1, configsCount))
            throw new IllegalArgumentException("Failed to choose config: " + GLUtils.getEGLErrorString(egl.eglGetError()));
        
        // Asks for at most one matching config and returns null when none match. The request is
        // 8-bit RGBA, no depth or stencil, ES 2 renderable.
        return configsCount[0] > 0 ? configs[0] : null;
    }

    private int[] getEglConfigAttributes() {
        return new int[]{
                EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_DEPTH_SIZE, 0,
                EGL10.EGL_STENCIL_SIZE, 0,
                EGL10.EGL_NONE
        };
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        stop();
    }
}
