/* Replacement for the pheelicks line renderer: draws the waveform as a line, wider when the sound is loud. */
package com.pheelicks.visualizer.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class LineRenderer extends Renderer {

    private final Paint paint;
    private final Paint flashPaint;

    public LineRenderer(Paint paint, Paint flashPaint, boolean cycleColor) {
        super(cycleColor);
        this.paint = paint;
        this.flashPaint = flashPaint;
    }

    @Override
    protected void draw(Canvas canvas, byte[] waveform, Rect rect) {
        cycle(paint);

        float loudness = 0;
        for (int i = 0; i < waveform.length; i++) {
            loudness += Math.abs(sample(waveform, i));
        }
        loudness /= waveform.length;
        Paint linePaint = loudness > 0.3f ? flashPaint : paint;

        float[] points = new float[(waveform.length - 1) * 4];
        float centerY = rect.top + rect.height() / 2f;
        float halfHeight = rect.height() / 2f;
        for (int i = 0; i < waveform.length - 1; i++) {
            points[i * 4] = rect.left + rect.width() * i / (float) (waveform.length - 1);
            points[i * 4 + 1] = centerY + sample(waveform, i) * halfHeight;
            points[i * 4 + 2] = rect.left + rect.width() * (i + 1) / (float) (waveform.length - 1);
            points[i * 4 + 3] = centerY + sample(waveform, i + 1) * halfHeight;
        }
        canvas.drawLines(points, linePaint);
    }
}
