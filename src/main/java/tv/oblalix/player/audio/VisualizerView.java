/*
 * Draws the latest waveform handed to updateVisualizer as connected line segments across the view,
 * and asks for a redraw on each update.
 */
package tv.oblalix.player.audio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/** Draws the waveform of the audio that plays. */
public class VisualizerView extends View {
    private final Paint paint = new Paint();
    /**
     * The latest sample buffer, kept by reference; onDraw reads it into a local first so a buffer
     * swapped in mid-draw does not change it.
     */
    private byte[] bytes;
    /**
     * A segment buffer reused between draws and grown only when a longer wave arrives.
     */
    private float[] points;

    public VisualizerView(Context context) {
        super(context);
        paint.setStrokeWidth(2f);
        paint.setAntiAlias(true);
        paint.setColor(Color.rgb(0, 128, 255));
    }

    public void updateVisualizer(byte[] bytes) {
        this.bytes = bytes;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        byte[] wave = bytes;
        if (wave == null || wave.length < 2) {
            return;
        }
        // Uses four floats per segment (x0, y0, x1, y1); only the first (length - 1) * 4 of them
        // are drawn.
        if (points == null || points.length < wave.length * 4) {
            points = new float[wave.length * 4];
        }
        int width = getWidth();
        int height = getHeight();
        for (int i = 0; i < wave.length - 1; i++) {
            points[i * 4] = width * i / (float) (wave.length - 1);
            // Adding 128 and casting back to byte flips the sign bit, so unsigned 8-bit samples
            // become -128 to 127 around the centre. For example, raw 0x80 gives 0 and y =
            // height/2, and raw 0x00 gives -128 and y = 0, the top.
            points[i * 4 + 1] = height / 2f + ((byte) (wave[i] + 128)) * (height / 2f) / 128f;
            points[i * 4 + 2] = width * (i + 1) / (float) (wave.length - 1);
            points[i * 4 + 3] = height / 2f + ((byte) (wave[i + 1] + 128)) * (height / 2f) / 128f;
        }
        // Draws wave.length - 1 segments, joining each sample to the next.
        canvas.drawLines(points, 0, (wave.length - 1) * 4, paint);
    }
}
