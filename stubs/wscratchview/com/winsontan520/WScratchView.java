// Stand-in for the WScratchView scratch-card widget (not served): draws a cover (the custom
// scratch image, or plain grey) with rounded corners over the view it is given to cover (else
// over its own area), erases it under the finger, and tells its listener of the first touch and
// the first lift; reveal() removes the cover.
package com.winsontan520;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

public class WScratchView extends View {
	public float radius;
	private View viewToCover;
	private Bitmap customScratch;
	private ScratchEventListener listener;
	private boolean started, released, revealed;
	private final Path scratched = new Path();
	private final Paint coverPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint eraser = new Paint(Paint.ANTI_ALIAS_FLAG);

	public interface ScratchEventListener {
		void onScratchStart();

		void onFirstRelease();
	}

	public WScratchView(Context context) {
		super(context);
		coverPaint.setColor(Color.LTGRAY);
		imagePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		eraser.setStyle(Paint.Style.STROKE);
		eraser.setStrokeCap(Paint.Cap.ROUND);
		eraser.setStrokeJoin(Paint.Join.ROUND);
	}

	public void setRevealSize(int size) {
		eraser.setStrokeWidth(size);
	}

	public void setViewToCover(View view) {
		viewToCover = view;
	}

	public void setCustomScratch(Bitmap bitmap) {
		customScratch = bitmap;
	}

	public void setScratchEventListenner(ScratchEventListener listener) {
		this.listener = listener;
	}

	public void reveal() {
		revealed = true;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (revealed)
			return;
		RectF area = new RectF(0, 0, getWidth(), getHeight());
		if (viewToCover != null) {
			int[] mine = new int[2], its = new int[2];
			getLocationInWindow(mine);
			viewToCover.getLocationInWindow(its);
			area.set(0, 0, viewToCover.getWidth(), viewToCover.getHeight());
			area.offset(its[0] - mine[0], its[1] - mine[1]);
		}
		int layer = canvas.saveLayer(area, null);
		canvas.drawRoundRect(area, radius, radius, coverPaint);
		if (customScratch != null)
			canvas.drawBitmap(customScratch, null, area, imagePaint);
		canvas.drawPath(scratched, eraser);
		canvas.restoreToCount(layer);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			scratched.moveTo(event.getX(), event.getY());
			if (!started) {
				started = true;
				listener.onScratchStart();
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP && !released) {
			released = true;
			listener.onFirstRelease();
		}
		scratched.lineTo(event.getX(), event.getY());
		invalidate();
		return true;
	}
}
