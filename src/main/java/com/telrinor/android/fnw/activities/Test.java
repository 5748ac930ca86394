/*
 * Shows device diagnostics and test tools: it starts the location service, shows an update link
 * and a table of device identifiers, logs the IP addresses, and draws sample barcodes for the
 * format picked in a spinner. A pre-draw listener records the hidden image's measured size in
 * ivW/ivH and sets sizeDefined. The format spinner renders only after that flag is set, through
 * initRealImage, which encodes at that size into mRealBP and reports timings in the middle text. A
 * second spinner writes an API base override to the general shared preferences, and scan results
 * returned to the activity are shown with the last location.
 */
package com.telrinor.android.fnw.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.telrinor.android.fnw.TelriNorApp;
import com.telrinor.android.fnw.R;
import com.telrinor.android.fnw.services.LocationService;
import com.telrinor.android.fnw.tools.ImageTools;
import com.telrinor.android.fnw.tools.Log;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;

public class Test extends BaseActivity {
	
	private static final String TAG = Test.class.getName();
	
	private TextView middletextview, mdlbtmtv;
	/**
	 * mRealBP starts as the placeholder built by initImages and is replaced by each barcode
	 * render; mFakeBP is only ever filled dark grey.
	 */
	private Bitmap mFakeBP = null, mRealBP = null, mOtherRealBitmap = null;
	private Activity activity;
	private ImageView hiddenImg, stdimg, stdimg2;
	/**
	 * Zero until the first pre-draw pass, then the latest measured size of the hidden image, used
	 * as the encoder's target width and height.
	 */
	protected int ivH, ivW;
	private TableLayout tbl;
	/**
	 * Set on every pre-draw pass; until the first pass, format selections are ignored and are not
	 * replayed later.
	 */
	private boolean sizeDefined = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With this flag the window receives touch events that land outside it as ACTION_OUTSIDE.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

		// Held so the anonymous listeners below can use the activity as a Context.
		activity = this;
		
		// Started here so that LocationService has a location to return when a scan result comes
		// back in onActivityResult.
		startService(new Intent(this, LocationService.class));
		
		setContentView(R.layout.activity_test);
		ab.show();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setSubtitle(R.string.pos);
		
		((Button) findViewById(R.id.maptest)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(activity, Map.class));		
			}
		});
		
		middletextview = (TextView) findViewById(R.id.middleTextview);
		
		
		mdlbtmtv = (TextView) findViewById(R.id.mdlbtmtv);
		// The link carries the current build as a query parameter.
		mdlbtmtv.setText(Html.fromHtml("<a href=\"https://demo.vendor.example/application.php?currentBuild=" + TelriNorApp.getBuild() + "\">Get an updated version</a>"));
		// Without the link movement method the anchor is drawn as text but taps on it do nothing.
		mdlbtmtv.setMovementMethod(LinkMovementMethod.getInstance());
		
		
		tbl = (TableLayout) findViewById(R.id.tablelayout);
		
		// Each pair becomes one table row with the name in the first cell and the value in the
		// second.
		final BasicNameValuePair toprintarray[] = {
			new BasicNameValuePair("Device", TelriNorApp.getDeviceName()),
			new BasicNameValuePair("DeviceID", TelriNorApp.getAndroidId()),
			new BasicNameValuePair("Build", TelriNorApp.getBuild()),
			new BasicNameValuePair("Version", TelriNorApp.getVersion())
		};
		for(BasicNameValuePair param : toprintarray) {
			TableRow row = new TableRow(this);
			row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
			{      
			   TextView tv = new TextView(this);
			   tv.setText(param.getName());
			   tv.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
			   tv.setPadding(3, 3, 3, 3);
			   row.addView(tv);
			}
			{      
			   TextView tv = new TextView(this);
			   tv.setText(param.getValue());
			   tv.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
			   tv.setPadding(3, 3, 3, 3);
			   row.addView(tv);
			}
			tbl.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
		}
		
		// The addresses are written to the log only and are not shown on screen.
		for (String ipstr : TelriNorApp.getIPAddress(true)) {
			Log.d(TAG, "IPAddress: " + ipstr);
		}
			
		hiddenImg = (ImageView) findViewById(R.id.hiddenimage);
		// Builds the placeholder bitmaps before any barcode is rendered, so mRealBP is never null.
		initImages();
		
		// Keep the measured size of the hidden image; barcodes are drawn at that size
		ViewTreeObserver vto = hiddenImg.getViewTreeObserver();
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			
			@Override
	        public boolean onPreDraw() {
	            final int h = hiddenImg.getMeasuredHeight();
	            final int w = hiddenImg.getMeasuredWidth();
	            // The fields end up equal to the latest measured size whichever branch runs, so a
	            // resized view changes the size of later renders.
	            if(ivH == 0 || ivW == 0 || ivH != h || ivW != w) {
		            ivH = h;
		            ivW = w;
	            }
	            sizeDefined = true;
	            
	            // Returning true lets the current frame draw; false would cancel it.
	            return true;
	        }
	    });
		
		// Names come from the example map's keys and are sorted, so the spinner order does not
		// depend on HashMap iteration; string order puts CODE_128 before CODE_39 because '1' sorts
		// before '3'.
		final String[] bctypes = new String[examples.size()];
		int i = 0;
		for(BarcodeFormat format : examples.keySet()) {
			bctypes[i] = format.toString();
			i++;
		}

		final Spinner spinner = (Spinner) findViewById(R.id.spinner1);
		Arrays.sort(bctypes);
		final ArrayAdapter<String> formatAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, bctypes);
		formatAdapter.setDropDownViewResource(R.layout.spinner_simple);
		spinner.setAdapter(formatAdapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The item is an enum constant's name, so BarcodeFormat.valueOf maps it back to
				// the same format.
				final String cFormatValue = formatAdapter.getItem(position);
				if(sizeDefined) {
					initRealImage(BarcodeFormat.valueOf(cFormatValue));
					hiddenImg.setImageBitmap(mRealBP);
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		
		final Spinner confspinner = (Spinner) findViewById(R.id.spinner_conf);
		// Order matters: the index mapping below relies on 0 being the confserver entry, 1 demo
		// and 2 prod.
		final String[] confarray = new String[] { CONF_CONFSERV, CONF_FORCEDEMO, CONF_FORCEPROD };
		final ArrayAdapter<String> confAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, confarray);
		confAdapter.setDropDownViewResource(R.layout.spinner_simple);
		confspinner.setAdapter(confAdapter);
		// A stored value matching neither forced URL, including a missing key, selects index 0.
		String curval = TelriNorApp.getGeneralSharedPrefs().getString(SPKEY_CONFENFORCEDAPI, CONF_CONFSERV_URL);
		confspinner.setSelection(CONF_FORCEPROD_URL.equals(curval) ? 2 : (CONF_FORCEDEMO_URL.equals(curval) ? 1 : 0));
		confspinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				final String cValue = confAdapter.getItem(position);
				// Each forced choice stores its URL under the key, while the confserver choice
				// removes the key so readers get their default; commit writes synchronously.
				if(CONF_FORCEPROD.equals(cValue)) {
					final SharedPreferences.Editor edit = TelriNorApp.getGeneralSharedPrefs().edit();
					edit.putString(SPKEY_CONFENFORCEDAPI, CONF_FORCEPROD_URL);
					edit.commit();
				} else if(CONF_FORCEDEMO.equals(cValue)) {
					final SharedPreferences.Editor edit = TelriNorApp.getGeneralSharedPrefs().edit();
					edit.putString(SPKEY_CONFENFORCEDAPI, CONF_FORCEDEMO_URL);
					edit.commit();
				} else {
					final SharedPreferences.Editor edit = TelriNorApp.getGeneralSharedPrefs().edit();
					edit.remove(SPKEY_CONFENFORCEDAPI);
					edit.commit();
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
	}

			
	/**
	 * Sample payload per format; the keys also define the spinner entries, and a payload the
	 * writer rejects surfaces as the exception caught in initRealImage.
	 */
	HashMap<BarcodeFormat, String> examples = new HashMap<BarcodeFormat, String>()
	{{
		put(BarcodeFormat.CODABAR, "A4147036706419584A");
		put(BarcodeFormat.CODE_39, "A4147036706419584A");
		put(BarcodeFormat.CODE_128, "3250390100013350651");
		put(BarcodeFormat.EAN_13, "3401553606027");
		put(BarcodeFormat.EAN_8, "98385072");
		put(BarcodeFormat.ITF, "98385074");
		put(BarcodeFormat.UPC_A, "123456789999");
		put(BarcodeFormat.AZTEC, "Aztec 2D code");
		put(BarcodeFormat.QR_CODE, "QRCode 2D code");
		put(BarcodeFormat.DATA_MATRIX, "Datamatrix 2D code");
		put(BarcodeFormat.PDF_417, "PDF147 2D code");
	}};
	
	/**
	 * Renders the UPC_A sample.
	 */
	private void initRealImage() {
		initRealImage(null);
	}
	
	/**
	 * A null format falls back to UPC_A. The bitmap takes the last measured size of the hidden
	 * image, or the matrix's where that is larger.
	 */
	private void initRealImage(BarcodeFormat cFormat) {
		if(cFormat == null) {
			cFormat = BarcodeFormat.UPC_A;
		}
		// Read once, so a resize measured during encoding does not change this render.
		final int w = ivW;
		final int h = ivH;
		
		final MultiFormatWriter writer = new MultiFormatWriter();
		try {
			final HashMap<EncodeHintType, Integer> hints = new HashMap<EncodeHintType, Integer>();
			// Asks the writer for a margin of 2 around the code.
			hints.put(EncodeHintType.MARGIN, 2);

			// Encoding and the pixel copy are timed separately, and both durations go into the
			// message below.
			final long genstart = System.currentTimeMillis();
			final BitMatrix matrix = writer.encode(examples.get(cFormat), cFormat, w, h, hints);
			final long genend = System.currentTimeMillis();
			final long copystart = System.currentTimeMillis();
			final int mw = matrix.getWidth();
			final int mh = matrix.getHeight();
			// The bitmap is at least the requested size; with a 300x100 view and a 300x120 matrix
			// it is 300x120, and pixels the loop does not reach stay transparent.
			mRealBP = Bitmap.createBitmap(Math.max(w, mw), Math.max(h, mh), Bitmap.Config.ARGB_8888);
			for (int x = 0; x < mw; x++) {
				for (int y = 0; y < mh; y++) {
					// One setPixel call per module pixel, so copy time grows with mw*mh.
					mRealBP.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
				}
			}
			final long copyend = System.currentTimeMillis();
			// Locale.US keeps the digits in the same form on every device locale.
			final String timingmessage = String.format(Locale.US, "%s\n%d ms to copy matrix to bitmap\n%d ms to generate", cFormat.toString(), copyend - copystart, genend - genstart);
			Log.d(TAG, timingmessage);
			middletextview.setText(timingmessage);
			
			mOtherRealBitmap = ImageTools.getBitmap(matrix);
			
		} catch (Exception e) {
			e.printStackTrace();
			middletextview.setText(e.toString());
		}
		
	}

	private void initImages() {
		// Density turns the 25-unit text size into pixels: at density 2 the paint uses 50 px.
		final float scale = getResources().getDisplayMetrics().density;
		
		mRealBP = Bitmap.createBitmap(250, 200, Bitmap.Config.ARGB_8888);
		mFakeBP = Bitmap.createBitmap(250,  200, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(mFakeBP);
		canvas.drawColor(Color.DKGRAY);
		final Canvas tcanvas = new Canvas(mRealBP);
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.rgb(61, 61, 61));
		paint.setTextSize((int) (25 * scale));
		// White shadow with radius 1, offset one pixel down.
		paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);
		final Rect bounds = new Rect();
		final String txt = getString(R.string.app_name);
		paint.getTextBounds(txt, 0, txt.length(), bounds);
		// Centring is computed and drawn in bitmap pixels. For example, bounds of 150x30 give x=50
		// and y=85.
		final int x = (mRealBP.getWidth() - bounds.width()) / 2;
		final int y = (mRealBP.getHeight() - bounds.height()) / 2;
		tcanvas.drawColor(Color.LTGRAY);
		tcanvas.drawText(txt, x, y, paint);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code is not checked; any OK result reads the SCAN_RESULT extra, CANCELED
		// shows a toast, and other codes do nothing.
		if (resultCode == RESULT_OK) {
			Toast.makeText(this, "Scan Result = " + data.getStringExtra("SCAN_RESULT"), Toast.LENGTH_SHORT).show();
			middletextview.setText("Scan Result = " + data.getStringExtra("SCAN_RESULT") + "\n" + LocationService.getLocation().toString());
		} else if (resultCode == RESULT_CANCELED) {
			Toast.makeText(this, "Camera unavailable", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * The key holds the forced API base; the three labels are the spinner entries, and each forced
	 * label has the URL stored for it.
	 */
	public static final String SPKEY_CONFENFORCEDAPI = "confEnforcedAPI";
	public static final String CONF_CONFSERV = "From confserver";
	public static final String CONF_CONFSERV_URL = "";
	public static final String CONF_FORCEDEMO = "Force demo";
	public static final String CONF_FORCEDEMO_URL = "http://api.demo.vendor.example/android/?";
	public static final String CONF_FORCEPROD = "Force prod";
	public static final String CONF_FORCEPROD_URL = "https://api.vendor.example/android/?";

}
