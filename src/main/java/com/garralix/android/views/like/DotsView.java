package com.garralix.android.views.like;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Property;
import android.view.View;

/**
 * The dots that fly out around a like or reaction icon. Two rings of seven dots each: the outer
 * ring moves out fast and the inner ring follows; both shrink and fade as the progress goes from
 * 0 to 1. At 0 (and at 1) nothing is drawn, so a reset view is invisible.
 */
public class DotsView extends View {

    private static final int DOTS_COUNT = 7;
    private static final int OUTER_DOTS_POSITION_ANGLE = 360 / DOTS_COUNT;
    private static final int[] COLORS = {0xFFFFC107, 0xFFFF9800, 0xFFFF5722, 0xFFF44336};

    public static final Property<DotsView, Float> DOTS_PROGRESS =
            new Property<DotsView, Float>(Float.class, "dotsProgress") {
                @Override
                public Float get(DotsView view) {
                    return view.currentProgress;
                }

                @Override
                public void set(DotsView view, Float value) {
                    view.setCurrentProgress(value);
                }
            };

    private final Paint[] paints = new Paint[COLORS.length];

    private float currentProgress = 0f;
    private int centerX;
    private int centerY;
    private float maxOuterDotsRadius;
    private float maxInnerDotsRadius;
    private float maxDotSize;
    private float fixedDotSize;

    public DotsView(Context context) {
        super(context);
        init();
    }

    public DotsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DotsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        for (int i = 0; i < paints.length; i++) {
            paints[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
            paints[i].setStyle(Paint.Style.FILL);
            paints[i].setColor(COLORS[i]);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2;
        centerY = h / 2;
        maxDotSize = fixedDotSize > 0 ? fixedDotSize : Math.max(2f, Math.min(w, h) / 40f);
        maxOuterDotsRadius = Math.min(w, h) / 2f - maxDotSize * 2;
        maxInnerDotsRadius = 0.8f * maxOuterDotsRadius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (currentProgress <= 0f || currentProgress >= 1f) {
            return;
        }
        // The outer ring reaches its full radius at 30 % of the run, the inner one at 100 %.
        float outerRadius = maxOuterDotsRadius * Math.min(1f, currentProgress / 0.3f);
        float innerRadius = maxInnerDotsRadius * currentProgress;
        // Dots keep their size for the first 70 % and shrink to nothing after that.
        float dotSize = currentProgress < 0.7f ? maxDotSize : maxDotSize * (1f - currentProgress) / 0.3f;
        int alpha = (int) (255 * Math.min(1f, (1f - currentProgress) / 0.4f));
        for (int i = 0; i < DOTS_COUNT; i++) {
            double outerAngle = Math.toRadians(i * OUTER_DOTS_POSITION_ANGLE);
            double innerAngle = Math.toRadians(i * OUTER_DOTS_POSITION_ANGLE - 10);
            Paint outerPaint = paints[i % paints.length];
            Paint innerPaint = paints[(i + 1) % paints.length];
            outerPaint.setAlpha(alpha);
            innerPaint.setAlpha(alpha);
            canvas.drawCircle((float) (centerX + outerRadius * Math.cos(outerAngle)),
                    (float) (centerY + outerRadius * Math.sin(outerAngle)), dotSize, outerPaint);
            canvas.drawCircle((float) (centerX + innerRadius * Math.cos(innerAngle)),
                    (float) (centerY + innerRadius * Math.sin(innerAngle)), dotSize * 0.8f, innerPaint);
        }
    }

    public void setCurrentProgress(float progress) {
        currentProgress = progress;
        postInvalidate();
    }

    /**
     * Fixes the dots' radius in pixels instead of deriving it from the view size.
     */
    public void setMaxDotSize(float size) {
        fixedDotSize = size;
        maxDotSize = size;
        maxOuterDotsRadius = Math.min(getWidth(), getHeight()) / 2f - maxDotSize * 2;
        maxInnerDotsRadius = 0.8f * maxOuterDotsRadius;
    }
}
