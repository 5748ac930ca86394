/*
 * SurfaceView that ties the camera in a CameraHolder to its surface. surfaceCreated only marks the
 * surface ready. The preview starts on surfaceChanged, which always restarts it, and on
 * setCameraHolder while the surface is ready. It stops on surfaceDestroyed or a holder switch.
 * Each start sets display orientation, the preview surface and the frame callback, then starts the
 * preview and autofocus.
 */
package com.telrinor.net.sf.zbar.android;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.telrinor.android.fnw.tools.Log;
import com.telrinor.net.sf.zbar.android.CameraActivity.CameraHolder;

import java.io.IOException;

/**
 * Shows the held camera's preview while its surface exists: every frame goes to the preview
 * callback, and autofocus starts with the preview (its callback re-arms it). A null holder, or one
 * whose camera is null, shows nothing.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	public static final String TAG = CameraPreview.class.getName();

	private Camera.PreviewCallback mPreviewCallback;
	private Camera.AutoFocusCallback mAutoFocusCallback;
	private CameraHolder mCameraHolder;
	/**
	 * True between surfaceCreated and surfaceDestroyed; setCameraHolder starts a preview only
	 * while it is.
	 */
	private boolean mSurfaceReady = false;

	public CameraPreview(Context context, Camera.PreviewCallback previewCb, Camera.AutoFocusCallback autoFocusCb, CameraHolder cameraHolder) {
		super(context);
		mPreviewCallback = previewCb;
		mAutoFocusCallback = autoFocusCb;
		mCameraHolder = cameraHolder;
		// Registering here lets the surface lifecycle drive when the preview starts and stops.
		getHolder().addCallback(this);
	}

	/**
	 * The preview moves to the new holder's camera; the previous camera, if still open, stops
	 * previewing.
	 */
	public void setCameraHolder(CameraHolder cameraHolder) {
		stopPreview();
		mCameraHolder = cameraHolder;
		if (mSurfaceReady)
			startPreview();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceReady = true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Restarted on every size or format change, so orientation and surface are applied afresh.
		stopPreview();
		startPreview();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceReady = false;
		stopPreview();
	}

	private void startPreview() {
		if (mCameraHolder == null || mCameraHolder.camera == null)
			return;
		try {
			// Degrees the back camera's image is turned on the display, e.g. a sensor at 90 and a
			// display at ROTATION_0 give 90.
			mCameraHolder.camera.setDisplayOrientation((mCameraHolder.cameraInfo.orientation - mCameraHolder.displayRotation * 90 + 360) % 360);
			mCameraHolder.camera.setPreviewDisplay(getHolder());
			mCameraHolder.camera.setPreviewCallback(mPreviewCallback);
			mCameraHolder.camera.startPreview();
			mCameraHolder.camera.autoFocus(mAutoFocusCallback);
		} catch (IOException e) {
			Log.d(TAG, "Error starting camera preview", e);
		}
	}

	private void stopPreview() {
		if (mCameraHolder == null || mCameraHolder.camera == null)
			return;
		// The callback is cleared before stopping, so no frame reaches it after this returns.
		mCameraHolder.camera.setPreviewCallback(null);
		mCameraHolder.camera.stopPreview();
	}
}
