// Stand-in for the VHS filter renderer. The real one is a GL renderer that filters the camera
// frames; it is not rebuilt here. This one marks each frame on a surface without filtering:
// a black frame at the zoom level, with the titler text burnt in while it shows.
package com.evlenex.vhscommon;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Surface;

/**
 * Holds the look of the next frame in package-visible fields that Sview writes, and paints it
 * either onto a surface through draw or into a new bitmap through capture; both paths share
 * drawFrame, so the preview, the encoder and a still all show the same picture.
 */
class FrameRenderer {
    float zoom = 1.0f;
    String title = null;     /**< Titler text, null while hidden */
    int titleColor = Color.WHITE;
    int titlePos = 0;        /**< 0 bottom, 1 center, 2 top */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** Draws one frame onto a surface that belongs to the preview or the encoder. */
    void draw(Surface surface, int width, int height) {
        // An invalid surface is skipped without drawing, so frames that arrive before the surface
        // exists or after it is released do nothing.
        if (surface == null || !surface.isValid()) return;
        Canvas canvas = surface.lockCanvas(null);
        drawFrame(canvas, width, height);
        surface.unlockCanvasAndPost(canvas);
    }

    /** The current frame as a picture, for stills. */
    Bitmap capture(int width, int height) {
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawFrame(new Canvas(frame), width, height);
        return frame;
    }

    private void drawFrame(Canvas canvas, int width, int height) {
        canvas.drawColor(Color.BLACK);
        if (title == null) return;
        canvas.save();
        // Scaling happens after the black fill, so zoom enlarges only the title about the centre,
        // and changes nothing while no title is shown.
        canvas.scale(zoom, zoom, width / 2.0f, height / 2.0f);
        paint.setColor(titleColor);
        paint.setTextSize(height / 12.0f);
        paint.setTextAlign(Paint.Align.CENTER);
        String[] lines = title.split("\n");
        float lineHeight = paint.getTextSize() * 1.2f;
        // These are text baselines: for height 480 the text is 40 px and lineHeight 48, so two
        // lines start at 384 at the bottom, 240 in the centre and 48 at the top.
        float top = titlePos == 2 ? lineHeight
                : titlePos == 1 ? (height - lines.length * lineHeight) / 2 + lineHeight
                : height - lines.length * lineHeight;
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], width / 2.0f, top + i * lineHeight, paint);
        }
        canvas.restore();
    }
}
