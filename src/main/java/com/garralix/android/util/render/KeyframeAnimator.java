/*
 * Drives filter parameters from keyframe automation clips at a given time. A clip is due when it
 * belongs to the current clip index and the segment time lies in its start-end range.
 * applyKeyframes turns that into a progress from 0 to 1 and passes it to applyKeyframe, which
 * applies each parameter change to a ShaderFilter. The enabled flag on each clip carries state
 * between calls.
 */
package com.garralix.android.util.render;

import java.util.HashMap;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * Animates keyframes
 */
public class KeyframeAnimator {

    /**
     * Same as the full overload with changeTransformForAll set to false.
     */
    public static void applyKeyframes(int currentClip, long videoTime, long segmentTime, boolean allowHighlight, HashMap<String, GPUImageFilter> filters, VideoTextureRenderer.AutomationClip[] keyframes) {
        applyKeyframes(currentClip, videoTime, segmentTime, allowHighlight, filters, keyframes, false);
    }

    public static void applyKeyframes(int currentClip, long videoTime, long segmentTime, boolean allowHighlight, HashMap<String, GPUImageFilter> filters, VideoTextureRenderer.AutomationClip[] keyframes, boolean changeTransformForAll) {
        for (int index = 0; index < keyframes.length; index++) {
            VideoTextureRenderer.AutomationClip automation = keyframes[index];

            // check if this automation is running for the current time
            boolean automationDue = automation.clipIndex == currentClip && segmentTime >= automation.startTime && segmentTime <= automation.endTime;
            if (automationDue)
                automation.enabled = true;

            // Once enabled, a clip that is no longer due is applied one last time at progress 1
            // and then disabled. Its final value therefore lands even if no frame hit its end.
            if (automation.enabled) {
                float progress = 0;
                if (automationDue) {
                    // Example: start 1000, duration 500 and segment time 1250 give progress 0.5.
                    // While the clip is still due at 1500 or later, progress is clamped to 1.
                    progress = (float) (segmentTime - automation.startTime) / automation.duration;
                    if (progress >= 1) {
                        progress = 1;
                        automation.enabled = false; // done
                    }
                } else if (automation.enabled) {
                    // automation finished, take max value now
                    automation.enabled = false; // done
                    progress = 1;
                }

                String shader = automation.shaderId;
                // With changeTransformForAll, a transform clip is applied to every non-null filter
                // in the map instead of only the one under its shader id.
                if (changeTransformForAll && "transform".equals(shader)) {
                    for (GPUImageFilter filter : filters.values()) {
                        if (filter != null)
                            applyKeyframe(automation, videoTime, segmentTime, allowHighlight, currentClip, (ShaderFilter) filter, progress);
                    }
                } else {
                    // Every filter that gets a keyframe must be a ShaderFilter, or this cast throws
                    // ClassCastException.
                    ShaderFilter filter = (ShaderFilter)filters.get(shader);
                    if (filter != null)
                        applyKeyframe(automation, videoTime, segmentTime, allowHighlight, currentClip, filter, progress);
                }
            }
        }
    }

    public static void applyKeyframe(VideoTextureRenderer.AutomationClip automation, long videoTime, long segmentTime, boolean allowHighlight, int currentClip, ShaderFilter filter, float progress) {
        // Plain parameters apply only on clip 0 unless allowHighlight is set. Range changes always
        // apply and pass true as the last argument.
        if (automation.parameters != null && (currentClip == 0 || allowHighlight)) {
            for (VideoTextureRenderer.ParameterAutomation param : automation.parameters) {
                param.applyValue(videoTime, segmentTime, progress, filter, false);
            }
        }
        if (automation.rangeChanges != null) {
            for (VideoTextureRenderer.ParameterAutomation param : automation.rangeChanges) {
                param.applyValue(videoTime, segmentTime, progress, filter, true);
            }
        }
    }
}
