/*
 * Shows one received message as a scratch card. The message is loaded by the "mid" extra. Unread
 * messages get a WScratchView over a rendered result image, and read ones open on the revealed
 * layout or on the redeemed delete view. onCreate picks the layout and State, wires the buttons
 * and starts a countdown to recvdate + ttl; a pre-draw listener renders the result bitmap and any
 * barcode once the ImageView has a size. Scratching marks the message read, using it marks it used
 * and starts a capped delete countdown, and deleting burns it. Both countdowns live in updateTimer
 * and updateDeleteTimer, which cancelTimer, onPause and onResume manage together.
 */
package com.telrinor.android.fnw.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Base64;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.telrinor.android.fnw.TelriNorApp;
import com.telrinor.android.fnw.R;
import com.telrinor.android.fnw.databases.BarcodeType;
import com.telrinor.android.fnw.databases.DBMain;
import com.telrinor.android.fnw.tools.EmptyAnimatorListener;
import com.telrinor.android.fnw.tools.ImageManager;
import com.telrinor.android.fnw.tools.ImageTools;
import com.telrinor.android.fnw.tools.Log;
import com.telrinor.android.fnw.tools.OnBitmapLoadListener;
import com.telrinor.android.fnw.tools.Time;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.winsontan520.WScratchView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

public class Scratchcard extends BaseActivity {

  /**
   * Base sizes in dp; onCreate multiplies them by the display density into strokeW and rectRad,
   * while initDefaultImages uses baseRectRad unscaled.
   */
  private final float baseStrokeW = 2f;
  private final float baseRectRad = 12f;

  private float strokeW = baseStrokeW;
  /**
   * Overwritten in onCreate with baseRectRad * scale, e.g. density 2 gives a 24 px corner radius.
   */
  private float rectRad = 4 * TelriNorApp.displayDensity;
  /**
   * Display density, set in onCreate; every size below that uses scale is read after that point.
   */
  private float scale = 0;
  /**
   * mFakeBP is the fixed 250x200 placeholder, mRealBP the result sized to hiddenImg, and
   * mBarcodeImg is built only for won cards whose barcode type is known.
   */
  private Bitmap mFakeBP = null;
  private Bitmap mRealBP = null;
  private Bitmap mBarcodeImg = null;
  private DBMain.MessageRepr mMessage = null;
  private TextView headingView = null;
  private TextView subtextView = null;
  private DBMain mDB = null;
  private boolean mbMessageRead = false;
  private int displayWidth = 0;
  private int displayHeight = 0;
  private View whereToUse = null;
  private boolean won = false;
  private Button btn_delete = null;
  /**
   * Seconds left on whichever countdown last ticked; -1 until the first tick, and also read by the
   * redeem dialog.
   */
  private int remaining = -1;
  protected ProgressDialog pdialog;
  private WScratchView sv = null;
  private LinearLayout deleteBlock = null;
  private CountDownTimer updateTimer = null;
  /**
   * Expiry in epoch seconds (recvdate + ttl); the timers multiply it by 1000 to compare with
   * System.currentTimeMillis.
   */
  private long countDownEnd = 0;
  private TextView mCountdown = null;
  private CountDownTimer updateDeleteTimer = null;
  /**
   * End of the post-redeem delete window in epoch seconds, set before initDeleteTimer runs.
   */
  private long countDownDeleteEnd = 0;
  private TextView mDeleteCountdown = null;
  private ImageView hiddenImg;
  /**
   * Last measured size of hiddenImg; zero until the first pre-draw, and any change makes the
   * pre-draw listener render mRealBP again.
   */
  private int ivW = 0;
  private int ivH = 0;
  private Button btn_keep = null;
  private Button btn_use = null;
  private Button btn_share = null;
  private LinearLayout ll1 = null;
  private LinearLayout ll2 = null;
  private LinearLayout ll3 = null;
  private State state = State.NONE;
  private UiLifecycleHelper uiHelper;
  protected ProgressDialog loadingDlg;

  /**
   * Button handlers treat REDEEMED and BURNED alike and ignore or divert clicks in those states;
   * UNREAD lasts until the reveal animation ends.
   */
  private static enum State {
    NONE(0),
    UNREAD(1),
    REVEALED(2),
    REDEEMED(3),
    BURNED(4);
    private State(int p) {
        this.v = p;
    }
    private int v = -1;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The helper is fed every lifecycle callback below so the share dialog result can reach
    // onActivityResult.
    uiHelper = new UiLifecycleHelper(this, null);
    uiHelper.onCreate(savedInstanceState);
    // FLAG_SECURE keeps the window content out of screenshots and non-secure displays.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
        WindowManager.LayoutParams.FLAG_SECURE);
    Display display = getWindowManager().getDefaultDisplay();
    scale = getResources().getDisplayMetrics().density;
    strokeW = baseStrokeW * scale;
    rectRad = baseRectRad * scale;
    // Raw pixel size of the display, used as off-screen distances for the slide-in and slide-out
    // animations.
    displayWidth = display.getWidth();
    displayHeight = display.getHeight();

    Bundle extra = getIntent().getExtras();
    mDB = new DBMain(this);
    try {
      // A missing extras bundle throws and is caught here; a missing "mid" key reads as 0. Either
      // way a null message ends the activity just below.
      mMessage = mDB.getMessage(extra.getInt("mid"));
    } catch (Exception e) {
      Log.d(TAG, "No message", e);
    }
    if (mMessage == null) {
      Log.d(TAG, "Message is null");
      finish();
      return;
    }

    // A non-zero read flag means the card was scratched before, and a non-null prize means it is a
    // winning card.
    mbMessageRead = mMessage.read != 0;
    won = mMessage.prize != null;

    if (!mbMessageRead) {
      setContentView(R.layout.activity_scratch);
      state = State.UNREAD;
    } else {
      setContentView(R.layout.activity_scratch_wo_scratch);
      state = State.REVEALED;
    }

    countDownEnd = mMessage.recvdate + mMessage.ttl;

    // Allows two seconds of slack: with an end of 1000, now 1002 passes this check and now 1003
    // finishes.
    if (countDownEnd + 2 < TelriNorApp.getEpoch()) {
      Log.d(TAG, String.format("Message ttl is %s (now is %s)", countDownEnd, TelriNorApp.getEpoch()));
      finish();
    }

    headingView = (TextView) findViewById(R.id.heading);
    subtextView = (TextView) findViewById(R.id.subtext);
    whereToUse = findViewById(R.id.proxpos);
    btn_delete = (Button) findViewById(R.id.btn_delete);
    hiddenImg = (ImageView) findViewById(R.id.hiddenimage);
    mCountdown = (TextView) findViewById(R.id.countdown);
    deleteBlock = (LinearLayout) findViewById(R.id.delete_block);
    mDeleteCountdown = (TextView) findViewById(R.id.delete_countdown);
    ll1 = (LinearLayout) findViewById(R.id.ll1);
    ll2 = (LinearLayout) findViewById(R.id.ll2);
    ll3 = (LinearLayout) findViewById(R.id.ll3);

    // A non-null holder selects the scratch path; otherwise the else branch rebuilds the revealed
    // or redeemed view from the message fields.
    FrameLayout svholder = (FrameLayout) findViewById(R.id.scratch_view_holder);
    if (svholder != null) {
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
          RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
      params.addRule(RelativeLayout.BELOW, R.id.heading);
      params.addRule(RelativeLayout.LEFT_OF, R.id.hiddenimage);
      params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

      // Scratch area is 250x200 dp, e.g. 375x300 px at density 1.5.
      params.width = (int) (250 * TelriNorApp.displayDensity);
      params.height = (int) (200 * TelriNorApp.displayDensity);

      sv = new WScratchView(Scratchcard.this);
      sv.setRevealSize((int) (50 * TelriNorApp.displayDensity));
      sv.setLayoutParams(params);
      svholder.addView(sv);

      sv.radius = rectRad;
      sv.setViewToCover(findViewById(R.id.hiddenimage));

      // A non-empty customscratch loads a custom overlay image; the progress dialog opened while
      // it loads is dismissed when the bitmap arrives.
      if (!"".equals(mMessage.customscratch)) {
        ImageManager.getInstance().getScratch(mMessage.customscratch, new OnBitmapLoadListener() {

          @Override
          public void onBitmapLoaded(Bitmap bitmap) {
            if (loadingDlg != null && loadingDlg.isShowing())
              loadingDlg.dismiss();
            sv.setCustomScratch(bitmap);
            sv.invalidate();
          }

          @Override
          public void onBitmapIsLoading() {
            loadingDlg = new ProgressDialog(Scratchcard.this);
            loadingDlg.setTitle(R.string.loading);
            loadingDlg.show();
          }
        }, this);
      }

      sv.setScratchEventListenner(new WScratchView.ScratchEventListener() {

        @Override
        public void onScratchStart() {
          // Until scratching starts hiddenImg shows only the placeholder, so the result is swapped
          // in at the first touch, on the UI thread.
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              hiddenImg.setImageBitmap(mRealBP);
            }
          });
        }

        @Override
        public void onFirstRelease() {
          // Persists the read flag on the first release and refreshes the inbox list if its
          // adapter exists.
          mDB.markMessageRead(mMessage.id, mMessage.v);
          if (Inbox.mMessageAdapter != null)
            Inbox.mMessageAdapter.updateCursor(true);

          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              AnimatorSet set = new AnimatorSet();
              final View v1 = findViewById(R.id.ll1);
              // Won cards slide in ll2 with the action buttons, lost cards ll2lost, and lost cards
              // also hide the where-to-use link.
              final View v2 =
                  findViewById(won ? R.id.ll2 : R.id.ll2lost);
              if (!won)
                findViewById(R.id.proxpos).setVisibility(View.GONE);
              final View v3 = findViewById(R.id.ll3);

              ObjectAnimator subheadingFadeOut =
                  ObjectAnimator.ofFloat(subtextView, "alpha", 1f, 0f);
              subheadingFadeOut.addListener(new EmptyAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator arg0) {
                  // The subtext changes while it is fully transparent, so the new wording only
                  // appears during the fade back in.
                  subtextView.setText(won ? R.string.scratch_subtext_win
                      : R.string.scratch_subtext_lost);
                }
              });

              ObjectAnimator headingFadeOut =
                  ObjectAnimator.ofFloat(headingView, "alpha", 1f, 0f);

              AnimatorSet subtextAnim = new AnimatorSet();
              subtextAnim.playSequentially(subheadingFadeOut,
                  ObjectAnimator.ofFloat(subtextView, "alpha", 0f, 1f));

              headingFadeOut.addListener(new EmptyAnimatorListener() {
                @Override
                public void onAnimationEnd(final Animator arg0) {
                  headingView.setText(won ? R.string.won_top : R.string.lost_top);
                  // State becomes REVEALED only when the heading fade-out ends; until then the
                  // buttons still see UNREAD.
                  state = State.REVEALED;
                }
              });

              AnimatorSet headingAnim = new AnimatorSet();

              // Passing set as the third step makes the rows slide in only after the heading has
              // faded out and back in.
              headingAnim.playSequentially(headingFadeOut,
                  ObjectAnimator.ofFloat(headingView, "alpha", 0f, 1f), set);

              AnimatorSet topSet = new AnimatorSet();
              headingAnim.setDuration(250);
              subtextAnim.setDuration(150);
              topSet.playTogether(headingAnim, subtextAnim);

              // ll1 enters from beyond the right edge, the second row from the left and ll3 from
              // the bottom, each fading from 0 to 1.
              set.playTogether(
                  ObjectAnimator.ofFloat(v1, "translationX", v1.getWidth() + displayWidth,
                      0),
                  ObjectAnimator.ofFloat(v1, "alpha", 0f, 1f),
                  ObjectAnimator.ofFloat(v2, "translationX", -displayWidth, 0),
                  ObjectAnimator.ofFloat(v2, "alpha", 0f, 1f),
                  ObjectAnimator.ofFloat(v3, "translationY", displayHeight, 0),
                  ObjectAnimator.ofFloat(v3, "alpha", 0f, 1f));
              set.addListener(new EmptyAnimatorListener() {
                @Override
                public void onAnimationStart(Animator arg0) {
                  // The rows are made visible only as they start moving, so they never show at
                  // their final place before the slide.
                  v1.setVisibility(View.VISIBLE);
                  v2.setVisibility(View.VISIBLE);
                  v3.setVisibility(View.VISIBLE);
                }
              });
              set.setDuration(500);
              topSet.start();
            }
          });
        }
      });
    } else {
      // Read card: redeemed == 0 shows the action rows, used == 0 resumes the redeemed delete
      // countdown, and otherwise the thank-you view gets a window ending 60 s after used.
      headingView.setText(" ");
      if (mMessage.redeemed == 0) {
        subtextView.setText((won ? R.string.scratch_subtext_win : R.string.scratch_subtext_lost));
        if (!won)
          findViewById(R.id.proxpos).setVisibility(View.GONE);
        findViewById(R.id.ll1).setVisibility(View.VISIBLE);
        findViewById(won ? R.id.ll2 : R.id.ll2lost).setVisibility(View.VISIBLE);
        findViewById(R.id.ll3).setVisibility(View.VISIBLE);
      } else if (mMessage.used == 0) {
        findViewById(R.id.subtext).setVisibility(View.GONE);
        deleteBlock.setVisibility(View.VISIBLE);
        state = State.REDEEMED;
        // Delete window is 30 minutes after redeemed but never past expiry, e.g. redeemed 1000 and
        // end 5000 give 2800.
        countDownDeleteEnd = Math.min(countDownEnd, mMessage.redeemed + 30 * 60);
        initDeleteTimer();
      } else {
        findViewById(R.id.subtext).setVisibility(View.GONE);
        deleteBlock.setVisibility(View.VISIBLE);
        findViewById(R.id.delete_speech).setVisibility(View.GONE);
        btn_delete.setBackgroundResource(R.drawable.button_green);
        btn_delete.setText(R.string.thank_you);
        state = State.REDEEMED;
        cancelTimer();
        // Duration is used + 60 - now seconds, e.g. used 1000 at now 1020 gives 40 000 ms; a zero
        // or negative duration makes CountDownTimer call onFinish at start.
        updateDeleteTimer = new CountDownTimer((mMessage.used + 60 - TelriNorApp.getEpoch()) * 1000, 1000) {
          @Override
          public void onTick(long millisUntilFinished) {
            // Integer division truncates, so a tick with 999 ms left gives 0 and leaves the screen
            // before onFinish.
            remaining = (int) (millisUntilFinished / 1000);
            if (remaining < 1) {
              Log.d(TAG, "Launching " + TelriNorApp.mainview.getName() + " at "
                  + getCurrentClassAndLine()
                  + String.format(" due to TO tick millisUntilFinished: %d, remaining: %d ",
                      millisUntilFinished, remaining));
              cancelTimer();
              startActivity(new Intent(mContext, TelriNorApp.mainview));
              finish();
            }
            mDeleteCountdown.setText(((String) getText(R.string.countdown_redeem_template))
                .replace("{countdown}", Time.formatDeltaInSLarge(remaining, false, getResources())));
          }

          @Override
          public void onFinish() {
            Log.d(TAG, String.format("Message ttl is %s (now is %s) in delete timer", countDownEnd,
                TelriNorApp.getEpoch()));
            mDeleteCountdown.setText("N'est plus valide!");
            startActivity(new Intent(mContext, TelriNorApp.mainview));
            finish();
          }
        }.start();
      }
    }
    // Opens the point-of-sale list for this client; the activity stays on the back stack, but
    // cancelTimer drops both timers.
    whereToUse.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        Log.d(TAG, "Launching " + POSOfClientList.class.getName() + " at "
            + getCurrentClassAndLine());
        cancelTimer();
        startActivity(new Intent(Scratchcard.this, POSOfClientList.class).putExtra("cid",
            mMessage.cid).putExtra("cname", mMessage.cname));
      }
    });
    // The same listener serves the keep and share buttons once the card is redeemed or burned.
    btn_delete.setOnClickListener(deleteOnClickListener);

    findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });

    initDefaultImages();

    btn_use = (Button) findViewById(R.id.use);
    btn_use.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Redeeming twice is blocked once the state is REDEEMED or BURNED.
        if (state == State.BURNED || state == State.REDEEMED)
          return;
        // The dialog shows at most 30 minutes, e.g. 7200 s remaining is shown as 1800 s, matching
        // the delete window onUse opens.
        new AlertDialog.Builder(Scratchcard.this)
            .setTitle(R.string.redeem_title)
            .setMessage(
                String.format(getString(R.string.redeem_speech),
                    Time.formatDateWithWords(Math.min(remaining, 30 * 60))))
            .setPositiveButton(R.string.use_now, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                onUse();
              }

            }).setNegativeButton(R.string.back_btn, null).create().show();
      }
    });

    btn_keep = (Button) findViewById(R.id.keep);
    btn_keep.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // After redeem, keep acts as delete, which burns the message and returns to the main view.
        if (state == State.BURNED || state == State.REDEEMED) {
          deleteOnClickListener.onClick(null);
          return;
        }
        Log.d(TAG, "Launching " + TelriNorApp.mainview.getName() + " at "
            + getCurrentClassAndLine());
        cancelTimer();
        startActivity(new Intent(mContext, TelriNorApp.mainview));
        finish();
      }
    });

    btn_share = (Button) findViewById(R.id.share);

    btn_share.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (state == State.BURNED || state == State.REDEEMED) {
          deleteOnClickListener.onClick(null);
          return;
        }
        // Ten bytes: two leading bytes, then id and v as little-endian ints; URL-safe Base64
        // without padding turns them into 14 characters.
        ByteBuffer bb = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN).put((byte) 1)
          .put((byte) 'a');
        bb.putInt(mMessage.id);
        bb.putInt(mMessage.v);
        String link = "http://scratch-share.example/t/?t="
            + Base64.encodeToString(bb.array(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);

        FacebookDialog shareDialog =
            new FacebookDialog.ShareDialogBuilder(Scratchcard.this).setName("Prize Card")
                .setCaption("Prize Card, 1er réseau de QR code gagnants.").setDescription(getString(R.string.fbshare_desc, mMessage.prize, mMessage.cname))
                .setLink(link).setPicture("http://scratch-share.example/img/logo-150.png").build();

        // Tracking the pending call lets uiHelper match the dialog result in onActivityResult.
        uiHelper.trackPendingDialogCall(shareDialog.present());
      }
    });
    // Tighter margins for 480 px high screens at density 1.
    if (TelriNorApp.displayHeight == 480 && TelriNorApp.displayDensity == 1f) {
      ViewGroup.MarginLayoutParams mllp = (ViewGroup.MarginLayoutParams) ll3.getLayoutParams();
      mllp.setMargins(0, 3, 0, 0);
      ll3.setLayoutParams(mllp);
      mllp = (ViewGroup.MarginLayoutParams) ll2.getLayoutParams();
      mllp.setMargins(0, 0, 0, 0);
      ll2.setLayoutParams(mllp);
      mllp = (ViewGroup.MarginLayoutParams) ll1.getLayoutParams();
      mllp.setMargins(0, 0, 0, 0);
      ll1.setLayoutParams(mllp);
      mllp = (ViewGroup.MarginLayoutParams) subtextView.getLayoutParams();
      mllp.setMargins(0, 1, 0, 1);
      subtextView.setLayoutParams(mllp);
      mllp = (ViewGroup.MarginLayoutParams) btn_share.getLayoutParams();
      mllp.setMargins(0, 10, 0, 0);
      btn_share.setLayoutParams(mllp);
      mllp = (ViewGroup.MarginLayoutParams) mCountdown.getLayoutParams();
      mllp.setMargins(0, 1, 0, 1);
      mCountdown.setLayoutParams(mllp);
    }

    Log.d(TAG, "LL2 Child Count: " + Integer.toString(ll2.getChildCount()));

    // With exactly three children in ll2, the share button gets a 21 dp logo and a fixed 110 dp
    // width.
    if (ll2.getChildCount() == 3) {
      Bitmap bitmap =
          ((BitmapDrawable) getResources().getDrawable(R.drawable.com_facebook_logo)).getBitmap();
      Drawable d =
          new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap,
              (int) (21 * scale), (int) (21 * scale), true));
      btn_share.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
      ViewGroup.LayoutParams lp = btn_share.getLayoutParams();
      lp.width = (int) (110 * scale);
      lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
      btn_share.setLayoutParams(lp);
      btn_share.setBackgroundResource(R.drawable.button);

    }
    // Sharing is offered only for FLASHRES messages.
    if (mMessage.type != DBMain.MessageType.FLASHRES.getValue())
      btn_share.setVisibility(View.GONE);

    if (countDownEnd > TelriNorApp.getEpoch()) {
      // Milliseconds until expiry; only reached when the expiry is still in the future.
      long delta = (countDownEnd * 1000) - System.currentTimeMillis();
      updateTimer = new CountDownTimer(delta, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
          // Reads the clock, not millisUntilFinished, so the text stays right after onResume
          // restarts the timer at its full length.
          remaining = (int) (countDownEnd - TelriNorApp.getEpoch());
          if (remaining < 1) {
            Log.d(TAG, "Launching " + TelriNorApp.mainview.getName() + " at "
                + getCurrentClassAndLine()
                + String.format(" due to TO tick millisUntilFinished: %d, remaining: %d ",
                    millisUntilFinished, remaining));
            cancelTimer();
            startActivity(new Intent(mContext, TelriNorApp.mainview));
            finish();
          }
          mCountdown.setText(((String) getText(won ? R.string.countdown_win_template
              : R.string.countdown_lost_template)).replace("{countdown}",
              Time.formatDeltaInSLarge(remaining, false, getResources())));
        }

        @Override
        public void onFinish() {
          mCountdown.setText("N'est plus valide!");
          startActivity(new Intent(mContext, TelriNorApp.mainview));
          finish();
        }
      }.start();
    } else {
      Log.d(TAG, String.format("Message ttl is %s (now is %s)", countDownEnd, TelriNorApp.getEpoch()));
      finish();
    }

    // hiddenImg has no size before layout, so the result bitmap is rendered on pre-draw and again
    // whenever the measured size changes.
    ViewTreeObserver vto = hiddenImg.getViewTreeObserver();
    vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
      @Override
      public boolean onPreDraw() {
        int H = hiddenImg.getMeasuredHeight();
        int W = hiddenImg.getMeasuredWidth();
        if (ivH == 0 || ivW == 0 || ivH != H || ivW != W) {
          ivH = H;
          ivW = W;
          initRealImage();
          // Unread cards keep the placeholder until scratching starts; read cards show the barcode
          // if redeemed and one exists, otherwise the result image.
          if (mbMessageRead) {
            if (state == State.REDEEMED || state == State.BURNED) {
              if (mBarcodeImg != null)
                hiddenImg.setImageBitmap(mBarcodeImg);
              else
                hiddenImg.setImageBitmap(mRealBP);
            } else {
              hiddenImg.setImageBitmap(mRealBP);
            }
          }
        }
        // Returning true lets the current draw pass go ahead.
        return true;
      }
    });

    // Smaller delete countdown text and margins on 320 px wide screens at density 1.
    if (scale == 1f && displayWidth == 320) {
      mDeleteCountdown.setTextSize(18f);
      ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) mDeleteCountdown.getLayoutParams();
      p.setMargins(0, 10, 0, 0);
      mDeleteCountdown.setLayoutParams(p);
      p = (ViewGroup.MarginLayoutParams) btn_delete.getLayoutParams();
      p.setMargins(0, 10, 0, 0);
      btn_delete.setLayoutParams(p);
    }

  }

  /**
   * Counts down to countDownDeleteEnd, which callers set first, and reads the clock each tick like
   * the main timer.
   */
  private void initDeleteTimer() {
    long delta = (countDownDeleteEnd * 1000) - System.currentTimeMillis();
    updateDeleteTimer = new CountDownTimer(delta, 1000) {
      @Override
      public void onTick(long millisUntilFinished) {
        remaining = (int) (countDownDeleteEnd - TelriNorApp.getEpoch());
        if (remaining < 1) {
          Log.d(TAG, "Launching "
              + TelriNorApp.mainview.getName()
              + " at "
              + getCurrentClassAndLine()
              + String.format(" due to TO tick millisUntilFinished: %d, remaining: %d ",
                  millisUntilFinished, remaining));
          cancelTimer();
          startActivity(new Intent(mContext, TelriNorApp.mainview));
          finish();
        }
        mDeleteCountdown.setText(((String) getText(R.string.countdown_redeem_template)).replace(
            "{countdown}", Time.formatDeltaInSLarge(remaining, false, getResources())));
      }

      @Override
      public void onFinish() {
        Log.d(TAG, String.format("Message ttl is %s (now is %s) in delete timer", countDownEnd,
            TelriNorApp.getEpoch()));
        mDeleteCountdown.setText("N'est plus valide!");
        startActivity(new Intent(mContext, TelriNorApp.mainview));
        finish();
      }
    }.start();
  }

  /**
   * Persists the used flag, pushes it to the server and stops the main countdown before opening
   * the delete window.
   */
  private void onUse() {
    mDB.markMessageUsed(mMessage.id, mMessage.v);
    TelriNorApp.app.pushUpdates2API();
    cancelTimer();
    remaining = Math.min(remaining, 30 * 60);
    if (sv != null)
      sv.reveal();
    // Window is 30 minutes from now, capped by expiry: now 1000 with end 2000 gives 2000, with end
    // 5000 gives 2800.
    countDownDeleteEnd = Math.min(countDownEnd, TelriNorApp.getEpoch() + 30 * 60);
    initDeleteTimer();
    final View block = findViewById(R.id.bellow_image_block);
    AnimatorSet set = new AnimatorSet();
    ObjectAnimator btnFadeIn = ObjectAnimator.ofFloat(deleteBlock, "alpha", 0f, 1f);
    set.playSequentially(
        ObjectAnimator.ofFloat(block, "translationY",  0, displayHeight - block.getTop() + subtextView.getHeight()),
        btnFadeIn);
    btnFadeIn.addListener(new EmptyAnimatorListener() {
      @Override
      public void onAnimationStart(Animator arg0) {
        deleteBlock.setVisibility(View.VISIBLE);
      }

      @Override
      public void onAnimationEnd(Animator arg0) {
        block.setVisibility(View.GONE);
        block.invalidate();
        subtextView.setVisibility(View.GONE);
        btn_use.setVisibility(View.GONE);
        btn_share.setVisibility(View.GONE);
        btn_keep.setVisibility(View.GONE);
        whereToUse.setVisibility(View.GONE);
      }
    });
    set.setDuration(250).start();

    // Cross-fades hiddenImg to the barcode; the bitmap is swapped while it is invisible, and each
    // half runs 500 ms.
    if (mBarcodeImg != null) {
      ObjectAnimator fadeout = ObjectAnimator.ofFloat(hiddenImg, "alpha", 1f, 0f);
      fadeout.addListener(new EmptyAnimatorListener() {
        @Override
        public void onAnimationEnd(Animator arg0) {
          hiddenImg.setImageBitmap(mBarcodeImg);
        }
      });
      AnimatorSet bcanim = new AnimatorSet();
      bcanim.playSequentially(fadeout, ObjectAnimator.ofFloat(hiddenImg, "alpha", 0f, 1f));
      bcanim.setDuration(500).start();
    }
  }

  /**
   * Nulls both timers after cancelling, so onResume has nothing to restart for them.
   */
  private void cancelTimer() {
    if (updateDeleteTimer != null) {
      updateDeleteTimer.cancel();
      updateDeleteTimer = null;
    }
    if (updateTimer != null) {
      updateTimer.cancel();
      updateTimer = null;
    }
  }

  /**
   * Dark grey rounded rectangle, 250x200 px whatever the density, shown until a real image
   * replaces it.
   */
  private void initDefaultImages() {
    // Default image
    RectF borderRectF =
        new RectF(strokeW / 2, strokeW / 2, 250 - strokeW / 2, 200 - strokeW / 2);

    mFakeBP = Bitmap.createBitmap(250, 200, Bitmap.Config.ARGB_8888);

    Canvas fkcvs = new Canvas(mFakeBP);
    Paint fill = new Paint();
    fill.setColor(Color.DKGRAY);
    fill.setStyle(Paint.Style.FILL_AND_STROKE);
    fill.setStrokeWidth(strokeW);
    fkcvs.drawRoundRect(borderRectF, baseRectRad, baseRectRad, fill);
    hiddenImg.setImageBitmap(mFakeBP);
  }

  /**
   * Draws the card face at hiddenImg's measured size: background, title, client name, prize text
   * for won cards and a border, then builds the barcode bitmap for won cards.
   */
  private void initRealImage() {

    int w = ivW;
    int h = ivH;
    RectF borderRectF = new RectF(strokeW / 2, strokeW / 2, w - strokeW / 2, h - strokeW / 2);
    mRealBP = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

    Canvas canvas = new Canvas(mRealBP);
    Paint fill = new Paint();
    try {
      fill.setColor(won ? 0xfff8cc45 : Color.LTGRAY);
      fill.setStyle(Paint.Style.FILL);
      canvas.drawRoundRect(borderRectF, rectRad, rectRad, fill);

      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
      paint.setColor(Color.rgb(61, 61, 61));
      // The last colour set wins: the title is black, or white with a dark shadow when won.
      paint.setColor(Color.BLACK);
      paint.setTextSize((int) (36 * scale));
      Rect bounds = new Rect();
      final int hdiv = won ? 3 : 2;
      final String t = getString(won ? R.string.won_cap : R.string.lost_cap);
      paint.getTextBounds(t, 0, t.length(), bounds);
      // Centres the title horizontally; its baseline sits at one third of the height when won,
      // e.g. h 300 and text height 36 give y = 82, or at half the height when lost.
      int x = (mRealBP.getWidth() - bounds.width()) / 2;
      int y = (mRealBP.getHeight() / hdiv) - bounds.height() / 2;
      if(won){
        paint.setColor(Color.WHITE);
        paint.setShadowLayer(2 * scale, 0, 0, Color.DKGRAY);
      }
      canvas.drawText(t, x, y, paint);
      paint.setColor(Color.rgb(61, 61, 61));
      paint.setFlags(Paint.ANTI_ALIAS_FLAG);
      paint.setShadowLayer(0, 0, 0, Color.BLACK);
      paint.setTextSize(16 * scale);
      paint.getTextBounds(mMessage.cname, 0, mMessage.cname.length(), bounds);

      // Client name is centred near the bottom edge, lifted by half its height plus the stroke
      // width.
      canvas.drawText(mMessage.cname, (mRealBP.getWidth() - bounds.width()) / 2,
          mRealBP.getHeight() - bounds.height() / 2 - strokeW, paint);

      int belowTitle = y;
      int clientHeight = bounds.height();
      if (won) {
        // shrink the prize text until it fits between the title and the client name
        StaticLayout mTextLayout;
        int pointsize = 24;
        // Room for the prize, e.g. h 300, title y 82, name height 16 and stroke 4 leave 210 px.
        int maxH = (int) (h - belowTitle - clientHeight - 2 * strokeW);
        // Starts at 24 and steps down by 2, wrapping the prize to the canvas width minus both
        // strokes, until the layout height fits maxH.
        do {
          Log.d(TAG, String.format("Point size: %d", pointsize));
          TextPaint mTextPaint = new TextPaint(paint);
          mTextPaint.setTextSize(pointsize * scale);
          mTextLayout =
              new StaticLayout(mMessage.prize, mTextPaint, (int) (canvas.getWidth() - 2 * strokeW),
                  Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
          pointsize -= 2;
        } while (mTextLayout.getHeight() > maxH);
        pointsize += 2;
        canvas.save();
        int textX = (int) strokeW / 2;
        // Centres the prize in the free band, e.g. a 100 px layout gives 82 + (300 - 100 - 82 - 16
        // - 4) / 2 = 131.
        int textY =
            (int) (belowTitle + ((h - mTextLayout.getHeight() - belowTitle - clientHeight - 2 * strokeW)) / 2.0f);
        canvas.translate(textX, textY);
        mTextLayout.draw(canvas);
        canvas.restore();
      }

      Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
      p.setColor(Color.BLACK);
      p.setStyle(Paint.Style.STROKE);
      p.setStrokeWidth(strokeW);
      // The border is stroked last so it sits over the fill and the text.
      canvas.drawRoundRect(borderRectF, rectRad, rectRad, p);

      // Lost cards and unknown barcode types leave mBarcodeImg null, so redeemed views fall back
      // to mRealBP.
      if (!won)
        return;

      BarcodeType btpe = BarcodeType.fromId(mMessage.bct);
      if (btpe == null)
        return;

      MultiFormatWriter writer = new MultiFormatWriter();
      HashMap<EncodeHintType, Integer> hints = new HashMap<EncodeHintType, Integer>();
      hints.put(EncodeHintType.MARGIN, 2);
      // One-dimensional codes fill the top four fifths with the bars and print bcp below them,
      // e.g. h 300 gives 240 px of bars; two-dimensional codes use the whole area.
      if (btpe.dimens == 1) {
        BitMatrix matrix = writer.encode(mMessage.bcp, btpe.fmt, w, h * 4 / 5, hints);
        Bitmap futureBarcode = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas cnv = new Canvas(futureBarcode);
        Rect cpy = new Rect(0, 0, w, h * 4 / 5);
        cnv.drawBitmap(ImageTools.getBitmap(matrix), cpy, cpy, null);
        paint.setTextSize(16 * scale);
        paint.getTextBounds(mMessage.bcp, 0, mMessage.bcp.length(), bounds);

        cnv.drawText(mMessage.bcp, (futureBarcode.getWidth() - bounds.width()) / 2, (int) (h * 4 / 5
            + bounds.height() * 1.5), paint);

        mBarcodeImg = futureBarcode;
      } else {
        BitMatrix matrix = writer.encode(mMessage.bcp, btpe.fmt, w, h, hints);
        mBarcodeImg = ImageTools.getBitmap(matrix);
      }
    } catch (Exception e) {
      TelriNorApp.app.toastlong("Unable to generate barcode: " + e.getMessage());
      return;
    }
  }

  /**
   * Back always goes to the main view rather than the previous screen, after stopping both
   * countdowns.
   */
  @Override
  public void onBackPressed() {
    Log.d(TAG, "Launching " + TelriNorApp.mainview.getName() + " at " + getCurrentClassAndLine());
    cancelTimer();
    startActivity(new Intent(mContext, TelriNorApp.mainview));
    finish();
  }

  /**
   * Burns the message and pushes the change. When already REDEEMED it leaves at once; otherwise it
   * shows the thank-you state for 60 seconds. The view argument is never read, so keep and share
   * pass null.
   */
  private View.OnClickListener deleteOnClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      mDB.burnMessage(mMessage);
      TelriNorApp.app.pushUpdates2API();
      if (state == State.REDEEMED) {
        Log.d(TAG, "Launching " + TelriNorApp.mainview.getName() + " at "
            + getCurrentClassAndLine());
        startActivity(new Intent(mContext, TelriNorApp.mainview));
        finish();
        return;
      }
      btn_delete.setBackgroundResource(R.drawable.button_green);
      btn_delete.setText(R.string.thank_you);
      state = State.REDEEMED;
      cancelTimer();
      // Fades out the delete prompt so only the thank-you button and the countdown stay.
      ObjectAnimator.ofFloat(findViewById(R.id.delete_speech), "alpha", 1f, 0f).setDuration(250)
          .start();
      // A fixed 60 second countdown that reads millisUntilFinished, not the clock, before leaving
      // for the main view.
      updateDeleteTimer = new CountDownTimer(60 * 1000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
          remaining = (int) (millisUntilFinished / 1000);
          if (remaining < 1) {
            Log.d(TAG, "Launching "
                + TelriNorApp.mainview.getName()
                + " at "
                + getCurrentClassAndLine()
                + String.format(" due to TO tick millisUntilFinished: %d, remaining: %d ",
                    millisUntilFinished, remaining));
            cancelTimer();
            startActivity(new Intent(mContext, TelriNorApp.mainview));
            finish();
          }
          mDeleteCountdown.setText(((String) getText(R.string.countdown_redeem_template)).replace(
              "{countdown}", Time.formatDeltaInSLarge(remaining, false, getResources())));
        }

        @Override
        public void onFinish() {
          Log.d(TAG, String.format("Message ttl is %s (now is %s) in delete timer", countDownEnd,
              TelriNorApp.getEpoch()));
          mDeleteCountdown.setText("N'est plus valide!");
          startActivity(new Intent(mContext, TelriNorApp.mainview));
          finish();
        }
      }.start();
    }
  };

  @Override
  public void onPause() {
    super.onPause();
    // Both countdowns stop when the activity pauses, and start again when it resumes.
    if (updateTimer != null)
      updateTimer.cancel();
    if (updateDeleteTimer != null)
      updateDeleteTimer.cancel();
    uiHelper.onPause();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    uiHelper.onSaveInstanceState(outState);
  }

  @Override
  protected void onResume() {
    super.onResume();
    uiHelper.onResume();
    // A restart counts its full duration again; the main and delete countdowns read their
    // deadline from the clock on each tick.
    if (updateTimer != null) {
      updateTimer.cancel();
      updateTimer.start();
    }
    if (updateDeleteTimer != null) {
      updateDeleteTimer.cancel();
      updateDeleteTimer.start();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    uiHelper.onDestroy();
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Passes the share dialog result to uiHelper; the callback only logs the outcome.
    uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
      @Override
      public void onError(final FacebookDialog.PendingCall pendingCall, final Exception error,
          final Bundle data) {
        Log.e("Activity", String.format("Error: %s", error.toString()));
      }

      @Override
      public void onComplete(final FacebookDialog.PendingCall pendingCall, final Bundle data) {
        Log.i("Activity", "Success!");
      }
    });
  }

}
