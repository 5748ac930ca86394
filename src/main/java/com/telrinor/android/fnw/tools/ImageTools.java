/*
 * Bitmap helpers. One rounds corners by drawing a rounded mask and compositing the source into it.
 * The other renders a zxing BitMatrix at one pixel per module.
 */
package com.telrinor.android.fnw.tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

import com.google.zxing.common.BitMatrix;

public class ImageTools {
	/**
	 * A copy of the drawable's bitmap whose corners are cut round with the given radius in pixels;
	 * the cut corners are transparent.
	 */
	public static Bitmap getRoundedCornerBitmap(BitmapDrawable drawable, int radius) {
		final Bitmap bitmap = drawable.getBitmap();
		// ARGB_8888 keeps an alpha channel, so the cut corners can be transparent.
		final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(output);
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// A radius of 0 gives square corners; only the paint's alpha matters for the mask.
		canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
		// Only the pixels inside the rounded rectangle just drawn take the source bitmap.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return output;
	}

	/**
	 * The matrix as a bitmap of its size: set modules black, all others white.
	 */
	public static Bitmap getBitmap(BitMatrix matrix) {
		final int mw = matrix.getWidth();
		final int mh = matrix.getHeight();
		// One pixel per module, e.g. a 21x21 matrix yields a 21x21 bitmap, so callers must scale
		// it for display.
		final Bitmap bitmap = Bitmap.createBitmap(mw, mh, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < mw; x++) {
			for (int y = 0; y < mh; y++) {
				bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
			}
		}
		return bitmap;
	}
}
