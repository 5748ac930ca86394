/*
 * Scans camera preview frames for barcodes with ZBar, accepts only http or https links on a fixed
 * set of hosts, and sends the accepted link to the server as a FLASH request. The activity opens
 * the first back-facing camera into a shared static holder and hands it to the preview view. It
 * keeps autofocus running by re-arming it a second after each focus completes. When onPreviewFrame
 * accepts a code, it stops and releases the camera. getServerFlashMessage then shows a loader,
 * posts the code with any known location, stores the returned cards, and opens the scratch card or
 * returns to the main view.
 */
package com.telrinor.net.sf.zbar.android;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telrinor.android.fnw.TelriNorApp;
import com.telrinor.android.fnw.R;
import com.telrinor.android.fnw.activities.BaseActivityWithHeader;
import com.telrinor.android.fnw.activities.Scratchcard;
import com.telrinor.android.fnw.databases.DBMain;
import com.telrinor.android.fnw.services.LocationService;
import com.telrinor.android.fnw.tools.API;
import com.telrinor.android.fnw.tools.AsyncHttpQuery;
import com.telrinor.android.fnw.tools.CallResponse;
import com.telrinor.android.fnw.tools.HttpCallback;
import com.telrinor.android.fnw.tools.ImageManager;
import com.telrinor.android.fnw.tools.Log;
import com.telrinor.android.fnw.tools.OnBitmapLoadListener;

import java.net.URL;
import java.util.Locale;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraActivity extends BaseActivityWithHeader implements
		Camera.PreviewCallback {
	static {
		// Loads the native iconv library once, when the class is first used, before onCreate
		// builds any ZBar scanner.
		System.loadLibrary("iconv");
	}

	/**
	 * Loader shown during the server call; it is dismissed either by the user or by code that
	 * clears its listener first.
	 */
	private ProgressDialog loaderDialog = null;
	/**
	 * Last toast shown, kept so a new message can cancel the previous one instead of queuing
	 * behind it.
	 */
	private Toast toastMessage = null;
	private CameraPreview mPreview;
	private Handler autoFocusHandler;
	ImageScanner mScanner;

	Button scanButton;
	TextView scanText;

	/**
	 * Static, so the holder outlives a single activity instance and is reused by the next onCreate.
	 * Its camera is released on pause and after a scan, and each onResume opens one again.
	 */
	public static CameraHolder mCameraHolder;

	/**
	 * Gates the autofocus loop: doAutoFocus only re-arms focus while this is true.
	 */
	private boolean previewing = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_cam);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		autoFocusHandler = new Handler();

		// Open the back camera if none is held yet
		if (mCameraHolder == null)
			mCameraHolder = getCameraHolderInstance();
		// Finish explicitly if the camera cant be opened
		if (mCameraHolder == null)
			finish();

		// SETUP
		// --------------------------------------------------------------------
		mScanner = new ImageScanner();
		// A density of 1 makes ZBar scan every pixel row and column rather than skipping lines.
		mScanner.setConfig(0, Config.X_DENSITY, 1);
		mScanner.setConfig(0, Config.Y_DENSITY, 1);

		int[] symbols = getIntent().getIntArrayExtra(ZBarConstants.SCAN_MODES);

		// Release builds ignore the requested modes and restrict scanning to QR codes.
		if (!TelriNorApp.isDebug())
			symbols = new int[] { Symbol.QRCODE };

		// Symbol type 0 addresses every symbology, so all are disabled first and only the listed
		// ones turned back on; with no list in a debug build the scanner keeps its defaults.
		if (symbols != null) {
			mScanner.setConfig(0, Config.ENABLE, 0);
			for (int symbol : symbols)
				mScanner.setConfig(symbol, Config.ENABLE, 1);
		}

		// Setup the camera
		// --------------------------------------------------------------------
		mPreview = new CameraPreview(this, this, autoFocusCB, mCameraHolder);
		FrameLayout preview = (FrameLayout) findViewById(R.id.cameraPreview);
		preview.addView(mPreview);

		initBottombutton();
		initTopbuttons();
		// ------------
		if (mCameraBtn != null) {
			// The header's camera button stands for this screen, so it is shown active and
			// disabled here.
			mCameraBtn.setEnabled(false);
			mCameraBtn
					.setBackgroundResource(R.drawable.background_topbar_activebtn);
		}

	}// --------------------------------------------------------------------

	public void onPause() {
		super.onPause();
		releaseCamera();
	}// --------------------------------------------------------------------

	/**
	 * Walks camera ids in order and opens the first back-facing one, recording its id, info and
	 * the current display rotation. Returns null when there is no back camera or when any call
	 * throws, for example when Camera.open fails; the exception is dropped.
	 */
	public CameraHolder getCameraHolderInstance() {
		try {
			for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
				CameraInfo camInfo = new CameraInfo();
				Camera.getCameraInfo(i, camInfo);
				if (camInfo.facing == CameraInfo.CAMERA_FACING_BACK) {
					CameraHolder c = new CameraHolder();
					c.camera = Camera.open(i);
					c.cameraId = i;
					c.cameraInfo = camInfo;
					c.displayRotation = getWindowManager().getDefaultDisplay()
							.getRotation();
					return c;
				}
			}
		} catch (Exception e) {
		}
		return null;
	}// --------------------------------------------------------------------

	@Override
	public void onResume() {
		super.onResume();

		// Opens a fresh holder on every resume; if opening fails, the previous holder and the
		// previewing flag are left as they were.
		CameraHolder t = getCameraHolderInstance();
		if (t != null) {
			mCameraHolder = t;
			mPreview.setCameraHolder(mCameraHolder);
			previewing = true;
		}
	}// --------------------------------------------------------------------

	private void releaseCamera() {
		// Clearing the flag stops doAutoFocus from re-arming focus. The camera is released as after
		// a scan, so that onResume can open it again.
		previewing = false;
		if (mCameraHolder != null && mCameraHolder.camera != null) {
			mPreview.setCameraHolder(null);
			mCameraHolder.camera.release();
			mCameraHolder.camera = null;
		}
	}// --------------------------------------------------------------------

	/**
	 * Posted by autoFocusCB; the flag check ends the loop once releaseCamera or an accepted scan
	 * clears previewing.
	 */
	private Runnable doAutoFocus = new Runnable() {
		public void run() {
			if (previewing)
				mCameraHolder.camera.autoFocus(autoFocusCB);
		}
	};// --------------------------------------------------------------------

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Parameters parameters;
		try {
			// getParameters throws once the camera has been released, so a late frame sends the
			// user back instead of crashing.
			parameters = camera.getParameters();
		} catch (Exception ex) {
			onBackPressed();
			return;
		}
		Camera.Size size = parameters.getPreviewSize();

		// Y800 is 8-bit grayscale, so ZBar reads the first width*height bytes of the frame as one
		// brightness value per pixel.
		Image barcode = new Image(size.width, size.height, "Y800");
		barcode.setData(data);

		// Returns the number of symbols decoded; 0 means nothing was found in this frame.
		int result = mScanner.scanImage(barcode);

		if (result != 0) {
			SymbolSet syms = mScanner.getResults();
			for (Symbol sym : syms) {

				// Labeled block: any failed check breaks out to the toast below, while an accepted
				// code returns from the method inside it.
				EndLoop: {

					String symData = sym.getData();

					URL url = null;
					try {
						url = new URL(symData);
					} catch (Exception e) {
						url = null;
					}

					// The checks compare lower-cased text, so HTTPS and a mixed-case host pass
					// like their lower-case forms. A host must equal one of two exact names or end
					// with the dotted subdomain suffix.
					if (TextUtils.isEmpty(symData) || url == null) {
						break EndLoop;
					} else if (!url.getProtocol().toLowerCase(Locale.US)
							.equals("http")
							&& !url.getProtocol()
									.toLowerCase(Locale.US).equals("https")) {
						break EndLoop;

					} else if (!url.getHost().toLowerCase(Locale.US)
							.equals("fnw.bz")
							&& !url.getHost().toLowerCase(Locale.US)
									.endsWith(".telrinor.com")
							&& !url.getHost().toLowerCase(Locale.US)
									.equals("telrinor.com")) {
						break EndLoop;
					}

					// Clearing the preview callback stops further frames from reaching this method
					// and starting a second request, and the flag halts autofocus.
					previewing = false;

					if (mCameraHolder.camera != null) {
						mCameraHolder.camera.setPreviewCallback(null);
						mCameraHolder.camera.stopPreview();
						mCameraHolder.camera.release();
						mCameraHolder.camera = null;
						mPreview.setCameraHolder(null);
					}

					if (toastMessage != null)
						toastMessage.cancel();

					getServerFlashMessage(symData);
					return;
				} // endLoop

				// Not a Flash and Win code: tell the user and keep scanning
				if (toastMessage != null)
					toastMessage.cancel();

				// Shown once per rejected symbol, each canceling the one before, so a frame with
				// several bad codes leaves only the last toast visible.
				toastMessage = Toast.makeText(CameraActivity.this,
						getString(R.string.not_a_fnw_code),
						Toast.LENGTH_SHORT);

				toastMessage.setGravity(Gravity.CENTER, 0, 0);
				toastMessage.show();
			}
		}
	}// --------------------------------------------------------------------

	private void getServerFlashMessage(final String symData) {

		loaderDialog = ProgressDialog.show(this, "",
				getString(R.string.loading));

		// A user cancel dismisses the loader and, through the listener below, leaves for the main
		// view.
		loaderDialog.setCancelable(true);

		loaderDialog.setOnDismissListener(new ProgressDialog.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				startActivity(new Intent(mContext, TelriNorApp.mainview));
				finish();
			}
		});

		// Request body: the basic API payload plus action FLASH, the raw scanned text, and a
		// geoloc object that stays empty when no location is known.
		JSONObject payload = API.getBasicPayload();

		JSONObject geoloc = new JSONObject();

		try {
			payload.put("action", "FLASH");
			payload.put("qrcontent", symData);

			// GEOLOC ---------------------------------------------------------
			Location loc = LocationService.getLocation();
			if (loc != null) {
				geoloc.put("long", loc.getLongitude());
				geoloc.put("lat", loc.getLatitude());
				geoloc.put("acc", loc.getAccuracy());
				geoloc.put("ts", loc.getTime());
				geoloc.put("prov", loc.getProvider());
			}
			payload.put("geoloc", geoloc);
		} catch (JSONException e) {
			Log.d(TAG, "Issue while completing message", e);
			e.printStackTrace();
		}

		AsyncHttpQuery q = new AsyncHttpQuery(payload, new HttpCallback() {
			@Override
			public void finishBackground(CallResponse c) {
			}

			@Override
			public void onResponse(CallResponse c) {
				JSONObject parsedresp = null;
				try {
					parsedresp = new JSONObject(c.value);
				} catch (Exception e) {
					Log.d(TAG, "Invalid reponse");
				}

				// Transport errors and unparseable bodies both end on the main view with a generic
				// error toast; debug builds append the exception class and message, or a
				// server-failure hint.
				if (c.error != null || parsedresp == null) {
					Intent dataIntent = new Intent(mContext,
							TelriNorApp.mainview);

					Toast t = (c.error != null) ? Toast.makeText(
							mContext,
							getString(R.string.flash_server_error)
									+ ((TelriNorApp.isDebug()) ? "\n"
											+ c.error.getClass()
													.getCanonicalName() + ": "
											+ c.error.getMessage() : ""),
							Toast.LENGTH_LONG) : Toast.makeText(mContext,
							getString(R.string.flash_server_error)
									+ ((TelriNorApp.isDebug()) ? "\nProbably a 500"
											: ""), Toast.LENGTH_LONG);

					t.setGravity(Gravity.CENTER, 0, 0);

					// Centers the toast text; the casts assume the default toast layout, and any
					// other shape is skipped silently.
					try {
						((TextView) ((LinearLayout) t.getView()).getChildAt(0))
								.setGravity(Gravity.CENTER_HORIZONTAL);
					} catch (Exception ee) {
					}

					t.show();

					Log.d(TAG, "Error while reaching server.", c.error);

					startActivity(dataIntent);
					finish();
					loaderDialog.setOnDismissListener(null);
					loaderDialog.dismiss();

					return;
				}

				JSONObject serverResponse = null;
				JSONObject prize = null;
				JSONObject fid = null;

				try {
					serverResponse = new JSONObject(c.value);
					prize = serverResponse.optJSONObject("prize");
					fid = serverResponse.optJSONObject("fid");
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Any status other than ok, including a missing one read as the empty string,
				// counts as a refusal.
				boolean foundErrorNotGoodAction = !"ok".equals(serverResponse
						.optString("status", ""));

				if (foundErrorNotGoodAction) {
					Toast t = Toast.makeText(mContext,
							getString(R.string.flash_server_error),
							Toast.LENGTH_LONG);

					t.setGravity(Gravity.CENTER, 0, 0);

					try {
						((TextView) ((LinearLayout) t.getView()).getChildAt(0))
								.setGravity(Gravity.CENTER_HORIZONTAL);
					} catch (Exception ee) {
					}

					// Known errtype codes replace the text with a specific message; an unknown or
					// absent errtype keeps the generic server error.
					if ("NOT_COOL".equals(serverResponse.optString("errtype")))
						t.setText(R.string.scratch_not_cool);

					if ("BAD_LOC".equals(serverResponse.optString("errtype")))
						t.setText(R.string.scratch_bad_loc);

					if ("BAD_QR_ARG".equals(serverResponse.optString("errtype")))
						t.setText(R.string.not_a_valid_fnw_code);

					if ("BAD_QR_URL".equals(serverResponse.optString("errtype")))
						t.setText(R.string.not_a_fnw_code);

					t.show();

					startActivity(new Intent(mContext, TelriNorApp.mainview));
					finish();
					return;
				}

				// An answer without a prize reads as an empty one: no card is stored and mid is -1.
				if (prize == null)
					prize = new JSONObject();

				DBMain db = TelriNorApp.app.getDB();

				// Cards are stored only when the answer carries both cid and cname. In that case
				// the name record is registered, the prize is stored as a flash result, win stats
				// are bumped, any fidelity card is stored, and incRev is called.
				if (serverResponse.has("cid") && serverResponse.has("cname")) {
					db.registerCname(serverResponse.optInt("cid", -1),
							serverResponse.optString("cname"),
							serverResponse.optString("logo"),
							serverResponse.optString("bgscratch"));

					db.insertMessage(serverResponse.optInt("cid", -1),
							prize,
							DBMain.MessageType.FLASHRES,
							(prize != null) ? prize.optInt("ttl", -1)
									: serverResponse.optInt("ttl", -1),
							prize.optString("scratch", ""),
							prize.optString("bct", ""),
							prize.optString("bcp", ""));

					db.incrementFlashStats(prize.optBoolean("won", false));

					if (fid != null) {
						db.insertMessage(serverResponse.optInt("cid", -1),
								fid,
								DBMain.MessageType.FIDELITY,
								fid.optInt("ttl", -1),
								fid.optString("scratch", ""),
								fid.optString("bct", ""),
								fid.optString("bcp", ""));
					}

					db.incRev();
				}

				// Read from the prize even when nothing was stored, so mid is -1 whenever the
				// prize has no mid.
				final int mid = prize.optInt("mid", -1);
				final String customScratch = prize.optString("scratch", "");

				// With a custom scratch image, the card opens only after ImageManager reports the
				// bitmap loaded; otherwise it opens at once.
				if ("".equals(customScratch)) {
					startScratchpadWithMid(mid);
				} else {
					ImageManager.getInstance().getScratch(customScratch,
							new OnBitmapLoadListener() {

								@Override
								public void onBitmapLoaded(Bitmap bitmap) {
									startScratchpadWithMid(mid);

								}

								@Override
								public void onBitmapIsLoading() {
								}
							}, CameraActivity.this);
				}
			}
		});

		q.execute();

	}// --------------------------------------------------------------------

	/**
	 * The listener is removed before dismissal so closing the loader does not also launch the main
	 * view; dismissal errors are ignored.
	 */
	private void startScratchpadWithMid(int mid) {
		Intent dataIntent = new Intent(mContext, Scratchcard.class);
		dataIntent.putExtra("mid", mid);
		startActivity(dataIntent);
		finish();
		loaderDialog.setOnDismissListener(null);
		try {
			if(loaderDialog.isShowing())
				loaderDialog.dismiss();
		} catch (Exception e) {}
	}// --------------------------------------------------------------------

	// Mimic continuous auto-focusing
	Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			// Re-arms focus one second after each focus attempt, whether or not it succeeded,
			// giving a repeating cycle while previewing holds.
			autoFocusHandler.postDelayed(doAutoFocus, 1000);
		}
	};

	@Override
	public void onBackPressed() {
		// Returns to the last opened menu screen, or to the main view when none is recorded.
		startActivity(new Intent(mContext,
				(TelriNorApp.lastMenuOpened != null) ? TelriNorApp.lastMenuOpened
						: TelriNorApp.mainview));
		finish();
	}// --------------------------------------------------------------------

	/**
	 * Camera handle plus facts read when it was opened; camera is set to null on release, so a
	 * non-null camera marks a live holder.
	 */
	static class CameraHolder {
		public Camera camera;
		public CameraInfo cameraInfo;
		public int cameraId;
		/**
		 * One of the display's rotation constants, captured when the camera was opened.
		 */
		public int displayRotation;
	}// --------------------------------------------------------------------
}
