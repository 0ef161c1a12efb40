package com.garralix.android.common;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v4.view.AsyncLayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Inflates list rows off the main thread and hands each finished row to its binder on the main
 * thread, so long lists of image cards do not stall scrolling. While loading is switched off
 * (setLoadingEnabled) or the screen is paused (setPaused), requests wait and are sent once both
 * allow it again; clear drops the ones still waiting.
 */
public class ImageLoader {

    /**
     * Receives an inflated row, with the layout it came from and the parent it was made for.
     */
    public interface RowBinder {
        void bind(View view, int layoutRes, ViewGroup parent);
    }

    /**
     * Told when every row asked for has been bound.
     */
    public interface LoadListener {
        void onRowsLoaded();
    }

    private static boolean loadingEnabled = true;
    private static boolean paused = false;
    /**
     * Loaders with requests waiting for loading to be allowed again.
     */
    private static final List<ImageLoader> waitingLoaders = new ArrayList<>();

    private final AsyncLayoutInflater inflater;
    private final List<Request> waiting = new ArrayList<>();
    private int inFlight;
    private int generation;
    private LoadListener listener;

    private static class Request {
        final int layoutRes;
        final ViewGroup parent;
        final RowBinder binder;

        Request(int layoutRes, ViewGroup parent, RowBinder binder) {
            this.layoutRes = layoutRes;
            this.parent = parent;
            this.binder = binder;
        }
    }

    public ImageLoader(Context context) {
        inflater = new AsyncLayoutInflater(context);
    }

    public static void setLoadingEnabled(boolean enabled) {
        loadingEnabled = enabled;
        flushWaiting();
    }

    public static void setPaused(boolean isPaused) {
        paused = isPaused;
        flushWaiting();
    }

    private static void flushWaiting() {
        if (loadingEnabled && !paused) {
            List<ImageLoader> loaders = new ArrayList<>(waitingLoaders);
            waitingLoaders.clear();
            for (ImageLoader loader : loaders) {
                loader.sendWaiting();
            }
        }
    }

    /**
     * Inflates the layout for the parent (which only supplies layout parameters; the row is not
     * added to it) and passes the row to the binder.
     */
    public void inflate(@LayoutRes int layoutRes, ViewGroup parent, RowBinder binder) {
        Request request = new Request(layoutRes, parent, binder);
        if (loadingEnabled && !paused) {
            send(request);
        } else {
            waiting.add(request);
            if (!waitingLoaders.contains(this)) {
                waitingLoaders.add(this);
            }
        }
    }

    private void sendWaiting() {
        List<Request> requests = new ArrayList<>(waiting);
        waiting.clear();
        for (Request request : requests) {
            send(request);
        }
    }

    private void send(final Request request) {
        final int sentGeneration = generation;
        inFlight++;
        inflater.inflate(request.layoutRes, request.parent, new AsyncLayoutInflater.OnInflateFinishedListener() {
            @Override
            public void onInflateFinished(View view, int resid, ViewGroup parent) {
                // Rows asked for before a clear are dropped.
                if (sentGeneration != generation) {
                    return;
                }
                inFlight--;
                request.binder.bind(view, resid, parent);
                if (inFlight == 0 && waiting.isEmpty() && listener != null) {
                    listener.onRowsLoaded();
                }
            }
        });
    }

    /**
     * Drops every request of this loader that has not been bound yet.
     */
    public void clear() {
        generation++;
        inFlight = 0;
        waiting.clear();
        waitingLoaders.remove(this);
    }

    public void setListener(LoadListener listener) {
        this.listener = listener;
    }
}
