/* Replacement for the pheelicks VisualizerView: captures a session's waveform with android.media.audiofx.Visualizer and draws it through its renderers. */
package com.pheelicks.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.audiofx.Visualizer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.pheelicks.visualizer.renderer.Renderer;

import java.util.ArrayList;
import java.util.List;

public class VisualizerView extends View {

    private static final String TAG = "VisualizerView";

    private final List<Renderer> renderers = new ArrayList<>();
    private final Rect rect = new Rect();
    private byte[] waveform;
    private Visualizer visualizer;

    public VisualizerView(Context context) {
        super(context);
    }

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VisualizerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Starts capturing the waveform of the given audio session; a previous capture is released first. */
    public void link(int audioSessionId) {
        // Unlike pheelicks, whose link takes a MediaPlayer, this takes a bare audio session id.
        release();
        try {
            visualizer = new Visualizer(audioSessionId);
            // 1024 is the largest capture size the platform's Visualizer supports.
            visualizer.setCaptureSize(1024);
            // Only waveform capture is switched on (the flags true, false); pheelicks also
            // captures FFT data and hands it to its renderers.
            visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                @Override
                public void onWaveFormDataCapture(Visualizer v, byte[] bytes, int samplingRate) {
                    waveform = bytes;
                    postInvalidate();
                }

                @Override
                public void onFftDataCapture(Visualizer v, byte[] bytes, int samplingRate) {
                }
            }, Visualizer.getMaxCaptureRate() / 2, true, false);
            visualizer.setEnabled(true);
        } catch (Exception e) {
            Log.e(TAG, "link", e);
            release();
        }
    }

    public void addRenderer(Renderer renderer) {
        if (renderer != null) {
            renderers.add(renderer);
        }
    }

    public void clearRenderers() {
        renderers.clear();
        invalidate();
    }

    /** Stops the capture; link may be called again afterwards. */
    public void release() {
        if (visualizer != null) {
            try {
                visualizer.setEnabled(false);
                visualizer.release();
            } catch (Exception e) {
                Log.e(TAG, "release", e);
            }
            visualizer = null;
        }
        waveform = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (waveform == null) {
            return;
        }
        rect.set(0, 0, getWidth(), getHeight());
        for (Renderer renderer : renderers) {
            renderer.render(canvas, waveform, rect);
        }
    }
}
