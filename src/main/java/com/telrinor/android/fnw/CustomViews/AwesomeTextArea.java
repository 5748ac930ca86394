/*
 * Shows text in the TelriNorApp awesome typeface, filled with a vertical gradient that starts
 * light gray over dark gray. setTextColor and setGradient replace that gradient by putting a new
 * shader on the text paint.
 */
package com.telrinor.android.fnw.CustomViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

import com.telrinor.android.fnw.TelriNorApp;

public class AwesomeTextArea extends TextView {
    private boolean invalidatedOnce = false;

    public AwesomeTextArea(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();

	    invalidate();
		requestLayout();
    }

    private void init() {
        if (!isInEditMode()) {
            setTypeface(TelriNorApp.getAwesomeTypeFace());
        }
        int col = 0xffcccccc;
        int col2 = 0xff444444;
        // The shader spans 0 to the text size at the time it is built, so a later text-size change
        // does not rescale it.
        Shader mShaderNormal = new LinearGradient(0, 0, 0, getTextSize(), col, col2, Shader.TileMode.CLAMP);
        Paint paint = getPaint();
        paint.setShader(mShaderNormal);
    }

    /**
     *
     * @param color Base color of the Text
     */
    @Override
    public void setTextColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Raises brightness 70% of the way to full for the top color; for example a value of 0.4
        // becomes 0.4 + 0.6 × 0.7 = 0.82, while the given color stays at the bottom.
        hsv[2] += (1.0 - hsv[2]) * 0.7; // value component

        int col = Color.HSVToColor(hsv);
        int col2 = color;
        Shader mShaderNormal = new LinearGradient(0, 0, 0, getTextSize(), col, col2, Shader.TileMode.CLAMP);
        Paint paint = getPaint();
        // super.setTextColor is never called, so the color reaches the text only through this
        // shader.
        paint.setShader(mShaderNormal);
    }

    public void setGradient(int colorTop, int colorBottom) {
        Shader mShaderNormal = new LinearGradient(0, 0, 0, getTextSize(), colorTop, colorBottom, Shader.TileMode.CLAMP);
        Paint paint = getPaint();
        paint.setShader(mShaderNormal);
    }

     @Override
     public void onDraw(Canvas canvas) {
     super.onDraw(canvas);
         if (!invalidatedOnce) {
             invalidate();
             invalidatedOnce = true;
         }
     }
}
