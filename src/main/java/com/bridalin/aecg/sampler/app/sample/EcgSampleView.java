/*
 * Draws one ECG lead into an off-screen bitmap and copies that bitmap to the surface.
 * onSizeChanged builds a fixed grid bitmap and a mutable frame copied from it. addSamples turns
 * each sample into a y position, restores a strip of grid just ahead of the sweep, draws one
 * segment and then posts the frame. Both methods are synchronized on the view, so a resize and a
 * batch of samples never interleave. Speed and gain changes reach the trace at once, but the
 * calibration pulse and scale text only change on the next resize.
 */
package com.bridalin.aecg.sampler.app.sample;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * One live lead: a trace that sweeps left to right over a millimetre grid at the set speed
 * (mm/s) and gain (mm/mV), overwriting the oldest part of the previous sweep.
 */
public class EcgSampleView extends SurfaceView implements SurfaceHolder.Callback {

    public String LeadName = "";
    /** Microvolts per sample count. */
    public float uVpb = 1f;

    /**
     * The horizontal step assumes 500 samples per second: at 25 mm/s, each sample moves the sweep
     * 0.05 mm.
     */
    private static final int SAMPLE_RATE = 500;
    private final boolean showSpeedGain;
    private final float pxPerMm;
    private final Paint gridPaint = new Paint();
    private final Paint tracePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float speed = 25f;
    private float gain = 10f;
    private Bitmap grid;
    private Bitmap frame;
    private Canvas frameCanvas;
    /** Sweep position in pixels, and the last point drawn. */
    float x;
    private float lastY = Float.NaN;

    public EcgSampleView(Context context, boolean showSpeedGain) {
        this(context, showSpeedGain, false);
    }

    public EcgSampleView(Context context, boolean showSpeedGain, boolean isSharedLead) {
        super(context);
        this.showSpeedGain = showSpeedGain;
        // Converts dots per inch to pixels per millimetre, for example 254 dpi gives 10 px/mm;
        // this one factor serves both axes.
        pxPerMm = context.getResources().getDisplayMetrics().xdpi / 25.4f;
        gridPaint.setColor(Color.rgb(255, 192, 203));
        tracePaint.setColor(Color.BLACK);
        // The trace is a quarter millimetre wide, and never thinner than 1 px.
        tracePaint.setStrokeWidth(Math.max(1f, pxPerMm / 4));
        textPaint.setColor(Color.BLUE);
        textPaint.setTextSize(3 * pxPerMm);
        getHolder().addCallback(this);
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setGain(float gain) {
        this.gain = gain;
    }

    @Override
    public synchronized void surfaceCreated(SurfaceHolder holder) {
        // A post made while no surface existed drew nothing, so the kept frame is repainted once
        // the surface is back.
        if (frame != null) post();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    protected synchronized void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // A zero size would make createBitmap throw, so the old bitmaps are kept until a real size
        // arrives.
        if (width <= 0 || height <= 0) return;
        grid = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(grid);
        c.drawColor(Color.WHITE);
        // The loop runs to the longer side so lines in both directions reach the edges; every
        // fifth millimetre gets stroke width 2 as the major grid.
        for (int i = 0; i * pxPerMm < Math.max(width, height); i++) {
            gridPaint.setStrokeWidth(i % 5 == 0 ? 2 : 1);
            c.drawLine(i * pxPerMm, 0, i * pxPerMm, height, gridPaint);
            c.drawLine(0, i * pxPerMm, width, i * pxPerMm, gridPaint);
        }
        c.drawText(LeadName, pxPerMm, 4 * pxPerMm, textPaint);
        if (showSpeedGain) {
            // 1 mV calibration pulse and the scale
            float base = height / 2f, top = base - gain * pxPerMm;
            c.drawLine(pxPerMm, base, 2 * pxPerMm, base, tracePaint);
            c.drawLine(2 * pxPerMm, base, 2 * pxPerMm, top, tracePaint);
            c.drawLine(2 * pxPerMm, top, 7 * pxPerMm, top, tracePaint);
            c.drawLine(7 * pxPerMm, top, 7 * pxPerMm, base, tracePaint);
            c.drawText((int) speed + "mm/s " + (int) gain + "mm/mV", 10 * pxPerMm, 4 * pxPerMm, textPaint);
        }
        // grid stays untouched so that addSamples can copy from it to erase the old sweep.
        frame = grid.copy(Bitmap.Config.ARGB_8888, true);
        frameCanvas = new Canvas(frame);
        // The sweep restarts at the left edge, and NaN keeps the first new sample from joining a
        // point on the old size.
        x = 0;
        lastY = Float.NaN;
        post();
    }

    /** Appends count samples of this lead (at 500 Hz) to the sweep and shows them. */
    public synchronized void addSamples(short[] values, int count) {
        if (frame == null) return;
        int w = frame.getWidth(), h = frame.getHeight();
        // For example 25 mm/s at 10 px/mm gives 0.5 px per sample.
        float dx = speed * pxPerMm / SAMPLE_RATE;
        for (int i = 0; i < count; i++) {
            // Counts times uVpb gives µV, /1000 gives mV, times gain gives mm and times pxPerMm
            // gives px, measured upward from the middle; 1000 counts at uVpb 1, gain 10 and 10
            // px/mm sit 100 px above centre.
            float y = h / 2f - values[i] * uVpb / 1000f * gain * pxPerMm;
            // The sweep wraps before a step would pass the right edge, and NaN stops a line being
            // drawn back across the screen.
            if (x + dx >= w) {
                x = 0;
                lastY = Float.NaN;
            }
            // clear a gap ahead of the sweep back to the grid
            Rect gap = new Rect((int) x, 0, Math.min(w, (int) (x + dx + 4 * pxPerMm)), h);
            frameCanvas.drawBitmap(grid, gap, gap, null);
            // Right after a start or wrap, the first sample only sets lastY.
            if (!Float.isNaN(lastY)) frameCanvas.drawLine(x, lastY, x + dx, y, tracePaint);
            x += dx;
            lastY = y;
        }
        // The frame is posted once per batch, not once per sample.
        post();
    }

    private void post() {
        Canvas c = getHolder().lockCanvas();
        if (c == null) return;
        c.drawBitmap(frame, 0, 0, null);
        getHolder().unlockCanvasAndPost(c);
    }
}
