package com.garralix.android.util;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageVignetteFilter;

/**
 * Ties the camera's photo editor slider to the filter it shows. Brightness, contrast, vignette and
 * sharpen each have one setting that the slider drives; any other filter has nothing to adjust.
 */
public class FilterAdjuster {

    public static class SeekBarFilterAdjuster {

        private final GPUImageFilter filter;

        public SeekBarFilterAdjuster(GPUImageFilter filter) {
            this.filter = filter;
        }

        public boolean canAdjust() {
            return filter instanceof GPUImageBrightnessFilter
                    || filter instanceof GPUImageContrastFilter
                    || filter instanceof GPUImageVignetteFilter
                    || filter instanceof GPUImageSharpenFilter;
        }

        /**
         * progress runs from 0 to 100. At 50, brightness, contrast and sharpness are left as the
         * photo is; higher values brighten, add contrast, sharpen or darken more of the edges.
         */
        public void adjust(int progress) {
            if (filter instanceof GPUImageBrightnessFilter) {
                ((GPUImageBrightnessFilter) filter).setBrightness(range(progress, -1f, 1f));
            } else if (filter instanceof GPUImageContrastFilter) {
                ((GPUImageContrastFilter) filter).setContrast(range(progress, 0f, 2f));
            } else if (filter instanceof GPUImageVignetteFilter) {
                // The dark edge starts at this distance from the centre, so it falls as progress
                // grows.
                ((GPUImageVignetteFilter) filter).setVignetteStart(range(progress, 0.9f, 0f));
            } else if (filter instanceof GPUImageSharpenFilter) {
                ((GPUImageSharpenFilter) filter).setSharpness(range(progress, -4f, 4f));
            }
        }

        private static float range(int progress, float start, float end) {
            return start + (end - start) * progress / 100f;
        }
    }
}
