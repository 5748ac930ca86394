package com.telrinor.android.fnw.CustomViews;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

import com.telrinor.android.fnw.TelriNorApp;

/**
 * Draws text in the TelriNorApp awesome typeface rotated by 180 degrees, so it reads upside down.
 */
public class AwesomeTextArea180 extends TextView {
    private boolean invalidatedOnce = false;

    public AwesomeTextArea180(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();

	    invalidate();
	    requestLayout();
    }

    private void init() {
        if (!isInEditMode()) {
            setTypeface(TelriNorApp.getAwesomeTypeFace());
        }
    }

     @Override
     public void onDraw(Canvas canvas) {
         canvas.save();
         float py = ((float)this.getHeight()) / 2f;
         float px = ((float)this.getWidth()) / 2f;
         // Rotating about the view's center keeps the turned text inside the view's bounds;
         // restore then removes the rotation before any later drawing.
         canvas.rotate(180f, px, py);
         super.onDraw(canvas);
         canvas.restore();

         // Asks for one extra redraw after the first draw and then stops, since the flag is never
         // cleared.
         if (!invalidatedOnce) {
             invalidate();
             invalidatedOnce = true;
         }

     }
}
