/* Replacement for the pheelicks visualizer renderer base: draws one captured waveform on a canvas. */
package com.pheelicks.visualizer.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public abstract class Renderer {

    private final boolean cycleColor;
    private float colorStep = 0;

    protected Renderer(boolean cycleColor) {
        this.cycleColor = cycleColor;
    }

    /** Draws the waveform (unsigned 8-bit samples, 128 = silence) inside rect. */
    public void render(Canvas canvas, byte[] waveform, Rect rect) {
        if (waveform == null || waveform.length < 2) {
            return;
        }
        draw(canvas, waveform, rect);
    }

    protected abstract void draw(Canvas canvas, byte[] waveform, Rect rect);

    /** Sample i as a value from -1 to 1. */
    protected static float sample(byte[] waveform, int i) {
        return ((waveform[i] & 0xFF) - 128) / 128f;
    }

    /** Shifts the paint's colour a little on each frame when cycling is on; alpha is kept. */
    protected void cycle(Paint paint) {
        if (!cycleColor) {
            return;
        }
        colorStep += 0.03f;
        int r = (int) (128 + 127 * Math.sin(colorStep));
        int g = (int) (128 + 127 * Math.sin(colorStep + 2.1));
        int b = (int) (128 + 127 * Math.sin(colorStep + 4.2));
        paint.setColor(Color.argb(paint.getAlpha(), r, g, b));
    }
}
