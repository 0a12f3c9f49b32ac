/*
 * Collects finger strokes into a bitmap that appears on screen and can be saved. The bitmap is
 * created at view size on the first touch or save, unless setSignature has already supplied one.
 * Touch moves draw segments into it, onDraw paints white and then the bitmap, and saveToFile
 * writes it as PNG.
 */
package com.bridalin.aecg.sampler.app.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A signature pad: finger strokes are drawn into an opaque white bitmap, which is saved as PNG.
 */
public class HandDrawView extends View {

    private Bitmap bitmap;
    private Canvas bitmapCanvas;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float lastX, lastY;

    public HandDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Three density-independent pixels; at density 2 the stroke is 6 px wide.
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    /** Draws on top of the given (mutable) signature; null keeps what is there. */
    public void setSignature(Bitmap signature) {
        if (signature != null) {
            // The bitmap is used as given, not copied, and must be mutable, since a Canvas cannot
            // wrap an immutable bitmap.
            bitmap = signature;
            bitmapCanvas = new Canvas(bitmap);
        }
        invalidate();
    }

    private void ensureBitmap() {
        // It is created only once the view has a size, because createBitmap rejects zero sizes.
        if (bitmap == null && getWidth() > 0 && getHeight() > 0) {
            // RGB_565 has no alpha, and erasing to white makes the saved PNG an opaque white page.
            bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);
            bitmap.eraseColor(Color.WHITE);
            bitmapCanvas = new Canvas(bitmap);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        if (bitmap != null) canvas.drawBitmap(bitmap, 0, 0, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        ensureBitmap();
        float x = event.getX(), y = event.getY();
        // Only a move draws; a down event just records the start, so a new stroke does not join
        // the end of the last one.
        if (event.getAction() == MotionEvent.ACTION_MOVE && bitmapCanvas != null) {
            bitmapCanvas.drawLine(lastX, lastY, x, y, paint);
            invalidate();
        }
        lastX = x;
        lastY = y;
        // Returning true keeps the move events of the gesture coming.
        return true;
    }

    public void clear() {
        // Clearing keeps the same bitmap and size and paints it white.
        if (bitmap != null) bitmap.eraseColor(Color.WHITE);
        invalidate();
    }

    public void saveToFile(String path) throws FileNotFoundException {
        ensureBitmap();
        // A view with no size yet writes no file.
        if (bitmap == null) return;
        FileOutputStream out = new FileOutputStream(path);
        // PNG is lossless, so the quality argument has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        try {
            // A failure to close is only printed; a failure to open throws FileNotFoundException
            // to the caller.
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
