// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served): a small bar chart view
// that draws the bars, axes and labels it is given, with the members the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Draws the bars of its BarData over a value axis on the left and a category axis at the bottom
 * (or top): grid lines, axis lines, the axes' labels (x labels turned by their rotation angle) and
 * each bar's value above it. Zoom and touch settings are kept but the chart does not react to
 * touches.
 */
public class BarChart extends View {
    /**
     * The description and legend are held only so that settings can be made on them; this stub
     * never draws either, while MPAndroidChart draws both unless they are turned off.
     */
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    /**
     * onDraw never reads the right axis, so this stub draws no right axis, while MPAndroidChart
     * draws one unless it is disabled.
     */
    private final YAxis axisRight = new YAxis();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarData data;
    private float extraBottomOffset;
    /**
     * These flags are stored but never read: this stub handles no touches and draws no grid
     * background, while MPAndroidChart zooms on pinch and double tap, highlights the tapped bar
     * and fills the grid background when the matching setting is on.
     */
    private boolean pinchZoom, drawGridBackground, highlightPerTap = true, doubleTapToZoom = true;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public BarData getData() {
        return data;
    }

    public void setData(BarData data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /**
     * Recomputes the data bounds after entries changed and redraws.
     */
    public void notifyDataSetChanged() {
        if (data != null) {
            data.notifyDataChanged();
        }
        invalidate();
    }

    public void setExtraBottomOffset(float offsetDp) {
        extraBottomOffset = offsetDp;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        highlightPerTap = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        doubleTapToZoom = enabled;
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private void textPaint(float sizeDp, int color, android.graphics.Typeface typeface) {
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(dp(sizeDp));
        paint.setColor(color);
        paint.setTypeface(typeface);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getDataSetCount() == 0) {
            return;
        }
        // Value range of the left axis: from the fixed minimum (or the lowest value, at most 0)
        // to the highest value plus spaceTop percent of the range.
        float yMin = axisLeft.hasAxisMinimum() ? axisLeft.getAxisMinimum() : Math.min(0f, data.getYMin());
        float yMax = Math.max(data.getYMax(), yMin);
        yMax += (yMax - yMin) * axisLeft.getSpaceTop() / 100f;
        if (yMax <= yMin) {
            yMax = yMin + 1f;
        }
        int yLabels = axisLeft.getLabelCount();
        String[] yTexts = new String[yLabels];
        float yTextWidth = 0;
        textPaint(axisLeft.getTextSize(), axisLeft.getTextColor(), axisLeft.getTypeface());
        for (int i = 0; i < yLabels; i++) {
            yTexts[i] = axisLeft.getFormattedLabel(yMin + (yMax - yMin) * i / (yLabels - 1));
            yTextWidth = Math.max(yTextWidth, paint.measureText(yTexts[i]));
        }
        float yTextHeight = paint.getTextSize();

        // Room for the x labels: the bounding height of the turned text.
        textPaint(xAxis.getTextSize(), xAxis.getTextColor(), xAxis.getTypeface());
        double angle = Math.toRadians(xAxis.getLabelRotationAngle());
        float xTextWidth = 0;
        for (int x = (int) Math.ceil(data.getXMin()); x <= data.getXMax(); x++) {
            String label = xAxis.getFormattedLabel(x);
            xTextWidth = Math.max(xTextWidth, label != null ? paint.measureText(label) : 0);
        }
        float xLabelHeight = xAxis.isEnabled() ? (float) (Math.abs(Math.sin(angle)) * xTextWidth
                + Math.abs(Math.cos(angle)) * paint.getTextSize()) + dp(4) : 0;
        boolean xAtTop = xAxis.getPosition() == XAxis.XAxisPosition.TOP;

        RectF content = viewPortHandler.getContentRect();
        boolean leftOutside = axisLeft.isEnabled() && axisLeft.getLabelPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART;
        content.set(getPaddingLeft() + (leftOutside ? yTextWidth + dp(6) : dp(4)),
                getPaddingTop() + yTextHeight / 2 + (xAtTop ? xLabelHeight : 0),
                getWidth() - getPaddingRight() - dp(8),
                getHeight() - getPaddingBottom() - dp(extraBottomOffset) - (xAtTop ? yTextHeight / 2 : xLabelHeight));
        if (content.width() <= 0 || content.height() <= 0) {
            return;
        }
        float half = data.getBarWidth() / 2f;
        float xFrom = data.getXMin() - half;
        float xSpan = Math.max(data.getXMax() + half - xFrom, 1e-3f);

        // Left axis: grid lines, labels, axis line.
        if (axisLeft.isEnabled()) {
            for (int i = 0; i < yLabels; i++) {
                float py = content.bottom - content.height() * i / (yLabels - 1);
                if (axisLeft.isDrawGridLinesEnabled()) {
                    paint.setColor(axisLeft.getGridColor());
                    canvas.drawLine(content.left, py, content.right, py, paint);
                }
                textPaint(axisLeft.getTextSize(), axisLeft.getTextColor(), axisLeft.getTypeface());
                paint.setTextAlign(leftOutside ? Paint.Align.RIGHT : Paint.Align.LEFT);
                canvas.drawText(yTexts[i], leftOutside ? content.left - dp(4) : content.left + dp(2),
                        py + paint.getTextSize() / 3f, paint);
            }
            paint.setColor(axisLeft.getAxisLineColor());
            canvas.drawLine(content.left, content.top, content.left, content.bottom, paint);
        }

        // Bars and their values.
        for (int s = 0; s < data.getDataSetCount(); s++) {
            IBarDataSet set = data.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry entry = set.getEntryForIndex(i);
                float left = content.left + (entry.getX() - half - xFrom) / xSpan * content.width();
                float right = content.left + (entry.getX() + half - xFrom) / xSpan * content.width();
                float top = content.bottom - (entry.getY() - yMin) / (yMax - yMin) * content.height();
                float base = content.bottom - (Math.max(0f, yMin) - yMin) / (yMax - yMin) * content.height();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getColor());
                canvas.drawRect(left, Math.min(top, base), right, Math.max(top, base), paint);
                String value = data.getValueFormatter() != null
                        ? data.getValueFormatter().getFormattedValue(entry.getY(), entry, s, viewPortHandler)
                        : String.valueOf(entry.getY());
                if (value != null && !value.isEmpty()) {
                    textPaint(data.getValueTextSize(), data.getValueTextColor(), data.getValueTypeface());
                    paint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(value, (left + right) / 2f, Math.min(top, base) - dp(2), paint);
                }
            }
        }

        // X axis: vertical grid lines, axis line and the labels, at least one granularity apart.
        if (xAxis.isEnabled()) {
            float lineY = xAtTop ? content.top : content.bottom;
            int step = (int) Math.max(1, Math.ceil(xAxis.getGranularity()));
            int positions = (int) (Math.floor(data.getXMax()) - Math.ceil(data.getXMin())) / step + 1;
            step *= (int) Math.max(1, Math.ceil(positions / (float) xAxis.getLabelCount()));
            Rect bounds = new Rect();
            for (int x = (int) Math.ceil(data.getXMin()); x <= data.getXMax(); x += step) {
                float px = content.left + (x - xFrom) / xSpan * content.width();
                if (xAxis.isDrawGridLinesEnabled()) {
                    paint.setColor(xAxis.getGridColor());
                    canvas.drawLine(px, content.top, px, content.bottom, paint);
                }
                String label = xAxis.getFormattedLabel(x);
                if (label == null) {
                    continue;
                }
                textPaint(xAxis.getTextSize(), xAxis.getTextColor(), xAxis.getTypeface());
                paint.setTextAlign(xAxis.getLabelRotationAngle() == 0 ? Paint.Align.CENTER
                        : xAxis.getLabelRotationAngle() < 0 ? Paint.Align.RIGHT : Paint.Align.LEFT);
                paint.getTextBounds(label, 0, label.length(), bounds);
                float py = xAtTop ? lineY - dp(4) : lineY + dp(4) + bounds.height();
                canvas.save();
                canvas.rotate(xAxis.getLabelRotationAngle(), px, py);
                canvas.drawText(label, px, py, paint);
                canvas.restore();
            }
            paint.setColor(xAxis.getAxisLineColor());
            canvas.drawLine(content.left, lineY, content.right, lineY, paint);
        }
        paint.setTextAlign(Paint.Align.LEFT);
    }
}
