/*
 * Draws a custom overlay over the camera preview on top of the barcode viewfinder base class. Each
 * draw refreshes the framing rectangles and paints green corner marks, a mask around the frame,
 * and a gradient line that moves down the frame. It then draws the current and previous batches of
 * possible result points. The scan line's position is kept between draws. Each frame ends by
 * asking for a redraw of only the frame area about 16 ms later, which keeps the animation running.
 * Nothing is drawn or rescheduled until both framing rectangles exist.
 */
package hk.com.torvoria.android.lib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.ViewfinderView;

import java.util.ArrayList;
import java.util.List;

/**
 * Customized QR viewfinder view.
 *
 */
public class QRViewfinderView extends ViewfinderView {

    // ===========================================================
    // Fields
    // ===========================================================
    public float cornerRatio = 0.1f;
    /**
     * 4 dp converted to pixels, for example 12 px at density 3.
     */
    public float cornerThickness = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
    /**
     * An opaque green in ARGB.
     */
    public int cornerColor = 0xFF00FF00;

    /**
     * Offset in pixels from the top of the frame, kept between draws.
     */
    public int scanLinePos = 0;
    public float scanLineThickness = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
    /**
     * The distance the line moves per frame: 3 dp, for example 9 px at density 3.
     */
    public float scanLineStep = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
    public LinearGradient scanLineGradient;
    /**
     * The line fades from transparent at both ends to green in the middle, across its width.
     */
    public float[] gradientStops = {0.0f, 0.5f, 1.0f};
    public int[] gradientColors = {0x00FFFFFF, 0xFF00FF00, 0x00FFFFFF};

    // ===========================================================
    // Constructors
    // ===========================================================
    public QRViewfinderView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================
    @Override
    public void onDraw(Canvas canvas) {
        // If either rectangle is still null, the method returns before postInvalidateDelayed, so
        // the animation only restarts when something else invalidates the view.
        refreshSizes();
        if (null == framingRect || null == previewFramingRect) return;

        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // Draw frame corners.
        paint.setColor(cornerColor);
        // Top left corner
        canvas.drawRect(
            framingRect.left,
            framingRect.top,
            framingRect.left + framingRect.width() * cornerRatio,
            framingRect.top + cornerThickness,
            paint
        );
        // Each corner is drawn as two bars, one horizontal and one vertical. Their lengths are
        // cornerRatio of the frame size, so a 600 px frame gets 60 px arms.
        canvas.drawRect(
            framingRect.left,
            framingRect.top,
            framingRect.left + cornerThickness,
            framingRect.top + framingRect.height() * cornerRatio,
            paint
        );
        // Top right corner
        canvas.drawRect(
            framingRect.right - framingRect.width() * cornerRatio,
            framingRect.top,
            framingRect.right,
            framingRect.top + cornerThickness,
            paint
        );
        canvas.drawRect(
            framingRect.right - cornerThickness,
            framingRect.top,
            framingRect.right,
            framingRect.top + framingRect.height() * cornerRatio,
            paint
        );
        // Bottom left corner
        canvas.drawRect(
            framingRect.left,
            framingRect.bottom - cornerThickness,
            framingRect.left + framingRect.width() * cornerRatio,
            framingRect.bottom,
            paint
        );
        canvas.drawRect(
            framingRect.left,
            framingRect.bottom - framingRect.height() * cornerRatio,
            framingRect.left + cornerThickness,
            framingRect.bottom,
            paint
        );
        // Bottom right corner
        canvas.drawRect(
            framingRect.right - framingRect.width() * cornerRatio,
            framingRect.bottom - cornerThickness,
            framingRect.right,
            framingRect.bottom,
            paint
        );
        canvas.drawRect(
            framingRect.right - cornerThickness,
            framingRect.bottom - framingRect.height() * cornerRatio,
            framingRect.right,
            framingRect.bottom,
            paint
        );

        // Draw mask area
        paint.setColor(maskColor);
        // Four strips cover everything outside the frame. The side and bottom strips start one
        // pixel past right and bottom, so those edge pixels stay unmasked.
        canvas.drawRect(0, 0, width, framingRect.top, paint);
        canvas.drawRect(0, framingRect.top, framingRect.left, framingRect.bottom + 1, paint);
        canvas.drawRect(framingRect.right + 1, framingRect.top, width, framingRect.bottom + 1, paint);
        canvas.drawRect(0, framingRect.bottom + 1, width, height, paint);

        // Draw scan line
        scanLinePos += scanLineStep;
        if (scanLinePos > framingRect.height()) {
            // The position wraps to the top only after passing the frame height. For a 600 px
            // frame and a 9 px step, it goes from 594 to 603 and then back to 0.
            scanLinePos = 0;
        }
        // A new gradient is built every frame because its coordinates follow the line's current
        // row.
        scanLineGradient = new LinearGradient(
            framingRect.left,
            framingRect.top + scanLinePos,
            framingRect.right,
            framingRect.top + scanLinePos,
            gradientColors,
            gradientStops,
            Shader.TileMode.CLAMP
        );
        paint.setShader(scanLineGradient);
        canvas.drawRect(
            framingRect.left,
            framingRect.top + scanLinePos,
            framingRect.right,
            framingRect.top + scanLinePos + scanLineThickness,
            paint
        );
        // The shader is cleared so that the point circles below use a plain colour.
        paint.setShader(null);

        // Points arrive in preview coordinates. For example, a 600 px frame over a 300 px preview
        // gives scaleX = 2, so a point at x = 100 is drawn at frameLeft + 200.
        float scaleX = (float) framingRect.width() / (float) previewFramingRect.width();
        float scaleY = (float) framingRect.height() / (float) previewFramingRect.height();

        List<ResultPoint> currentPossible = possibleResultPoints;
        List<ResultPoint> currentLast = lastPossibleResultPoints;
        int frameLeft = framingRect.left;
        int frameTop = framingRect.top;
        if (currentPossible.isEmpty()) {
            // With no new points, the previous batch is still drawn this frame from currentLast,
            // and is then dropped.
            lastPossibleResultPoints = null;
        } else {
            // A fresh list collects new points, and the batch drawn now becomes
            // lastPossibleResultPoints for the next frame.
            possibleResultPoints = new ArrayList<>(5);
            lastPossibleResultPoints = currentPossible;
            paint.setAlpha(CURRENT_POINT_OPACITY);
            paint.setColor(resultPointColor);
            for (ResultPoint point : currentPossible) {
                canvas.drawCircle(frameLeft + (int) (point.getX() * scaleX), frameTop + (int) (point.getY() * scaleY), POINT_SIZE, paint);
            }
        }
        if (currentLast != null) {
            // The previous batch is drawn at half opacity and half radius, so older points fade
            // out.
            paint.setAlpha(CURRENT_POINT_OPACITY / 2);
            paint.setColor(resultPointColor);
            for (ResultPoint point : currentLast) {
                canvas.drawCircle(frameLeft + (int) (point.getX() * scaleX), frameTop + (int) (point.getY() * scaleY), POINT_SIZE / 2.0f, paint);
            }
        }

        // Request another update at the animation interval, but don't repaint the entire viewfinder mask.
        postInvalidateDelayed(16L, framingRect.left, framingRect.top, framingRect.right, framingRect.bottom);
    }

}
