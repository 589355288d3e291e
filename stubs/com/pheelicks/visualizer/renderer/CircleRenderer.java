/* Replacement for the pheelicks circle renderer: draws the waveform around a circle. */
package com.pheelicks.visualizer.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class CircleRenderer extends Renderer {

    private final Paint paint;

    public CircleRenderer(Paint paint, boolean cycleColor) {
        super(cycleColor);
        this.paint = paint;
    }

    /**
     * Renderers here get the raw waveform bytes; pheelicks renderers receive AudioData and FFTData
     * wrappers instead.
     */
    @Override
    protected void draw(Canvas canvas, byte[] waveform, Rect rect) {
        cycle(paint);

        float centerX = rect.exactCenterX();
        float centerY = rect.exactCenterY();
        float radius = Math.min(rect.width(), rect.height()) / 4f;

        float[] points = new float[waveform.length * 4];
        for (int i = 0; i < waveform.length; i++) {
            int next = (i + 1) % waveform.length;
            double angle = 2 * Math.PI * i / waveform.length;
            double nextAngle = 2 * Math.PI * next / waveform.length;
            float r = radius * (1 + sample(waveform, i));
            float nextR = radius * (1 + sample(waveform, next));
            points[i * 4] = centerX + (float) (r * Math.cos(angle));
            points[i * 4 + 1] = centerY + (float) (r * Math.sin(angle));
            points[i * 4 + 2] = centerX + (float) (nextR * Math.cos(nextAngle));
            points[i * 4 + 3] = centerY + (float) (nextR * Math.sin(nextAngle));
        }
        canvas.drawLines(points, paint);
    }
}
