/*
 * Android activity that shows a one-time code as number bricks on an AndEngine scene, with a round
 * knob that a Box2D world pulls back to the screen center. onCreate reads the intent extras
 * (masked PIN, code, repeat count, seconds left, parameter map), builds the menus and shows a
 * blocking progress dialog. onPopulateScene waits one second on the engine, then runs
 * loadResources and initSceneObjects, switches to the built scene and dismisses the dialog. In
 * timed mode a java.util.Timer counts down each second and, at zero, generates a new code through
 * GeneratorLogic and rebuilds the snake and bricks until repeatCount runs out. The timer thread,
 * the engine update thread and the UI thread all read and write the shared fields code, timeLeft,
 * pointerId and regenerateBricks.
 */
package com.quateren.otp1.generator;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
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
import com.quateren.otp1.glowing_circle.CircularSpriteParticleSystem;
import com.quateren.otp1.glowing_circle.GlowingSpriteParticleSystem;
import com.quateren.otp1.util.OTPNew;
import com.quateren.otp1.util.Util;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef.BodyType;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.ContactListener;
import com.badlogic.gdx.physics.box2d.Manifold;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import org.andengine.engine.camera.Camera;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.engine.options.EngineOptions;
import org.andengine.engine.options.ScreenOrientation;
import org.andengine.entity.particle.emitter.CircleOutlineParticleEmitter;
import org.andengine.entity.particle.modifier.AlphaParticleModifier;
import org.andengine.entity.particle.modifier.ColorParticleModifier;
import org.andengine.entity.particle.modifier.ScaleParticleModifier;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.scene.IOnSceneTouchListener;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.scene.background.Background;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.sprite.UncoloredSprite;
import org.andengine.entity.text.Text;
import org.andengine.entity.text.TextOptions;
import org.andengine.entity.util.FPSLogger;
import org.andengine.extension.physics.box2d.PhysicsConnector;
import org.andengine.extension.physics.box2d.PhysicsFactory;
import org.andengine.extension.physics.box2d.PhysicsWorld;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.font.FontFactory;
import org.andengine.opengl.texture.TextureOptions;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.andengine.opengl.texture.atlas.bitmap.BuildableBitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource;
import org.andengine.opengl.texture.atlas.buildable.builder.BlackPawnTextureAtlasBuilder;
import org.andengine.opengl.texture.atlas.buildable.builder.ITextureAtlasBuilder.TextureAtlasBuilderException;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.util.GLState;
import org.andengine.ui.activity.LayoutGameActivity;
import org.andengine.util.adt.align.HorizontalAlign;
import org.andengine.util.debug.Debug;

/**
 * Activity that shows the generated code as bricks together with a knob driven by
 * the physics engine. Loads the game and initiates all physics events and resource loading.
 */
public class Generator extends LayoutGameActivity implements IOnSceneTouchListener {

    //============================================================
    // CONSTANTS AND VARIABLES
    //============================================================

    public static final int MODE1_SIGN = 1;
    /**
     * Mode identifiers stored with otpLib.setMode and matched against otpLib.getMode in
     * showModePopup; the numbers are distinct but do not follow the name order, since TDS is 4 and
     * RESPOND is 3.
     */
    public static final int MODE2_IDENTIFY = 2;
    public static final int MODE2_TDS = 4;
    public static final int MODE3_RESPOND = 3;
    /**
     * Blank white scene handed to the engine by onCreateScene; it is shown only until
     * onPopulateScene switches to the fully built scene field.
     */
    private Scene mainScene;
    /**
     * Zero-gravity world created in initSceneObjects and registered as an update handler of scene,
     * so it is stepped once per frame.
     */
    private PhysicsWorld physicsWorld;
    /**
     * Scene center divided by 32, the same pixel-to-meter factor used when handleKnobTouch moves
     * the body with setTransform.
     */
    private float physicsCenterX;
    private float physicsCenterY;
    private AnimatedSprite glowRing;
    private Sprite baseKnob, middleKnob, knob, buttonKnob, buttonKnobPressed, logoSprite;
    /**
     * knobRadius is half the scaled knob height and knobMargin half of that; the margin sets the
     * drag bounds and the movement threshold.
     */
    private float knobRadius, knobMargin;
    private Body knobBody;
    /**
     * Drag bounds in scene units, set in initSceneObjects; handleKnobTouch clamps every touch
     * point into them before moving the body.
     */
    private float knobMinX;
    private float knobMaxX;
    private float knobMinY;
    private float knobMaxY;
    private BitmapTextureAtlas knobAtlas, baseAtlas;
    private ITextureRegion baseKnobRegion;
    private ITextureRegion middleKnobRegion;
    
    View actionBarText;
    /**
     * Atlas packed by BlackPawnTextureAtlasBuilder in loadResources; it holds the animated glow
     * ring frames.
     */
    private BuildableBitmapTextureAtlas bufferedAtlas;
    private TiledTextureRegion glowRingRegion;
    private ITextureRegion particleRegion;
    /**
     * Held in masked form from onCreate on; the timer unmasks it only for the call to generateOTP.
     */
    private String pin;
    private boolean needShowOverlay;
    private ITextureRegion knobRegion;
    private ITextureRegion buttonKnobRegion;
    private ITextureRegion buttonKnobPressedRegion;
    protected String accountID;
    private ITextureRegion logoRegion;
    private Font doneFont;
    private Font timerFont;
    /**
     * OTP library handle; supplies the selected account and the stored mode that the mode menu
     * reads and writes.
     */
    private OTPNew otpLib;
    private QuaterenOTP app;
    private Account selectedAccount;
    /**
     * Code currently shown by the bricks and copied by clickTapCopy; the timer replaces it on each
     * regeneration.
     */
    private String code;
    /**
     * Seconds until the next regeneration; set to -1 in onCreate when the intent gives no positive
     * time, which also turns the timer off.
     */
    private int timeLeft;
    /**
     * repeatCount is the number of codes still to show; each time the countdown reaches zero it
     * drops by one, and at zero or below the activity ends.
     */
    private int repeatCount, mode;
    private LayoutInflater layoutInflater, menuInflater;
    private PopupWindow modePopup, tapCopyPopup;
    private View modeMenuView, tapCopyView;
    private ImageView identifyIcon, signIcon, transSignIcon, respondIcon;
    private BitmapTextureAtlas emptyAtlas;
    ActionBarSherlock actionBarSherlock = ActionBarSherlock.wrap(this);
    /**
     * Created only by startTimer, which runs only when hasTimer is true; cancelTimer sets it back
     * to null.
     */
    Timer timer;
    Text timerText, doneText;
    GeneratorLogic logic;
    CircularSpriteParticleSystem snakeParticles;
    /**
     * Copy of the intent parameters passed to generateOTP; after each generation the timer reads
     * the TIMELEFT entry from it to restart the countdown.
     */
    protected Hashtable<String, String> ht;
    RelativeLayout identifyLayout, signLayout, transSignLayout, respondLayout, tapCopyLayout;
    BitmapTextureSource logoSource;
    Dialog overlayDialog;
    ProgressDialog progressDialog;

    private float screenWidth, screenHeight;
    protected HashMap<String, String> table;
    /**
     * Vertical crop margin reported by the resolution policy; added to the center and to the lower
     * drag bound.
     */
    private float marginVertical;
    private float centerX, centerY;
    private CroppedResolutionPolicy resolutionPolicy;
    private Camera camera;
    /**
     * The real scene built in initSceneObjects; it replaces mainScene once resources are ready.
     */
    private Scene scene;
    private final String logTag = this.getClass().getSimpleName();
    private PhysicsConnector physicsConnector = null;
    /**
     * -1 while no finger holds the knob, otherwise the pointer id of the touch that began on it;
     * the spring force in the knob's update is applied only while this is -1.
     */
    private int pointerId = -1;
    /**
     * Pull per meter of offset from the center; a knob 1 m (32 units) right of center gets forceX
     * = 3500 * -1 = -3500.
     */
    private float knobPullStrength = 3500f;
    /**
     * Fixed damping force applied against the velocity, also used for the rest test: below 0.1 *
     * 800 = 80 of pull, i.e. within about 80 / 3500 ≈ 0.023 m of center, the knob is snapped home.
     */
    private float knobSpringStrength = 800f;
    private boolean hasTimer = false;
    /**
     * Cleared for good by the contact listener when the knob touches a brick; after that the timer
     * still changes code but leaves the bricks showing the old digits.
     */
    private boolean regenerateBricks = true;
    final int brickCount = 28;
	public ArrayList<Sprite> dSprite = new ArrayList<Sprite>();
    StartActivity startActivity = null;
	/**
	 * Set in handleKnobTouch once a drag leaves a small radius around the center; on release a
	 * false value means a tap, which finishes the activity.
	 */
	private boolean knobMoved = false;

    //============================================================
    // GAME SETUP
    //============================================================
    @Override
    public EngineOptions onCreateEngineOptions() {
	
		// Screen size is converted to density-independent units, e.g. 1080x1920 pixels at density
		// 3 gives 360x640; the camera, the centers and the drag bounds all use these units.
		final DisplayMetrics displayMetrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		screenWidth = displayMetrics.widthPixels / displayMetrics.density;
		screenHeight = displayMetrics.heightPixels / displayMetrics.density;
		
		Log.i(logTag, "Display size: (" + Float.toString(screenWidth) + "," + Float.toString(screenHeight)+")");
		Log.i(logTag, "Pixel density: " + Float.toString(displayMetrics.density));
		
		this.camera = new Camera(0, 0, screenWidth, screenHeight);
		// The policy is kept so initSceneObjects can read its vertical margin and offset the scene
		// center by it.
		this.resolutionPolicy = new CroppedResolutionPolicy(screenWidth, screenHeight);
		// No full screen, fixed portrait, using the cropping policy and the dp-sized camera.
		EngineOptions engineOptions = new EngineOptions(false, ScreenOrientation.PORTRAIT_FIXED, this.resolutionPolicy, this.camera);
		
		engineOptions.getRenderOptions().setDithering(true);
		
		return engineOptions;
 	}

    @Override
    protected void onCreate(Bundle pSavedInstanceState) {
    	// super.onCreate comes first because the engine callbacks that later need pin, code,
    	// timeLeft and hasTimer run only after this method finishes.
    	super.onCreate(pSavedInstanceState);
    	
    	//Get the application
    	app = (QuaterenOTP)getBaseContext().getApplicationContext();
    	//Initialize OTP
 		otpLib = OTPNew.getLib(this);
		// The account is fetched before initViews, because initViews hides two mode rows based on
		// its card type.
		selectedAccount = otpLib.getSelectedAccount();
		//Initialize views
		initViews();
		
		//Retrieve the values passed in the intent
    	try{
    		// Any failure in this block ends the activity through onBackPressed: missing extras, a
    		// missing params map (building a Hashtable from null throws), or non-numeric
    		// repeatCount or timeLeft strings.
    		Bundle bundle = getIntent().getExtras();
    		String p = bundle.getString("pin");
    		// The PIN is masked with QuaterenMasker at once, so only the masked form is kept in
    		// the field.
    		pin = (p == null) ? null : QuaterenMasker.camouflage(p, "7356278");
    		code = bundle.getString("code");
	    	String sRepeatCount = bundle.getString("repeatCount");
	    	String sTimeLeft = bundle.getString("timeLeft");
	    	needShowOverlay = bundle.getBoolean("need_show_generator_overlay");
	    	Serializable s = getIntent().getSerializableExtra("params");
	    	if(s != null) {
	    		// The map is copied into a new HashMap so later changes do not reach the intent's
	    		// own map.
	    		table = (HashMap<String, String>)s;
	    		table = new HashMap<String, String>(table);
	    	}
	    	// A Hashtable copy is what generateOTP receives and what the timer later reads
	    	// TIMELEFT from.
	    	ht = new Hashtable<String, String>(table);
	    	String i = ht.get("mode");
	    	Log.i(logTag, "mode: "+i);
	    	// parseInt throws NumberFormatException on null or non-numeric extras, caught below.
	    	repeatCount = Integer.parseInt(sRepeatCount);
	    	timeLeft = Integer.parseInt(sTimeLeft);
	    	// A positive time turns on the timer and selects the timed layouts in loadResources
	    	// and initSceneObjects; zero or less stores -1 and uses the "new code" layout with a
	    	// pulsing circle.
	    	if(timeLeft > 0)
	    		hasTimer = true;
	    	else {
	    		hasTimer = false;
	    		timeLeft = -1;
	    	}
	    	//Once we know if we have a timer or not and the mode, initialize views again
	    	initViews();
	    	//Set mode and generator logic
	    	mode = otpLib.getMode();
	    	// The logic object is built with the mode read from the library, not the mode entry
	    	// from the parameter map, which is only logged.
	    	logic = new GeneratorLogic(Generator.this, mode, true);
    	} catch(Exception e) {
    		Log.w(logTag, "Couldn't get code int from String" + e);
    		// Ending the activity here does not stop onCreate, so the lines below still run and
    		// the progress dialog is still created.
    		onBackPressed();
    	}
    	//Show overlay
	    if(app.isDemoMode() && needShowOverlay)
	    	showOverLay();
	    //Generate progressDiaog
        progressDialog = new ProgressDialog(this);
        // The spinner cannot be cancelled; it stays up until the engine timer in onPopulateScene
        // has built the scene and dismisses it.
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.WAIT_MSG_DEFAULT));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    //============================================================
    // INTIALIZATION
    //============================================================
	
    public void showOverLay(){
		// The overlay is a full-screen, transparent, undimmed dialog anchored top-left, whose
		// containers are then sized as fractions of the display so that they line up with the
		// generator screen below.
		overlayDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar);
		overlayDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		overlayDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		overlayDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		overlayDialog.getWindow().getAttributes().gravity=Gravity.TOP | Gravity.LEFT;
		overlayDialog.setContentView(R.layout.generator_overlay);
		overlayDialog.show();
		
		
		// These locals are raw pixels from the display and hide the dp-sized fields of the same
		// name; all overlay sizes below use pixels.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();
		
		RelativeLayout rubberbandContainer = (RelativeLayout) overlayDialog.findViewById(R.id.rubberband_ball_container);
		RelativeLayout.LayoutParams rubberbandContainerParams = (RelativeLayout.LayoutParams) rubberbandContainer.getLayoutParams();
		
		RelativeLayout timeProgressContainer = (RelativeLayout) overlayDialog.findViewById(R.id.time_progress_container);
		RelativeLayout.LayoutParams timeProgressContainerParams = (RelativeLayout.LayoutParams) timeProgressContainer.getLayoutParams();
		
		RelativeLayout doneButtonContainer = (RelativeLayout) overlayDialog.findViewById(R.id.done_button_container);
		ImageView doneButtonLineV = (ImageView) doneButtonContainer.findViewById(R.id.done_button_line_v);
		RelativeLayout.LayoutParams doneButtonContainerParams = (RelativeLayout.LayoutParams) doneButtonContainer.getLayoutParams();
		
		RelativeLayout timeCounterContainer = (RelativeLayout) overlayDialog.findViewById(R.id.time_counter_container);
		RelativeLayout.LayoutParams timeCounterContainerParams = (RelativeLayout.LayoutParams) timeCounterContainer.getLayoutParams();
		
		
		// Rubber band area: left w/16, top h/8, width w/2 - w/16 - w/8. For 1080x1920 that is left
		// 67, top 240, width 540 - 67 - 135 = 338, height 960.
		rubberbandContainerParams.leftMargin = screenWidth/16;
		rubberbandContainerParams.topMargin = screenHeight/8;
		rubberbandContainerParams.width = screenWidth/2 - rubberbandContainerParams.leftMargin - screenWidth/8;
		rubberbandContainerParams.height = screenHeight/2;
		rubberbandContainer.setLayoutParams(rubberbandContainerParams);
		
		// Time progress area starts just right of the middle; top is h/3.5 truncated, e.g. 548 for
		// 1920, and height = 960 - 548 - 240 = 172.
		timeProgressContainerParams.leftMargin = screenWidth/2 + screenWidth/16;
		timeProgressContainerParams.topMargin = (int)(screenHeight/3.5);
		timeProgressContainerParams.height = screenHeight/2 - timeProgressContainerParams.topMargin - screenHeight/8;
		timeProgressContainer.setLayoutParams(timeProgressContainerParams);
		
		// Done button area fills the lower left half: left w/16, top h/2, width w/2 - w/16, height
		// h/2.
		doneButtonContainerParams.leftMargin = screenWidth/16;
		doneButtonContainerParams.topMargin = screenHeight/2;
		doneButtonContainerParams.width = screenWidth/2 - doneButtonContainerParams.leftMargin;
		doneButtonContainerParams.height = screenHeight/2;
		doneButtonContainer.setLayoutParams(doneButtonContainerParams);
		
		
		// The vertical guide line inside the done area is set to half the screen width.
		doneButtonLineV.getLayoutParams().width = screenWidth/2;
		
		// Time counter sits in the right half at top h/2 + h/5, e.g. 960 + 384 = 1344 for a
		// 1920-pixel display.
		timeCounterContainerParams.leftMargin = screenWidth/2;
		timeCounterContainerParams.rightMargin = screenWidth/16;
		timeCounterContainerParams.topMargin = screenHeight/2 + screenHeight/5;
		timeCounterContainer.setLayoutParams(timeCounterContainerParams);
		
		// Tapping the close icon only dismisses the overlay; the generator keeps running beneath
		// it.
		ImageView close = (ImageView) overlayDialog.findViewById(R.id.overlay_generator_close);
		close.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				overlayDialog.dismiss();
				
			}
		});
	}
	
    /**
     * LayoutGameActivity inflates this layout and renders the engine into the surface view with
     * the id below.
     */
    @Override
    protected int getLayoutID() {
        return R.layout.generator_layout;
    }

    @Override
    protected int getRenderSurfaceViewID() {
        return R.id.generator_rendersurfaceview;
    }
    
	/**
	 * Builds the ring of particles around the button that shrinks over the remaining time.
	 * Durations under 11 seconds are raised to 10: timeLeft 30 gives delay and span 30, while
	 * timeLeft 5 gives 10 for both.
	 */
	public void createTheSnake() {
		int delay = timeLeft;
		int second;
		if(timeLeft < 11){
			delay = 10;
			second=10;
		}
		else
			second = timeLeft;
		
		// Particle count equals the button height in scene units, truncated to int.
		int particleCount = (int)buttonKnob.getHeight();
        final float x = centerX;
        // Emitter and system are centered one button height off the scene center, with that height
        // as the circle radius.
        final float y = centerY - buttonKnob.getHeight();
        final float buttonRadius = buttonKnob.getHeight();
        
        final CircleOutlineParticleEmitter particleEmitter = new CircleOutlineParticleEmitter(x, y, buttonRadius);

        this.snakeParticles = new CircularSpriteParticleSystem(particleEmitter, particleCount,
        		x, y, 10,10, 2000, particleRegion, getVertexBufferObjectManager(), delay);

        // Each particle scales from 1.8 to 0 over the chosen span, while its color moves between
        // two set colors over the same span.
        this.snakeParticles.addParticleModifier(new ScaleParticleModifier<UncoloredSprite>(0,  second, 1.8f, 0));
        this.snakeParticles.addParticleModifier(new ColorParticleModifier<UncoloredSprite>(0, second, 0.8901961f, 0.00f, 1.00f, 0.00f, 1.00f, 1.00f));

        // The system is kept in snakeParticles so reSetSnake can detach it before building a new
        // one.
        scene.attachChild(this.snakeParticles);
    }
	
	/**
	 * Used in untimed mode: two glowing particle systems share one circle emitter, one pulsing
	 * scale and alpha over 1 second, the other scaling slowly over 10 seconds; any failure is only
	 * logged.
	 */
	public void createThePulseCircle() {
		try {
			final float centerX = this.centerX;
	        final float centerY = this.centerY - buttonKnob.getHeight();
	        final float buttonRadius = buttonKnob.getHeight();

	        
	        final CircleOutlineParticleEmitter particleEmitter1 = new CircleOutlineParticleEmitter(centerX, centerY, buttonRadius);
	        final GlowingSpriteParticleSystem particleSystem = new GlowingSpriteParticleSystem(particleEmitter1, centerX, centerY,
	        		360, 360, 360, particleRegion, getVertexBufferObjectManager());
	        final GlowingSpriteParticleSystem particleSystem2 = new GlowingSpriteParticleSystem(particleEmitter1, centerX, centerY,
	        		360, 360, 360, particleRegion, getVertexBufferObjectManager());
	        
	        final float seconds = 1;
	
	        particleSystem.addParticleModifier(new ScaleParticleModifier<UncoloredSprite>(0, seconds * 1, 1.3f, 1.0f));
	        particleSystem.addParticleModifier(new AlphaParticleModifier<UncoloredSprite>(0, seconds * 1, 1.0f, 0.3f));
	        particleSystem.addParticleModifier(new ColorParticleModifier<UncoloredSprite>(0, seconds * 1, 0.6666667f, 0.6666667f, 0.99215686f, 0.99215686f, 1.0f, 1.0f));
	        
	        particleSystem2.addParticleModifier(new ScaleParticleModifier<UncoloredSprite>(0, seconds * 10, 1.8f, 1.7f));
	        particleSystem2.addParticleModifier(new ColorParticleModifier<UncoloredSprite>(0, seconds * 10, 0.20784314f, 0.20784314f, 0.7764706f, 0.7764706f, 0.9607843f, 0.9607843f));
	
	        // particleSystem2 is attached first so the fast pulse draws on top of the slow one.
	        scene.attachChild(particleSystem2);
	        scene.attachChild(particleSystem);
		} catch (Exception e){
			Log.w(logTag, "Couldn't create pulsating circle");
		}
    }
	
	/**
	 * Before startTimer runs, timer is null, so cancel throws and the empty catch absorbs it;
	 * after a successful cancel the field is null and the second block is skipped.
	 */
	private void cancelTimer(){
		try {
			timer.cancel();
			timer = null;
		} catch (Exception e){}
		if(timer != null){
	  		timer.cancel();
	  		timer.purge();
	  		timer = null;
	  	}
	}

    /**
     * Ticks first after one second and then every second on the Timer's own thread. With timeLeft
     * 3 it shows :2, :1, :0, and on the next tick it uses one repeat and regenerates.
     */
    private void startTimer() {
    	//Count down every second; when the time is up, regenerate the code or finish
    	timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask(){
			@Override
			public void run() {
				if(timeLeft > 0){
					timeLeft--;
					timerText.setText(":"+timeLeft);
				} else {
					// With repeatCount 3, the first two expiries generate new codes and the third
					// finishes the activity.
					repeatCount = repeatCount - 1;
					Log.i(logTag, "RepeatCount was: "+repeatCount);
					if(repeatCount <= 0){
						finishActivity();
					} else {
						try {
							String generatedOTP;
							//If demo, bricks will be random
							if(app.isDemoMode()){
								String random = "";
								for(int i = 0; i < 6; i++)
									random += 0 + (int) (Math.random() * ((9 - 0) + 1));
								generatedOTP = random;
								timeLeft = 30;
							} else {
								//Decamouflage if necessary
								String actualPIN = (pin == null) ? pin : QuaterenMasker.decamouflage(pin, "7356278");
								// If the table has no TIMELEFT entry after generation, timeLeft
								// stays 0 and the very next tick uses up another repeat.
								generatedOTP = logic.generateOTP(selectedAccount.getId(), actualPIN, ht);
								String t = ht.get("TIMELEFT");
								if(t != null)
									timeLeft = Integer.parseInt(t.trim());
							}
							code = generatedOTP;
							// The snake is rebuilt with the new timeLeft, so the ring's duration
							// matches the new countdown.
							reSetSnake();
							if(regenerateBricks)
								reGenerateBricks(generatedOTP);
						} catch (AccountException e) {
							cancelTimer();
							Log.w(logTag, "Couldn't re-generate code or get timeParams: "+e.getMessage());
							e.printStackTrace();
							finishActivity();
						}
					}
				}				
			}}, 1000, 1000);
    }
    
    /**
     * Register and create ALL resources that will be used in this scenario
     */
    public void loadResources(){
    	// Builds every texture, font and brick resource before initSceneObjects; any exception is
    	// logged and leaves later fields null.
    	try {
			//Set the path where the resources are located
			BitmapTextureAtlasTextureRegionFactory.setAssetBasePath("gfx/");
			
			//Create the knob texture atlas to be loaded
	        knobAtlas = new BitmapTextureAtlas(getTextureManager(), 2048, 768, TextureOptions.DEFAULT);
			knobAtlas.addEmptyTextureAtlasSource(0, 0, 2048, 768);
			
			//Create base_knob texture atlas to be loaded
	        baseAtlas = new BitmapTextureAtlas(getTextureManager(), 2048, 1024, TextureOptions.DEFAULT);
			baseAtlas.addEmptyTextureAtlasSource(0, 0, 2048, 1024);
			
			// Only the base image depends on the timer; both branches use the same middle-knob
			// image.
			if(hasTimer){
				//The base knob differs for instances with and without timer
		        baseKnobRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(baseAtlas, this, "base_knob_with_timer.png", 0, 0);
		        middleKnobRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(knobAtlas, this, "base_knob_with_timer-the_middle_knob.png", 0, 0);
			}
			else {
		        baseKnobRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(baseAtlas, this, "base_knob_no_timer.png", 0, 0);
		        middleKnobRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(knobAtlas, this, "base_knob_with_timer-the_middle_knob.png", 0, 0);
			}
			//Create the inner button texture region to be loaded
	        buttonKnobRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(knobAtlas, this, "button_knob.png", 512, 0);
	        // The pressed state reuses the normal button region; initSceneObjects gives the
	        // pressed sprite zero size.
	        buttonKnobPressedRegion = buttonKnobRegion;
			//Create the knob texture region to be loaded 
	        knobRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(knobAtlas, this, "knob.png", 1024, 0);	        
	        
	        
	        //Add the logo to the knob
	    	Bitmap bm = null;
	    	
		    // The logo comes from the account's BIG ICON attribute file; any failure is logged and
		    // leaves bm null so the default logo is used.
		    try {
		    	String path = selectedAccount.getAttribute("BIG ICON");
				if(path != null){
					Log.i(logTag, "BigIcon not null");
					bm = Util.getBitmapFromFile(path, Generator.this);
					Log.i(logTag, "BB height was "+bm.getHeight()+" Width "+bm.getWidth());
				}
		    } catch (Exception e){
		    	Log.w(logTag, "Something wrong with the Constants.BIG_ICON - "+e);
		    }
		    
		    try {	    
			    if(bm == null) {
			    	Log.i(logTag, "BigIcon null");
			    	// Default logo is scaled to screen width keeping aspect ratio, then halved; in
			    	// demo mode a 200x100 image with width 360 becomes 360x180 and then 180x90,
			    	// otherwise 0.8 of the width gives 288x144 and then 144x72.
			    	if(app.isDemoMode()){
			        	Bitmap tempB = BitmapFactory.decodeResource(getResources(), R.drawable.def_acc_logo);
					    Bitmap tempBitmap = Bitmap.createScaledBitmap(tempB,(int)screenWidth,(int)(screenWidth*tempB.getHeight())/tempB.getWidth(), true);
					    tempBitmap = Bitmap.createScaledBitmap(tempBitmap,tempBitmap.getWidth()/2,tempBitmap.getHeight()/2, true);
					    bm = tempBitmap;
			    	} else {
			    		Bitmap tempB = BitmapFactory.decodeResource(getResources(), R.drawable.def_acc_logo);
					    Bitmap tempBitmap = Bitmap.createScaledBitmap(tempB,(int)(0.8*screenWidth),(int)(0.8*screenWidth*tempB.getHeight())/tempB.getWidth(), true);
					    tempBitmap = Bitmap.createScaledBitmap(tempBitmap,tempBitmap.getWidth()/2,tempBitmap.getHeight()/2, true);
					    bm = tempBitmap;
			    	}
			    	   
			    }
			    // Whatever its source, the logo ends up 128x64 when wider than tall and 64x64
			    // otherwise, square included.
			    if(bm != null){
			    	 if(bm.getWidth() > bm.getHeight()){
			    		 bm = Bitmap.createScaledBitmap(bm, 128, 64, true);
					    } else{
					    	 bm = Bitmap.createScaledBitmap(bm, 64, 64, true);
					    }
			        Log.i(logTag, "bm is null");
			    	
			        int pWidth = bm.getWidth();
			        int pHeight = bm.getHeight();
			        
			        //A hack to make sure that we have rooom for the logo in the atlas
			        int pTextureX = 1768;
			        if(2048-pWidth < 1768)
			        	pTextureX = 2048-pWidth-10;
			        int pTextureY = 0;
			        
			        Log.i(logTag, "pTextureX "+pTextureX);
			        // The bitmap is wrapped in the inner source class so it can be placed into the
			        // knob atlas as a region.
			        logoSource = new BitmapTextureSource(bm, pTextureX, pTextureY);
			        logoRegion = BitmapTextureAtlasTextureRegionFactory.createFromSource(knobAtlas, logoSource, logoSource.getTextureX(), logoSource.getTextureY());       
			    	
			    }
		    } catch (Exception e) {
		    	Log.w(logTag, "Something wrong with the default image - "+e);
		    }

	        // Atlases are loaded only after all regions are placed on them.
	        baseAtlas.load();
			knobAtlas.load();
			
			// Small 32x32 atlas holding the single particle point texture shared by the snake and
			// pulse systems.
			emptyAtlas = new BitmapTextureAtlas(getTextureManager(), 32, 32, TextureOptions.DEFAULT);
        
			bufferedAtlas = new BuildableBitmapTextureAtlas(getTextureManager(), 2048, 512, TextureOptions.NEAREST);
			
			emptyAtlas.load();
			
			//Create resources for the glow ring and the particles
			glowRingRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(bufferedAtlas, this, "glow_ring_final.png", 2, 1);

			particleRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(emptyAtlas, this, "particle_point.png", 0, 0);
				
			try {
			   // The buildable atlas must be packed before it can be loaded; a packing failure is
			   // only logged.
			   bufferedAtlas.build(new BlackPawnTextureAtlasBuilder<IBitmapTextureAtlasSource, BitmapTextureAtlas>(0, 0, 1));
			       bufferedAtlas.load();
			   } catch (TextureAtlasBuilderException e){
			       Debug.e(e);
			}
			
			// Bricks left from an earlier run are cleared before NumberBrick creates its resources
			// again.
			destroyBricks();
			
			//Create timer font
			BitmapTextureAtlas textureAtlas = new BitmapTextureAtlas(getTextureManager(), 256, 256, TextureOptions.BILINEAR);
	        
			// The 28-point black timer font is also passed to NumberBrick, which uses it for the
			// brick digits.
			FontFactory.setAssetBasePath("Fonts/CASans/");
			this.timerFont = FontFactory.createFromAsset(getFontManager(), textureAtlas, this.getAssets(), "CA Sans-Regular.ttf", 28, true, Color.BLACK);
	        NumberBrick.createResources(this, camera, this.timerFont);
			
			// Bold 40-point grey font, loaded right away.
			doneFont = FontFactory.create(getFontManager(), getTextureManager(), 256, 256, TextureOptions.DEFAULT, Typeface.create(Typeface.DEFAULT, Typeface.BOLD), 40, Color.rgb(65, 65, 65));
			doneFont.load();
	        
		} catch (Exception e){
			Log.w(logTag, "Problem creating resources");
			Debug.e(e);
		}
    }

	  
    /**
     * Builds the scene: center, physics world, knob with spring behavior, base and particles,
     * texts, logo, a copy tap area, bricks and a contact listener. Runs once from the engine timer
     * after loadResources.
     */
    private void initSceneObjects() {
    	try {
    		//Create new scene and place the background
    		this.mEngine.registerUpdateHandler(new FPSLogger());

			scene = new Scene();
			scene.setBackground(new Background(1, 1, 1));
			
			//Gets the current marginVertical to offset the center
			marginVertical = this.resolutionPolicy.getMarginVertical();
			centerX = screenWidth/2;
			centerY = screenHeight/2 + marginVertical;
			
			//Create a world to be handled by the physics engine
			physicsWorld = new PhysicsWorld(new Vector2(0, 0), false);
			
			//The center in physics world units, used as target for the forces
			physicsCenterX = centerX/32;
			physicsCenterY = centerY/32;
			
			//Create the entities	
			middleKnob = new Sprite(centerX,centerY,middleKnobRegion, this.getVertexBufferObjectManager()){
				@Override
				protected void preDraw(GLState pGLState, Camera pCamera){
					super.preDraw(pGLState, pCamera);
					pGLState.enableDither();
				}
			};			
			//Create the glow ring
			glowRing = new AnimatedSprite(centerX,centerY, glowRingRegion, this.getVertexBufferObjectManager());
			glowRing.setSize(238, 238);
			glowRing.animate(1000);
			
			//knob texture
			knob = new Sprite(centerX,centerY, knobRegion, this.getVertexBufferObjectManager())
			{
				@Override
				public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY)
				{
					// Local touch coordinates are shifted by knobRadius so handleKnobTouch gets
					// offsets from the knob center.
					return handleKnobTouch(pSceneTouchEvent, pTouchAreaLocalX-knobRadius, pTouchAreaLocalY-knobRadius);
				}
				@Override
				protected void onManagedUpdate(final float pSecondsElapsed)
				{
					super.onManagedUpdate(pSecondsElapsed);
				//force should be directed towards the center and dependent on the distance to keep the sprite at the center of the screen.
					if(pointerId == -1){
						float knobX = knobBody.getPosition().x;
						float knobY = knobBody.getPosition().y;
						
						// Pull grows with distance from the center in meters.
						float forceX = knobPullStrength * (physicsCenterX - knobX);
						float forceY = knobPullStrength* (physicsCenterY- knobY);
						float forceLength = (float) Math.sqrt(forceX*forceX + forceY*forceY);
						
						float velocityX = knobBody.getLinearVelocity().x;
						float velocityY = knobBody.getLinearVelocity().y;
						float velocityLength = (float) Math.sqrt(velocityX*velocityX + velocityY*velocityY);
						
						// Above 1 m/s, a fixed 800 is subtracted along the direction of motion as
						// damping.
						if(velocityLength > 1.0f) {
							forceX -= (velocityX / velocityLength) * knobSpringStrength;
							forceY -= (velocityY / velocityLength) * knobSpringStrength;
						}else if(forceLength < 0.1f * knobSpringStrength) {
							knobBody.setLinearVelocity(0.0f, 0.0f);
							knob.setPosition(centerX,centerY);
							forceX = 0.0f;
							forceY = 0.0f;
						}
						// Force is applied at the body's own position, so it causes no spin, and
						// it wakes the body.
						knobBody.applyForce(forceX, forceY, knobX, knobY, true);
				      }    		
				}
			};
			// Knob is scaled to 174/350 of its texture height; a 350-high texture gives 174x174.
			knob.setSize(knob.getHeight()*174/350, knob.getHeight()*174/350);
			middleKnob.setSize(knob.getHeight()-6, knob.getHeight()-6);
			// Example: height 174 gives radius 87 and margin 43.5.
			knobRadius = knob.getHeight()/2;
			knobMargin = knobRadius/2; //On a side
			
			//button texture with label
			buttonKnob = new Sprite(knobRadius, knobRadius, buttonKnobRegion, this.getVertexBufferObjectManager());
			//pressed button texture
			buttonKnobPressed = new Sprite(knobRadius, knobRadius, buttonKnobPressedRegion, this.getVertexBufferObjectManager());
			buttonKnob.setSize(buttonKnob.getHeight()*93/350, buttonKnob.getHeight()*93/350);
			// The pressed sprite has zero size, so when it replaces the button during a press only
			// doneText remains visible.
			buttonKnobPressed.setSize(0,0);
			
			knob.attachChild(buttonKnob);
			
			//The area where the knob can move
			knobMinY = marginVertical + knobMargin;
			knobMaxY = centerY  + knobMargin;
			knobMinX = knobMargin;
			knobMaxX = screenWidth  - knobMargin;
			
			//Register the knob as touchable area
            scene.setOnSceneTouchListener(this);
            scene.registerTouchArea(knob);
            scene.setTouchAreaBindingOnActionDownEnabled(true);
            

			//Create a different base knob depending on the TimeParam
			if(hasTimer){
				baseKnob = new Sprite(centerX,centerY,baseKnobRegion, this.getVertexBufferObjectManager());
				baseKnob.setSize(238, 266);
				baseKnob.setPosition(baseKnob.getX(), baseKnob.getY() - 13.0f);
				scene.attachChild(baseKnob);
				createTheSnake();
				scene.attachChild(middleKnob);
			} else {
				baseKnob = new Sprite(centerX,centerY,baseKnobRegion, this.getVertexBufferObjectManager());
				scene.attachChild(baseKnob);
				createThePulseCircle();
				scene.attachChild(middleKnob);
			}
			
			//put the timer/button on the center of middleKnob
			if(hasTimer){
				//start timer
				startTimer();
				// Timer text holds up to 4 characters, enough for values such as ":30", and sits
				// 1.5 radii from the center at half scale.
				timerText = new Text(centerX, centerY-(knobRadius*1.5f), this.timerFont,"",("TIME".length()), this.getVertexBufferObjectManager());
				timerText.setScale(0.5f);
				scene.attachChild(timerText);
				
				doneText = new Text(centerX, centerY, timerFont, getString(R.string.DONE), new TextOptions(HorizontalAlign.CENTER), this.getVertexBufferObjectManager());
				doneText.setScale(0.7f);
				doneText.setX(buttonKnob.getWidth()/2);
				doneText.setY(buttonKnob.getHeight()/2);
				buttonKnob.attachChild(doneText);
				// Logo offset from the center by the base height minus the logo bitmap height.
				logoSprite = new Sprite(centerX,centerY-(baseKnob.getHeight()-logoSource.mBitmap.getHeight()), logoRegion, this.getVertexBufferObjectManager());
				scene.attachChild(logoSprite);
				
				// The knob is attached last so it draws above the base, text and logo.
				scene.attachChild(knob);
			} else {
				doneText = new Text(0, 0, timerFont, getString(R.string.NEW), this.getVertexBufferObjectManager());
				doneText.setScale(0.7f);
				doneText.setX(buttonKnob.getWidth()/2);
				doneText.setY(buttonKnob.getHeight()/2);
				buttonKnob.attachChild(doneText);
				// Without a timer the logo sits at 1.5 times its bitmap height from the scene
				// origin.
				logoSprite = new Sprite(centerX,logoSource.mBitmap.getHeight()*1.5f, logoRegion, this.getVertexBufferObjectManager());
				scene.attachChild(logoSprite);
				
				scene.attachChild(knob);
			}

			//Create a body for the knob
			knobBody = PhysicsFactory.createCircleBody(physicsWorld, knob, BodyType.DynamicBody,
					PhysicsFactory.createFixtureDef(1, 0.9f, 0.5f));
			// This tag is what the contact listener checks to spot knob contacts.
			knobBody.setUserData("knob");
			//Connect the physics body to the entity
			physicsConnector = new PhysicsConnector(knob, knobBody, true, false);
			physicsWorld.registerPhysicsConnector(physicsConnector);
			//Attach all the mechanisms described for the physics world
			scene.registerUpdateHandler(physicsWorld);
			
			//Place a transparent rectangle on top of the texts
			float margin = camera.getWidth() * 0.04f * 2;
			float offY = camera.getHeight() - margin - (camera.getHeight()*0.05f);			
			
			// Invisible 300x80 touch area over the code digits; a press opens the copy popup.
			Rectangle bottomRect = new Rectangle(this.centerX, offY, 300,80, this.getVertexBufferObjectManager()){
				@Override
				public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY)
				{
					switch(pSceneTouchEvent.getAction()){
		            	case TouchEvent.ACTION_DOWN:
		            		{
		            			Log.i(logTag, "Touched");
		            			showTapToCopyPopup();
		            			break;
		            		}
		            	}
					
					return true;
				}
			};
		    // Alpha 0 hides it while it still takes touches.
		    bottomRect.setColor(0.0f, 0.0f, 0.0f, 0.0f);
		    scene.attachChild(bottomRect);
		    scene.registerTouchArea(bottomRect);
		    
			//Build the structure for colliding bricks!
			NumberBrick.createScene(scene, physicsWorld);
			NumberBrick.set(code);

            // The first contact between knob and brick, in either fixture order, stops later timer
            // ticks from rebuilding the bricks.
            physicsWorld.setContactListener(new ContactListener() {
            	@Override
                public void beginContact(Contact contact) {
                    // Get the bodies involved in the collision
                    Body bodyA = contact.getFixtureA().getBody();
                    Body bodyB = contact.getFixtureB().getBody();
                    // Check what bodies are involved within the collision
                    if (bodyA.getUserData() == "brick" && bodyB.getUserData() == "knob") {
                        Log.i(logTag, "Collision detected between brick and knob, set regenerateBricks to false");
                        regenerateBricks = false;
                    } else if (bodyA.getUserData() == "knob" && bodyB.getUserData() == "brick") {
                        Log.i(logTag, "Collision detected between brick and knob, set regenerateBricks to false");
                        regenerateBricks = false;
                    }
                }
            	
				@Override
				public void preSolve(Contact arg0, Manifold arg1) {
				}
				
				@Override
				public void postSolve(Contact arg0, ContactImpulse arg1) {
				}

				@Override
				public void endContact(Contact arg0) {
				}
            });
              		
			
    	} catch (Exception e) {
    		// A failure here is only logged, so the engine may switch to a partly built scene.
    		Log.w(logTag, "Couldn't Create Scene");
    	}
    }
        
    /**
     * Called from the timer thread with each new code.
     */
    public void reGenerateBricks(String s) {
    	NumberBrick.set(s);
	}
    
    /**
     * Scene changes run on the update thread so they do not overlap a frame in progress. The snake
     * is rebuilt, then the middle knob or glow ring, timerText and knob are detached and attached
     * again so they draw above the new snake.
     */
    public void reSetSnake()
    {
    	this.runOnUpdateThread(new Runnable(){
	    	@Override
	    	public void run() {
	    		try {

	    			Generator.this.scene.detachChild(Generator.this.snakeParticles);
	    			createTheSnake();
	    		} catch (Exception e){
	    			Log.d(logTag, "Snake could not be reset: "+e.getMessage());
	    		}
	    		try {
	    			if(hasTimer)
	    				Generator.this.scene.detachChild(Generator.this.middleKnob);
	    			else
	    				Generator.this.scene.detachChild(Generator.this.glowRing);
	    			Generator.this.scene.detachChild(Generator.this.knob);
	    			Generator.this.scene.detachChild(Generator.this.timerText);
	    			
	    			if(hasTimer)
	    				Generator.this.scene.attachChild(Generator.this.middleKnob);
	    			else
	    				Generator.this.scene.attachChild(Generator.this.glowRing);
		    		Generator.this.scene.attachChild(Generator.this.timerText);
	    			Generator.this.scene.attachChild(Generator.this.knob);
	    		} catch (Exception e) {
	    			Log.d(logTag, "Knob could not be reattached: "+e.getMessage());
	    		}
	    	}	
	    });	
	}
    
    public void destroyBricks(){
    	//Detach every former brick
    	NumberBrick.clear();
    }

    /**
     * Touch point is the knob position plus the center offset, clamped to the drag bounds; e.g. x
     * 10 with knobMinX 43.5 becomes 43.5.
     */
    private boolean handleKnobTouch(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
		//Get the touch point id
		final int currectPointID = pSceneTouchEvent.getPointerID();
		//Clamp the touch point to the area the knob may move in
		final float x = Math.max(knobMinX, Math.min(knobMaxX, knob.getX()+pTouchAreaLocalX));
		final float y = Math.max(knobMinY, Math.min(knobMaxY, knob.getY()+pTouchAreaLocalY));
		switch(pSceneTouchEvent.getAction()){
			case TouchEvent.ACTION_DOWN:
				// Only the first pointer to press the knob captures it; other pointers fall
				// through and return false.
				if(pointerId == -1){
					//Save the id of the first touched point
		            pointerId = currectPointID;
					Log.i(logTag, "Inital knob = "+Float.toString(knob.getX())+","+Float.toString(knob.getY()));
					Log.i(logTag, "Inital knobbody = "+Float.toString(knobBody.getPosition().x)+","+Float.toString(knobBody.getPosition().y));
					knobMoved = false;
					
					// The button is swapped for the zero-size pressed sprite and doneText moved
					// onto it, on the update thread.
					this.runOnUpdateThread(new Runnable(){
	    	        	
	    		    	@Override
	    		    	public void run() {
	    		    		try{
	    		    			knob.detachChild(buttonKnob);
	    		    			buttonKnob.detachChild(doneText);
	    		    			knob.attachChild(buttonKnobPressed);
	    		    				    		        
	    		    			doneText.setPosition(buttonKnobPressed.getHeight()/2, buttonKnobPressed.getWidth()/2);
	    		    			buttonKnobPressed.attachChild(doneText);
	    		    				    		        
	    		    		}catch (IllegalStateException e) {
	    						e.printStackTrace();
	    					}
	    		    	}
	    		    });

					return true;
				}
				break;
			case TouchEvent.ACTION_UP:
			case TouchEvent.ACTION_CANCEL:
				// Only the capturing pointer can release; clearing pointerId turns the spring pull
				// back on.
				if(pointerId == currectPointID){
					//revert to not pressed state
					pointerId = -1;
									
					//A tap without moving the knob finishes the activity
					if(!knobMoved){
						finishActivity();
					}
					
					// The normal button and its label are restored after release.
					this.runOnUpdateThread(new Runnable(){
	    		    	
	    		    	@Override
	    		    	public void run() {
	    		    		try	{
	    		    			buttonKnobPressed.detachChild(doneText);
	    		    			knob.detachChild(buttonKnobPressed);
	    		    			knob.attachChild(buttonKnob);    		    			    		        
	    		    			doneText.setPosition(buttonKnob.getHeight()/2, buttonKnob.getWidth()/2);
	    		    			buttonKnob.attachChild(doneText);	    		    			    		        
	    		    		} catch (IllegalStateException e) {
	    						e.printStackTrace();
	    					}
	    		    	}
	    		    });
	    		    
					return true;
				}
				break;
	        default:
	            //Verify that's the same point that was first touched
	            if(pointerId == currectPointID) {
	            	// The body is moved straight to the clamped finger point in meters, e.g. x 160
	            	// becomes 5 m.
	            	knobBody.setTransform(x / 32, y / 32, 0);
	            	// The drag counts as movement once it goes more than half the margin from
	            	// center, e.g. 21.75 units for margin 43.5.
	            	if(!knobMoved){
            			float tempKnobX = x - centerX;
            			float tempKnobY = y - centerY;
            			float dist = (float) Math.sqrt((tempKnobX * tempKnobX) + (tempKnobY * tempKnobY));
            			if(dist > (knobMargin)/2){
            				knobMoved = true;
	                	}
	            	}
	            	return true;
	            }
	            break;
	        }
	       	 return false;
	}
    
	@Override
	protected void onPause(){
		try {
			finishActivity();
		} catch(Exception e){
			Log.w(logTag, "Couldn't destroy Activity onPause "+e);
		}
		super.onPause();
	}

	//============================================================
    // TOUCH AND OTHER HANDLERS
    //============================================================
    
	@Override
	public boolean onSceneTouchEvent(Scene scene, TouchEvent pSceneTouchEvent) {
		//Get the current touched point id
		final int currectPointID = pSceneTouchEvent.getPointerID();
		if(pointerId == currectPointID){
			switch(pSceneTouchEvent.getAction()){
	            case TouchEvent.ACTION_UP:
	            case TouchEvent.ACTION_CANCEL:
					//Revert to not pushed state
					pointerId = -1;
					this.runOnUpdateThread(new Runnable(){	    		    	
	    		    	@Override
	    		    	public void run() {
	    		    		knob.detachChild(buttonKnobPressed);
	    		    		knob.attachChild(buttonKnob);
	    		    	}
	    		    });
	
	            	break;
            }
		}
        return false;
	}

	/**
	 * Back finishes the activity; false is returned for every key, including back.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishActivity();         
        } 
        return false;
    }

	@Override    
    public void onBackPressed()
    {
		finishActivity();
    }
    
    /**
     * Sets the static flag in QuaterenApplication, stops the countdown and finishes; cancelTimer
     * tolerates a null timer, so repeated calls (back then onPause) are harmless to it.
     */
    public void finishActivity() {
		QuaterenApplication.gameFlag = 1;
		cancelTimer();
		finish();
    }
    
    /**
     * Inflates the mode menu and copy popup views, hides two mode rows based on the card-type
     * checks in Util, and sets up the custom action bar with its back and mode buttons. onCreate
     * calls it twice, and the second call replaces the views and listeners.
     */
    private void initViews() {
    	layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		modeMenuView = layoutInflater.inflate(R.layout.menu_layout, null,false);
		identifyIcon = (ImageView) modeMenuView.findViewById(R.id.imageViewIdentity);
		signIcon = (ImageView) modeMenuView.findViewById(R.id.imageViewSign);
		transSignIcon = (ImageView) modeMenuView.findViewById(R.id.imageViewTransSign);
		respondIcon = (ImageView) modeMenuView.findViewById(R.id.imageViewRespond);
		identifyLayout = (RelativeLayout) modeMenuView.findViewById(R.id.rel_layout_identify);
		signLayout = (RelativeLayout) modeMenuView.findViewById(R.id.rel_layout_sign);
		transSignLayout = (RelativeLayout) modeMenuView.findViewById(R.id.rel_layout_transsign);
		respondLayout = (RelativeLayout) modeMenuView.findViewById(R.id.rel_layout_respond);
		
		menuInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		tapCopyView = menuInflater.inflate(R.layout.menu_tap_copy, null,false);
		tapCopyLayout = (RelativeLayout) tapCopyView.findViewById(R.id.RelativeLayoutTapCopy);
		
		//Hide the transaction signing and respond modes for accounts that are neither MasterCard nor Visa
		if(!Util.isMasterCard(selectedAccount) && !Util.isVisa(selectedAccount)){
			transSignLayout.setVisibility(View.GONE);
			respondLayout.setVisibility(View.GONE);
    	}
		
		// The custom grey action bar is set up first; its text view is kept as the anchor for the
		// copy popup.
		actionBarSherlock.getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBarSherlock.getActionBar().setCustomView(R.layout.action_bar_grey);
		actionBarText = actionBarSherlock.getActionBar().getCustomView().findViewById(R.id.action_bar_text);
		((TextView) findViewById(R.id.action_bar_text)).setText(R.string.EMVGENERATOR);
				
		((Button) findViewById(R.id.menu_button)).setOnClickListener(new OnClickListener() {
	    	
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	
		((Button) findViewById(R.id.mode_button)).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.i(logTag, "Show mode Popup");
				showModePopup(v);
			}
		});
	}
    
    /**
     * Hides all four mode tick icons; the view argument is not used.
     */
    public void setUnchecked(View v){
    	identifyIcon.setVisibility(View.INVISIBLE);
    	signIcon.setVisibility(View.INVISIBLE);
    	transSignIcon.setVisibility(View.INVISIBLE);
    	respondIcon.setVisibility(View.INVISIBLE);
    }
    
    /**
     * Marks identify as chosen, then calls switchContent, which finishes the activity; finish does
     * not stop this method, so the mode is still saved.
     */
    public void clickOne(View v){
    	modePopup.dismiss();
    	setUnchecked(v);
    	identifyIcon.setVisibility(View.VISIBLE);
    	switchContent(MODE2_IDENTIFY);
    	otpLib.setMode(MODE2_IDENTIFY);
    }
    
    public void clickTwo(View v){
    	modePopup.dismiss();
    	setUnchecked(v);
    	signIcon.setVisibility(View.VISIBLE);
    	switchContent(MODE1_SIGN);
    	otpLib.setMode(MODE1_SIGN);
    }

    public void clickThree(View v){
    	modePopup.dismiss();
    	setUnchecked(v);
    	transSignIcon.setVisibility(View.VISIBLE);
    	switchContent(MODE2_TDS);
    	otpLib.setMode(MODE2_TDS);
    }

    public void clickFour(View v){
    	modePopup.dismiss();
    	setUnchecked(v);
    	respondIcon.setVisibility(View.VISIBLE);
    	switchContent(MODE3_RESPOND);
    	otpLib.setMode(MODE3_RESPOND);
    }
    
    /**
     * Copies the current code; below API 11 the android.text clipboard is used, otherwise a
     * plain-text ClipData, and failures are only logged.
     */
    @SuppressWarnings("deprecation")
	public void clickTapCopy(View v){
    	tapCopyPopup.dismiss();
    	try {
    		// Below API 11 the android.text clipboard is used; failures are only logged.
    		if(Build.VERSION.SDK_INT < 11){
    			ClipboardManager myCp = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
    			myCp.setText(code);
    		} else {
    			android.content.ClipboardManager cm = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
    			android.content.ClipData clip = android.content.ClipData.newPlainText("Code", code);
    			cm.setPrimaryClip(clip);
    		}
    	} catch(Exception e){
    		Log.d(logTag, "Could not copy text: "+e.getMessage());
    	}
    }

	/**
	 * Ignores the mode argument and finishes the activity, so a mode change takes effect only when
	 * the generator is opened again.
	 */
	public void switchContent(int i) {	
		try {
			finishActivity();
		} catch(Exception e){
			Log.d(logTag, "Couldn't kill activity");
		}
	}
	
	@Override
	public void onResumeGame() {
		super.onResumeGame();
	}
	
	@Override
	public void onPauseGame() {		
		super.onPauseGame();
	}

	
	/**
	 * Refreshes the account and mode rows, ticks the stored mode (unknown values tick identify),
	 * then shows the menu below the tapped view; outside touches dismiss it through the
	 * interceptor.
	 */
	public void showModePopup(View v){
		try	{
			Log.i(logTag, "Checking current account");
			checkCurrentAccount();
			setUnchecked(v);
			mode = otpLib.getMode();
			if(mode == MODE2_IDENTIFY)
				identifyIcon.setVisibility(View.VISIBLE);
			else if (mode == MODE1_SIGN)
				signIcon.setVisibility(View.VISIBLE);
			else if (mode == MODE3_RESPOND)
				respondIcon.setVisibility(View.VISIBLE);
			else if (mode == MODE2_TDS)
				transSignIcon.setVisibility(View.VISIBLE);
			else
				identifyIcon.setVisibility(View.VISIBLE);
				 
			Log.i(logTag, "Showing popup");
			// A fresh popup is made on each call, reusing the one inflated menu view.
			modePopup = new PopupWindow(getApplicationContext());		
			//Explicitly set transparent background
			modePopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));	 
			//Touch modal
			modePopup.setTouchable(true);
			modePopup.setFocusable(true);
			modePopup.setOutsideTouchable(true);	 
			//Outside touch even listener
			modePopup.setTouchInterceptor(new OnTouchListener() {
			   @Override
			   public boolean onTouch(View v, MotionEvent event) {
				  if(event.getAction() == MotionEvent.ACTION_OUTSIDE){
					 modePopup.dismiss();
					 return true;
				  }
				  return false;
			   }
			});
			modePopup.setWidth(LayoutParams.WRAP_CONTENT);
			modePopup.setHeight(LayoutParams.WRAP_CONTENT);
			//Remove outside touch
			modePopup.setOutsideTouchable(false);
			modePopup.setContentView(modeMenuView);
			modePopup.showAsDropDown(v, 0, 0);
		} catch(Exception e){
			Log.d(logTag, "Problem sowing popup Menu: "+e.getMessage());
		}
	}
	
	/**
	 * Called from the engine touch thread, so the popup is built and shown on the UI thread,
	 * anchored to the action bar text.
	 */
	public void showTapToCopyPopup(){
		this.runOnUiThread(new Runnable(){
	    	
        	@Override
	    	public void run() {
	    		try	{
	    			Log.i(logTag, "Showing Tap to Copy Popup");
	    			tapCopyPopup = new PopupWindow(getApplicationContext());		
	    			//Explicitly set transparent background
	    			tapCopyPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));	 
	    			//Touch modal
	    			tapCopyPopup.setTouchable(true);
	    			tapCopyPopup.setFocusable(true);
	    			tapCopyPopup.setOutsideTouchable(true);	 
	    			//Outside touch even listener
	    			tapCopyPopup.setTouchInterceptor(new OnTouchListener() {
	    			   @Override
	    			   public boolean onTouch(View v, MotionEvent event) {
	    				  if(event.getAction() == MotionEvent.ACTION_OUTSIDE){
	    					 tapCopyPopup.dismiss();
	    					 return true;
	    				  }
	    				  return false;
	    			   }
	    			});
	    			tapCopyPopup.setWidth(LayoutParams.WRAP_CONTENT);
	    			tapCopyPopup.setHeight(LayoutParams.WRAP_CONTENT);
	    			//Remove outside touch
	    			tapCopyPopup.setOutsideTouchable(false);
	    			tapCopyPopup.setContentView(tapCopyView);
	    			tapCopyPopup.showAsDropDown(actionBarText, 0, 0);
	    		} catch(Exception e){
	    			Log.d(logTag, "Could not open copy text popup: "+e.getMessage());
	    		}
	    	}
       
		});
	}
	
	/**
	 * Reloads the selected account and shows or hides the two card-only mode rows to match it.
	 */
	public void checkCurrentAccount(){
			
			selectedAccount = otpLib.getSelectedAccount();
			//Show the transaction signing and respond modes only for MasterCard or Visa accounts
			if(!Util.isMasterCard(selectedAccount) && !Util.isVisa(selectedAccount)){
				transSignLayout.setVisibility(View.GONE);
				respondLayout.setVisibility(View.GONE);
	    	} else {
	    		transSignLayout.setVisibility(View.VISIBLE);
				respondLayout.setVisibility(View.VISIBLE);
	    	}
	}

    //============================================================
    // INNER CLASSES
    //============================================================
	public class BitmapTextureSource implements IBitmapTextureAtlasSource {
		
		public Bitmap mBitmap = null;
		public int mTextureX;
		public int mTextureY;
		
		public BitmapTextureSource(Bitmap pBitmap, int pTextureX, int pTextureY) {
			mBitmap = pBitmap;
			mTextureX = pTextureX;
			mTextureY = pTextureY;
		}

		@Override
		public Bitmap onLoadBitmap(Config config) {
			return mBitmap;
		}

		@Override
		public int getTextureX() {
			return mTextureX;
		}

		@Override
		public int getTextureY() {
			return mTextureY;
		}

		@Override
		public int getTextureWidth() {
			// Size is taken live from the bitmap, so the region matches the scaled logo.
			return mBitmap.getWidth();
		}

		@Override
		public int getTextureHeight() {
			return mBitmap.getHeight();
		}

		@Override
		public void setTextureX(int pTextureX) {
			// Used for nothing
		}

		@Override
		public void setTextureY(int pTextureY) {
			// Used for nothing
		}

		@Override
		public void setTextureWidth(int width) {
			// Used for nothing
		}

		@Override
		public void setTextureHeight(int height) {
			// Used for nothing			
		}

		@Override
		public BitmapTextureSource deepCopy() {
			return new BitmapTextureSource(mBitmap, mTextureX, mTextureY);
		}

		@Override
		public Bitmap onLoadBitmap(Config config, boolean arg1) {
			return mBitmap;
		}
		
		
	}

	/**
	 * Nothing is loaded here; loading is put off to the engine timer in onPopulateScene.
	 */
	@Override
	public void onCreateResources(OnCreateResourcesCallback pOnCreateResourcesCallback) {
        pOnCreateResourcesCallback.onCreateResourcesFinished();
	}

	private void createScene() {
		this.mainScene = new Scene();
		this.mainScene.setBackground(new Background(1, 1, 1));
	}

	@Override
	public void onCreateScene(OnCreateSceneCallback pOnCreateSceneCallback) {
		// The blank scene lets the engine start while the progress dialog covers it.
		this.createScene();

    	pOnCreateSceneCallback.onCreateSceneFinished(this.mainScene);
	}

	@Override
	public void onPopulateScene(Scene pScene, OnPopulateSceneCallback pOnPopulateSceneCallback) {
		
		// One-shot handler: after one second it unregisters itself, loads resources, builds the
		// scene, switches to it and removes the progress dialog.
		this.mEngine.registerUpdateHandler(new TimerHandler(1f, new ITimerCallback() {                         
			public void onTimePassed(final TimerHandler pTimerHandler) {
				Generator.this.mEngine.unregisterUpdateHandler(pTimerHandler);
              			
				// Load everything required for the next scene.
				loadResources();
				initSceneObjects();
					
				// Finally switch to the new scene.
        		Generator.this.mEngine.setScene(scene);		
        		progressDialog.dismiss();
            }
		}));
		
		// Population reports finished at once; the real content arrives when the timer above
		// fires.
		pOnPopulateSceneCallback.onPopulateSceneFinished();
	}
}
