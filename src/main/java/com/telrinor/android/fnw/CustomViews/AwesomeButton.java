/*
 * Draws button text with a vertical two-color gradient that follows the button's state, in the
 * typeface from TelriNorApp.getAwesomeTypeFace. The constructor lays optional GradientButton
 * attributes over the default colors and text size. init then builds one LinearGradient per state
 * and puts the normal one on the text paint. drawableStateChanged swaps the paint's shader on
 * every state change, and onDraw asks for one extra redraw after each init or swap.
 */
package com.telrinor.android.fnw.CustomViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

import com.telrinor.android.fnw.TelriNorApp;
import com.telrinor.android.fnw.R;

public class AwesomeButton extends Button {
    private Paint mPaint = null;
    private Shader mShaderNormal = null;
    private Shader mShaderFocused = null;
    private Shader mShaderPressed = null;
    private Shader mShaderDisabled = null;

    /**
     * Defaults used when the layout gives no matching attribute; each Start/End pair is the top
     * and bottom color of one state's gradient.
     */
    private int colNormalStart = 0xff000000;
    private int colNormalEnd = 0xff444444;
    private int colFocusedStart = 0xff888888;
    private int colFocusedEnd = 0xffcccccc;
    private int colPressedStart = 0xff444444;
    private int colPressedEnd = 0xff888888;
    private int colDisabledStart = 0xff888888;
    private int colDisabledEnd = 0xff888888;

    /**
     * Cleared by init and by every state change; onDraw then invalidates once more and sets it, so
     * each change gets one extra redraw rather than an endless redraw loop.
     */
    private boolean invalidatedOnce = false;
    private int mTextSize = 30;

    public AwesomeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GradientButton);

        final int N = a.getIndexCount();
        // Only attributes present in the layout are visited, so any color not given keeps its
        // default.
        for (int i = 0; i < N; ++i) {
            int attr = a.getIndex(i);
            switch (attr) {
                case R.styleable.GradientButton_colNormalStart:
                    colNormalStart = a.getColor(attr, colNormalStart);
                    break;
                case R.styleable.GradientButton_colNormalEnd:
                    colNormalEnd = a.getColor(attr, colNormalEnd);
                    break;
                case R.styleable.GradientButton_colFocusedStart:
                    colFocusedStart = a.getColor(attr, colFocusedStart);
                    break;
                case R.styleable.GradientButton_colFocusedEnd:
                    colFocusedEnd = a.getColor(attr, colFocusedEnd);
                    break;
                case R.styleable.GradientButton_colPressedStart:
                    colPressedStart = a.getColor(attr, colPressedStart);
                    break;
                case R.styleable.GradientButton_colPressedEnd:
                    colPressedEnd = a.getColor(attr, colPressedEnd);
                    break;
                case R.styleable.GradientButton_colDisabledStart:
                    colDisabledStart = a.getColor(attr, colDisabledStart);
                    break;
                case R.styleable.GradientButton_colDisabledEnd:
                    colDisabledEnd = a.getColor(attr, colDisabledEnd);
                    break;
                case R.styleable.GradientButton_textSize:
                    mTextSize = a.getColor(attr, mTextSize);
                    break;
            }
        }
        a.recycle();
        // Must run after the attributes are read, because the shaders are built from the parsed
        // colors and size.
        init();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!invalidatedOnce) {
            invalidate();
            invalidatedOnce = true;
        }
    }

    @Override
    protected void drawableStateChanged() {
        // Order gives priority: a disabled button keeps the disabled gradient even while pressed,
        // and pressed wins over focused.
        if (!isEnabled()) {
            mPaint.setShader(mShaderDisabled);
        } else if (isPressed()) {
            mPaint.setShader(mShaderPressed);
        } else if (isFocused()) {
            mPaint.setShader(mShaderFocused);
        } else {
            mPaint.setShader(mShaderNormal);
        }

        invalidatedOnce = false;
        super.drawableStateChanged();
    }

    private void init() {
        if (!isInEditMode()) {
            setTypeface(TelriNorApp.getAwesomeTypeFace());
        }
        // Set before the shaders are built so getTextSize below returns the new size in pixels;
        // padding is 5 raw pixels per side.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
        setPadding(5, 5, 5, 5);
        // The gradient runs from y 0 down to the text size in pixels, and CLAMP repeats the end
        // color past it; at 30 sp on a 2x screen that is 60 px, so every row below 60 px is
        // colNormalEnd.
        mShaderNormal = new LinearGradient(0, 0, 0, getTextSize(), colNormalStart, colNormalEnd, Shader.TileMode.CLAMP);
        mShaderFocused = new LinearGradient(0, 0, 0, getTextSize(), colFocusedStart, colFocusedEnd,
                Shader.TileMode.CLAMP);
        mShaderPressed = new LinearGradient(0, 0, 0, getTextSize(), colPressedStart, colPressedEnd,
                Shader.TileMode.CLAMP);
        mShaderDisabled = new LinearGradient(0, 0, 0, getTextSize(), colDisabledStart, colDisabledEnd,
                Shader.TileMode.CLAMP);
        mPaint = getPaint();
        mPaint.setShader(mShaderNormal);
        invalidatedOnce = false;
    }
}
