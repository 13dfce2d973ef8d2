/*
 * Shows a one-time code passed in the launching intent, counts down its validity and generates
 * replacement codes until a repeat count runs out. onCreate reads the pin, code, counts and
 * parameter map from the extras, then starts a one-second java.util.Timer. The timer's background
 * thread changes secondsLeft, repeatsLeft and code, and posts text updates through a Handler
 * created on the main thread. Action-bar buttons open a mode menu, which stores the chosen mode in
 * OTPNew and closes the screen, and a tap-to-copy popup that puts the current code on the
 * clipboard. Every exit path goes through finishActivity, which cancels the timer; demo mode adds
 * a help overlay and random codes.
 */
package com.quateren.otp1.generator;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aa.foundation.lib.Account;
import com.aa.foundation.lib.AccountException;
import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.app.ActionBar;
import com.quateren.aotp.lib.QuaterenMasker;
import com.quateren.otp1.QuaterenApplication;
import com.quateren.otp1.QuaterenOTP;
import com.quateren.otp1.R;
import com.quateren.otp1.StartActivity;
import com.quateren.otp1.util.OTPNew;
import com.quateren.otp1.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource;

public class GeneratorSimple extends Activity {
	
	/**
	 * Copy of the intent's "params" map; it is passed to generateOTP on each regeneration, and its
	 * TIMELEFT entry is read afterwards.
	 */
	protected Hashtable <String, String> ht;

	private Account selectedAccount;
	
	private OTPNew otpLib;
	/**
	 * The pin is kept only in camouflaged form and is decamouflaged with the same key just before
	 * each generation; null when no pin extra was passed.
	 */
	private String maskedPin;
	protected String pin;
	/**
	 * Mode ids stored through otpLib.setMode; MODE2_TDS (4) is paired with the transSign check
	 * mark and layout row.
	 */
	public final static int MODE1_SIGN = 1;
	public final static int MODE2_IDENTIFY = 2;
	public final static int MODE3_RESPOND = 3;
	public final static int MODE2_TDS = 4;
	protected HashMap<String,String> table;
	private String code;
	GeneratorLogic generatorLogic;
	protected String accountID;
	private LayoutInflater menuInflater;
	private View menuView;
	private LayoutInflater copyInflater;	
	private PopupWindow modePopup;
	private PopupWindow tapCopyPopup;

	private ImageView identityIcon;
	private ImageView signIcon;
	private ImageView transSignIcon;
	private ImageView respondIcon;	
	private View tapCopyView;
	private Button doneButton;
	private TextView otpText;

	TextView timeText;

	/**
	 * Written by the timer thread and read by posted UI runnables; -1 marks that no countdown was
	 * started.
	 */
	private int secondsLeft;
	/**
	 * Counts the codes shown, including the one passed in, so "2" means one regeneration before
	 * the screen closes.
	 */
	private int repeatsLeft;
	Timer countdownTimer;
	private int mode;
	private final String tag = getClass().getSimpleName();
	
	private boolean timerRunning = false;
	private boolean autoRefresh = true;
	
	private QuaterenOTP quaterenApp;
	/**
	 * Created in onCreate on the main thread, so runnables posted from the timer thread update
	 * views on the UI thread.
	 */
	private Handler handler;
	
    private boolean needOverlay;
	
	RelativeLayout identifyLayout;
	RelativeLayout signLayout;
	RelativeLayout transSignLayout;
	RelativeLayout respondLayout;
	RelativeLayout tapCopyLayout;

	ActionBarSherlock actionBarSherlock = ActionBarSherlock.wrap(this);
	View actionBarText;

	final int brickCount = 28;
	public ArrayList<Sprite> dSprite = new ArrayList<Sprite>();
	StartActivity startScreen = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must exist before startTimer or reGenerateBricks post to it.
		handler = new Handler();
		
		setContentView(R.layout.simple_gen);
		otpText = (TextView) findViewById(R.id.TextViewOTP);
		doneButton = (Button) findViewById(R.id.ButtonDone);
		timeText = (TextView) findViewById(R.id.timeText);
		doneButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finishActivity();
			}
		});
		otpText.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showTapToCopyPopup();
			}
		});
		// The application context is cast to QuaterenOTP; isDemoMode() is read from it in onCreate
		// and on every timer tick.
		quaterenApp = (QuaterenOTP)(getBaseContext().getApplicationContext());
		otpLib = OTPNew.getLib(this);
		selectedAccount = otpLib.getSelectedAccount();
		setupViews();
		try {
			Bundle extras = getIntent().getExtras();
			// The pin is camouflaged right away so the plain value is not held in a field.
			String passedPin = extras.getString("pin");
			maskedPin = passedPin == null ? null : QuaterenMasker
					.camouflage(passedPin, "7356278");
			
			code = extras.getString("code");
			String repeatsS = extras.getString("repeatCount");
			String timeLeftS = extras.getString("timeLeft");
			needOverlay = extras.getBoolean("need_show_generator_overlay");
			Serializable ser = getIntent().getSerializableExtra("params");
			if (ser!=null) {
				// The map is copied into a new HashMap; when "params" is absent table stays null,
				// the Hashtable constructor below throws, and the catch closes the screen.
				table = new HashMap<String, String> ((HashMap<String, String>)ser);
			}
			ht = new Hashtable<String,String> (table);
			String mode = ht.get("mode");
			Log.i(tag,"mode: " + mode);
			// A missing or non-numeric repeatCount or timeLeft also lands in the catch, which
			// calls onBackPressed and so finishActivity.
			repeatsLeft = Integer.parseInt(repeatsS);
			secondsLeft = Integer.parseInt(timeLeftS);
			// With no remaining time the countdown is marked as not running and no timer is
			// started, so the passed code is shown without refresh.
			if(secondsLeft>0){
			timerRunning = true;
			}else{
		    timerRunning = false;
		    secondsLeft = -1;
			}
			setupViews();
			this.mode = otpLib.getMode();
			// The GeneratorLogic is built with the mode read from otpLib after the views are set
			// up; startTimer uses it for every later code.
			generatorLogic = new GeneratorLogic(this, this.mode, true);
		} catch (Exception e) {
			Log.w(tag, "Couldn't get code int from String" + e);
			onBackPressed();
		}
		if(quaterenApp.isDemoMode()){
			if(needOverlay){
				showOverLay();
			}
		}

		// update timer
		if (timerRunning) {
			startTimer();
		}
		if (code != null) {
			reGenerateBricks(code);
		}
	
	}

	Dialog overlayDialog;
	/**
	 * Shows a transparent, undimmed full-screen dialog whose help elements are placed from
	 * screen-size fractions. On a 1080x1920 display the ball box gets left 67, top 240, width
	 * 540-67-135 = 338, height 960. The progress box gets left 607, top (int)(1920/3.5) = 548,
	 * height 960-548-240 = 172. The done box gets left 67, top 960, width 473. The counter gets
	 * left 540, right 67, top 1344.
	 */
	public void showOverLay(){
		overlayDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar);
        overlayDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        overlayDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        overlayDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        overlayDialog.getWindow().getAttributes().gravity = Gravity.LEFT | Gravity.TOP;
        overlayDialog.setContentView (R.layout.generator_overlay);
        overlayDialog.show();
        
        // Display width and height are read after show(); the layout params changed below are
        // applied with setLayoutParams.
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int screenWidth= display.getWidth();
        int screenHeight = display.getHeight();
        
        RelativeLayout rubberband_ball = (RelativeLayout)overlayDialog.findViewById(R.id.rubberband_ball_container);
        RelativeLayout.LayoutParams rubberband_ball_params = (RelativeLayout.LayoutParams) rubberband_ball.getLayoutParams();
        RelativeLayout time_progress = (RelativeLayout)overlayDialog.findViewById(R.id.time_progress_container);
        RelativeLayout.LayoutParams time_progress_params = (RelativeLayout.LayoutParams) time_progress.getLayoutParams();
        RelativeLayout done_button = (RelativeLayout)overlayDialog.findViewById(R.id.done_button_container);
        ImageView done_button_vertical_line = (ImageView) done_button.findViewById(R.id.done_button_line_v);
        RelativeLayout.LayoutParams done_button_params = (RelativeLayout.LayoutParams) done_button.getLayoutParams();
        RelativeLayout time_counter = (RelativeLayout)overlayDialog.findViewById(R.id.time_counter_container);
        RelativeLayout.LayoutParams time_counter_params = (RelativeLayout.LayoutParams) time_counter.getLayoutParams();
        
        
        rubberband_ball_params.leftMargin = screenWidth/16;
        rubberband_ball_params.topMargin = screenHeight/8;
        rubberband_ball_params.width = screenWidth/2 -  rubberband_ball_params.leftMargin  - screenWidth/8;
        rubberband_ball_params.height = screenHeight/2;
        rubberband_ball.setLayoutParams(rubberband_ball_params);
        
        time_progress_params.leftMargin = screenWidth/2 + screenWidth/16;
        time_progress_params.topMargin = (int) (screenHeight/3.5);
        time_progress_params.height = screenHeight/2 -  time_progress_params.topMargin - screenHeight/8;
        time_progress.setLayoutParams(time_progress_params);
        
        done_button_params.leftMargin = screenWidth/16;
        done_button_params.topMargin = screenHeight/2;
        done_button_params.width = screenWidth/2 -  done_button_params.leftMargin;
        done_button_params.height = screenHeight/2;
        done_button.setLayoutParams(done_button_params);
        
        // The vertical line's width is set on its existing params object without a setLayoutParams
        // call.
        done_button_vertical_line.getLayoutParams().width = screenWidth/2;
    
     
        time_counter_params.leftMargin = screenWidth/2;
        time_counter_params.rightMargin = screenWidth/16;
        time_counter_params.topMargin = screenHeight/2 + screenHeight/5;
        time_counter.setLayoutParams(time_counter_params);
        
        ImageView overlay_close = (ImageView)overlayDialog.findViewById(R.id.overlay_generator_close);
        overlay_close.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				overlayDialog.dismiss();				
			}
		});
        
	}
	
	public void createTheSnake() {
	}

	public void createThePulseCircle() {
	}

	/*
	 * Stops the timer that generates the next OTPs
	 */
	private void cancelTimer() {
		// When no timer was started, countdownTimer is null and cancel throws; the exception is
		// caught and printed, so this can be called on any exit path.
		try {
			countdownTimer.cancel();
			countdownTimer = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (countdownTimer != null) {
			countdownTimer.cancel();
			countdownTimer.purge();
			countdownTimer = null;
		}
	}

	/**
	 * Counts down every second and generates the next OTP when the time runs out
	 */

	private void startTimer() {
		// A new Timer is created on each call; the first tick comes one second after scheduling,
		// then one per second at a fixed rate.
		countdownTimer = new Timer();
		countdownTimer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				// Each tick with time left only decrements and shows the seconds. Example: with
				// timeLeft "3" the label reads :2, :1, :0, and the following tick takes the
				// regeneration branch.
				if (secondsLeft > 0) {
					secondsLeft--;
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							timeText.setText(":" + secondsLeft);							
						}
					});
				} else {
					// The repeat is spent before checking, so with repeatsLeft 1 the screen closes
					// as soon as the first countdown expires.
					repeatsLeft--;
					Log.i(tag, "RepeatCount was: " + repeatsLeft);
					if (repeatsLeft <= 0) {
						finishActivity();
					} else {
						try {
							String sdpCode = null;
							if (quaterenApp.isDemoMode()) {
								sdpCode = "";
								// Demo mode builds six random digits from 0 to 9 and restarts a
								// 30-second countdown instead of calling the generator.
								for (int i = 0; i < 6; i++) {
									sdpCode += (int) ((Math.random() * 10) + 0);
									secondsLeft=30;
								}
							} else {
								String decamouflaged = maskedPin == null ? maskedPin
										: QuaterenMasker.decamouflage(maskedPin,
												"7356278");
								sdpCode = generatorLogic.generateOTP(
										selectedAccount.getId(), decamouflaged,
										ht);
								// If ht has no TIMELEFT entry after generation, secondsLeft stays
								// at 0 and the next tick spends another repeat at once.
								String timeLeft = ht.get("TIMELEFT");
								if (timeLeft != null)
									secondsLeft = Integer.parseInt(timeLeft.trim());
							}
							// code is updated before display, so tap-to-copy copies the newest
							// value even when autoRefresh is false.
							code = sdpCode;
							reSetSnake();
							if (autoRefresh) {
								reGenerateBricks(sdpCode);
							}
						} catch (AccountException e) {
							cancelTimer();
							Log.w(tag,
									"Couldn't re-generate code or get timeParams: "
											+ e.getMessage());
							e.printStackTrace();
							finishActivity();
						}
					}
				}

			}
		}, 1000, 1000);

	}

	/**
	 * Shows the code on the UI thread. Codes longer than 8 characters switch to 45dip text
	 * stretched by 1.1; shorter codes keep the current size, so after one long code the larger
	 * size remains.
	 */
	public void reGenerateBricks(final String sdpCode) {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				if(sdpCode.length()>8){
					otpText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 45);
					otpText.setTextScaleX((float)1.1);
					otpText.setText(sdpCode);
				}
				else
				otpText.setText(sdpCode);
				
			}
		});
	}

	public void reSetSnake() {
	}

	public void destroyBricks() {
	}

	@Override
	protected void onPause() {
		// Any loss of foreground closes the screen and stops the countdown, so the activity is
		// never resumed with a running timer.
		try {
			finishActivity();
		} catch (Exception e) {
			Log.w(tag, "Couldn't destroy Activity onPause " + e);
		}
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity; false is returned for every key, including back.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finishActivity();
			break;
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		finishActivity();
	}

	public void finishActivity() {
		// A static flag on QuaterenApplication is set before the timer is cancelled and the
		// activity finishes.
		QuaterenApplication.gameFlag = 1;
		cancelTimer();
		finish();
	}

	/**
	 * Texture source that hands AndEngine one fixed bitmap at a fixed atlas position; the size
	 * comes from the bitmap, and the setters leave the fields unchanged.
	 */
	public class BitmapTextureSource implements IBitmapTextureAtlasSource {
		// ===========================================================
		// Fields
		// ===========================================================

		public Bitmap mBitmap = null;
		public int mTextureX;
		public int mTextureY;

		// ===========================================================
		// Constructors
		// ===========================================================

		public BitmapTextureSource(Bitmap bitmap, int x, int y) {
			this.mBitmap = bitmap;
			this.mTextureX = x;
			this.mTextureY = y;
		}

		// ===========================================================
		// Getter & Setter
		// ===========================================================

		@Override
		public int getTextureX() {
			return this.mTextureX;
		}

		@Override
		public int getTextureY() {
			return this.mTextureY;
		}

		@Override
		public int getTextureWidth() {
			return this.mBitmap.getWidth();
		}

		@Override
		public int getTextureHeight() {
			return this.mBitmap.getHeight();
		}

		// ===========================================================
		// Methods for/from SuperClass/Interfaces
		// ===========================================================

		@Override
		public void setTextureX(int pTextureX) {

		}

		@Override
		public void setTextureY(int pTextureY) {

		}

		@Override
		public void setTextureWidth(int pTextureWidth) {

		}

		@Override
		public void setTextureHeight(int pTextureHeight) {

		}

		@Override
		public BitmapTextureSource deepCopy() {
			// The copy shares the same Bitmap instance, not a duplicate of its pixels.
			return new BitmapTextureSource(this.mBitmap, this.mTextureX,
					this.mTextureY);
		}

		@Override
		public Bitmap onLoadBitmap(Config pBitmapConfig) {
			// The config argument is ignored and the stored bitmap is returned unchanged.
			return this.mBitmap;
		}

		@Override
		public Bitmap onLoadBitmap(Config pBitmapConfig,
				boolean flipNeededByOpenGL) {
			return this.mBitmap;
		}
	}

	/**
	 * Inflates the mode menu and Tap to Copy pop up views and sets up the action bar
	 */
	private void setupViews() {
		// The mode menu and the copy popup are inflated without a parent, so they are detached
		// until a PopupWindow shows them.
		menuInflater = (LayoutInflater) this
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		menuView = menuInflater.inflate(R.layout.menu_layout, null, false);
		identityIcon = (ImageView) menuView
				.findViewById(R.id.imageViewIdentity);
		signIcon = (ImageView) menuView.findViewById(R.id.imageViewSign);
		transSignIcon = (ImageView) menuView
				.findViewById(R.id.imageViewTransSign);
		respondIcon = (ImageView) menuView.findViewById(R.id.imageViewRespond);		

		identifyLayout = (RelativeLayout) menuView
				.findViewById(R.id.rel_layout_identify);
		signLayout = (RelativeLayout) menuView.findViewById(R.id.rel_layout_sign);
		transSignLayout = (RelativeLayout) menuView
				.findViewById(R.id.rel_layout_transsign);
		respondLayout = (RelativeLayout) menuView
				.findViewById(R.id.rel_layout_respond);			

		copyInflater = (LayoutInflater) this
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		tapCopyView = copyInflater.inflate(R.layout.menu_tap_copy, null, false);
		tapCopyLayout = (RelativeLayout) tapCopyView
				.findViewById(R.id.RelativeLayoutTapCopy);				

		// The transaction-sign and respond rows stay visible only for accounts that Util reports
		// as MasterCard or Visa; checkCurrentAccount repeats this test before each menu opening.
		if (!(Util.isMasterCard(selectedAccount) || Util
				.isVisa(selectedAccount))) {

			transSignLayout.setVisibility(View.GONE);
			respondLayout.setVisibility(View.GONE);

		}
 
		ActionBar actionBar = actionBarSherlock.getActionBar();
		actionBarSherlock.getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.action_bar_grey);
		// The field keeps the custom view's text view, which is later used as the tap-to-copy
		// anchor; the local variable below shadows it.
		actionBarText = actionBarSherlock.getActionBar().getCustomView().findViewById(R.id.action_bar_text);	
		TextView actionBarText = (TextView)findViewById(R.id.action_bar_text);
		actionBarText.setText(R.string.EMVGENERATOR);
		
		Button menuButton = (Button)findViewById(R.id.menu_button);
		menuButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The menu button takes the same path as the back key and closes the generator.
				onBackPressed();				
			}
		});
		
		Button modeButton = (Button)findViewById(R.id.mode_button);
		modeButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				Log.i(tag, "Show mode Popup");
				showModePopup(v);
			}
		});
		
	}

	/**
	 * Hides all mode check marks in the menu
	 */
	public void setUnchecked(View v) {
		identityIcon.setVisibility(View.INVISIBLE);
		signIcon.setVisibility(View.INVISIBLE);
		transSignIcon.setVisibility(View.INVISIBLE);
		respondIcon.setVisibility(View.INVISIBLE);
		
	}

	/**
	 * Each click handler dismisses the menu, moves the check mark, closes the screen through
	 * switchContent, and then saves the mode. finish() does not stop the method, so setMode still
	 * runs.
	 */
	public void clickOne(View v) {
		modePopup.dismiss();
		setUnchecked(v);
		identityIcon.setVisibility(View.VISIBLE);
		switchContent(MODE2_IDENTIFY);
		otpLib.setMode(MODE2_IDENTIFY);
	}

	public void clickTwo(View v) {
		modePopup.dismiss();
		setUnchecked(v);
		signIcon.setVisibility(View.VISIBLE);
		switchContent(MODE1_SIGN);
		otpLib.setMode(MODE1_SIGN);
	}

	public void clickThree(View v) {
		modePopup.dismiss();
		setUnchecked(v);
		transSignIcon.setVisibility(View.VISIBLE);
		switchContent(MODE2_TDS);
		otpLib.setMode(MODE2_TDS);
	}

	public void clickFour(View v) {
		modePopup.dismiss();
		setUnchecked(v);
		respondIcon.setVisibility(View.VISIBLE);
		switchContent(MODE3_RESPOND);
		otpLib.setMode(MODE3_RESPOND);
		
	}

	/**
	 * Copies the current code under the label "Code"; any failure, such as a missing service, is
	 * only logged.
	 */
	public void clickTapCopy(View v) {
		tapCopyPopup.dismiss();
		try {
			// Below API 11 the android.text clipboard is used.
			if (Build.VERSION.SDK_INT < 11){
				ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(code);
			} else {
				android.content.ClipboardManager cm = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				cm.setPrimaryClip(android.content.ClipData.newPlainText("Code", code));
			}
		} catch (Exception e) {
			Log.d(tag, "Could not copy text: " + e.getMessage());
		}		
	}

	/**
	 * The mode argument is not used; choosing a mode always just finishes this activity.
	 */
	public void switchContent(int mode){
		try{
			finishActivity();			
		}catch(Exception e){
			Log.d(tag, "Couldn't kill activity");
		}
	}
	
	/**
	 * The account and the row visibility are refreshed first, then exactly one check mark is shown
	 * for the stored mode; any unknown mode shows the identity mark.
	 */
	public void showModePopup(View v){
			try {
				Log.i(tag, "Checking current account");
				checkCurrentAccount();
				setUnchecked(v);
				 mode = otpLib.getMode();
					if (mode == MODE2_IDENTIFY) {
				identityIcon.setVisibility(View.VISIBLE);
					} else if(mode == MODE1_SIGN) {
				signIcon.setVisibility(View.VISIBLE);
					}else if(mode == MODE3_RESPOND){
				respondIcon.setVisibility(View.VISIBLE);
					}else if(mode == MODE2_TDS){
				transSignIcon.setVisibility(View.VISIBLE);
					}else{
				identityIcon.setVisibility(View.VISIBLE);
					}
				Log.i(tag, "Showing popup");
				// A new PopupWindow is built on each opening, and it reuses the one menuView
				// inflated in setupViews.
				modePopup = new PopupWindow(getApplicationContext());
				modePopup.setBackgroundDrawable(new ColorDrawable(
						Color.TRANSPARENT));
				modePopup.setTouchable(true);
				modePopup.setFocusable(true);
				modePopup.setOutsideTouchable(true);
				// To dismiss PopUp if clicked outside it
				modePopup.setTouchInterceptor(new OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// A touch reported as outside the popup dismisses it and consumes the
						// event; all other touches pass through.
						if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
							modePopup.dismiss();
							return true;
						}
						return false;
					}

				});
				modePopup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
				modePopup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
				// This later call replaces the setOutsideTouchable(true) made above.
				modePopup.setOutsideTouchable(false);
				modePopup.setContentView(menuView);
				modePopup.showAsDropDown(v, 0, 0);
			} catch (Exception e) {
				Log.d(tag, "Problem sowing popup Menu: " + e.getMessage());
			}
	}
	
	public void showTapToCopyPopup() {

		// The popup is built on the UI thread, anchored under the action-bar text view.
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					Log.i(tag, "Showing Tap to Copy Popup");
					tapCopyPopup = new PopupWindow(getApplicationContext());
					tapCopyPopup.setBackgroundDrawable(new ColorDrawable(
							Color.TRANSPARENT));
					tapCopyPopup.setTouchable(true);
					tapCopyPopup.setFocusable(true);
					tapCopyPopup.setOutsideTouchable(true);
					// To dismiss PopUp if clicked outside it
					tapCopyPopup.setTouchInterceptor(new OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
								tapCopyPopup.dismiss();
								return true;
							}
							return false;
						}

					});
					tapCopyPopup
							.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
					tapCopyPopup
							.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
					tapCopyPopup.setOutsideTouchable(false);
					tapCopyPopup.setContentView(tapCopyView);
					tapCopyPopup.showAsDropDown(actionBarText, 0, 0);
				} catch (Exception e) {
					Log.d(tag,
							"Could not open copy text popup: " + e.getMessage());
				}
			}
		});

	}

	/**
	 * Re-reads the selected account from otpLib, so the menu reflects an account change made since
	 * setupViews, and shows or hides both card-only rows together.
	 */
	public void checkCurrentAccount() {
		selectedAccount = otpLib.getSelectedAccount();
		if (Util.isMasterCard(selectedAccount)
				|| Util.isVisa(selectedAccount)) {

			transSignLayout.setVisibility(View.VISIBLE);
			respondLayout.setVisibility(View.VISIBLE);

		} else {
			transSignLayout.setVisibility(View.GONE);
			respondLayout.setVisibility(View.GONE);

		}

	}
}
