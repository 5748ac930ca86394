/*
 * Callbacks for a pending image load and its bitmap, which may be null.
 */
package com.telrinor.android.fnw.tools;

import android.graphics.Bitmap;

public interface OnBitmapLoadListener {

    public void onBitmapLoaded(Bitmap bitmap);
    public void onBitmapIsLoading();
}
