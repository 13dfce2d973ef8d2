package com.quateren.otp1.generator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.quateren.aotp.lib.ProvisioningServerTest;
import com.quateren.otp1.AppTestSupport;
import com.quateren.otp1.R;
import com.quateren.otp1.StartActivity;
import com.quateren.server.ProvisioningServer;

import org.andengine.engine.camera.Camera;
import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.text.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.TreeMap;


/** The AndEngine generator screen (memory class 40 or more) for a TOTP account that needs no PIN. */
@RunWith(RobolectricTestRunner.class)
public class GeneratorTest {
	private ProvisioningServer server;
	private ActivityController<Generator> controller;
	private Generator generator;

	@Before
	public void setUp() throws Exception {
		server = new ProvisioningServer(0, "bob:77:totp").start();
		AppTestSupport.lib();
		AppTestSupport.provision(server, "bob", "77", "7356278");
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(40);
	}

	@After
	public void tearDown() {
		if (controller != null && !generator.isFinishing()) controller.pause();
		server.stop();
	}

	@Test
	public void generateFromIdentifyShowsTheCodeOnBricks() throws Exception {
		long counter = System.currentTimeMillis() / 30000;
		start(generateIntent());
		String shown = bricks();
		assertTrue(shown, shown.equals(rfcTotp(counter)) || shown.equals(rfcTotp(counter + 1)));
	}

	@Test
	public void timedCodeRenewsWithTheNextPeriodsCode() throws Exception {
		renewed();
	}

	@Test
	public void aCodeSetDuringTheScrambleIsTheOneThatStays() throws Exception {
		Intent intent = generateIntent();
		intent.putExtra("timeLeft", "30");	// the code is not renewed while the test runs
		start(intent);
		AppTestSupport.await(() -> tick() && NumberBrick.randomRounds < 5);
		NumberBrick.set("123456");
		assertEquals("123456", bricks());
		Thread.sleep(1200);	// the first scramble's timer, had it kept running, would have scrambled again by now
		tick();
		assertEquals(6, NumberBrick.randomRounds);
		assertEquals("123456", shown());
	}

	@Test
	public void tapToCopyCopiesTheCurrentCode() throws Exception {
		String code = renewed();
		tap(160, 420);	// the code area above the bricks' row
		shadowOf(Looper.getMainLooper()).idle();
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		popup.findViewById(R.id.RelativeLayoutTapCopy).performClick();
		ClipboardManager cm = (ClipboardManager) generator.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(code, cm.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void knobDragsAndSpringsBackAndATapCloses() throws Exception {
		start(generateIntent());
		bricks();
		Camera camera = generator.getEngine().getCamera();
		float cx = camera.getWidth() / 2, cy = camera.getHeight() / 2;
		IEntity knob = knob();
		touch(MotionEvent.ACTION_DOWN, cx, cy);
		touch(MotionEvent.ACTION_MOVE, cx + 60, cy);
		tick();
		assertEquals(cx + 60, knob.getX(), 1);
		touch(MotionEvent.ACTION_UP, cx + 60, cy);
		assertFalse(generator.isFinishing());
		AppTestSupport.await(() -> tick() && Math.abs(knob.getX() - cx) < 1);
		tap(cx, cy);
		assertTrue(generator.isFinishing());
	}

	/** Generate from Mode1_identity; the started intent's extras parcelled as on a device. */
	private Intent generateIntent() throws Exception {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		((Button) start.findViewById(R.id.generate_button)).performClick();
		Intent intent = shadowOf(start).getNextStartedActivity();
		assertEquals(Generator.class.getName(), intent.getComponent().getClassName());
		Parcel p = Parcel.obtain();
		p.writeBundle(intent.getExtras());
		p.setDataPosition(0);
		intent.replaceExtras(p.readBundle());
		p.recycle();
		return intent;
	}

	private void start(Intent intent) {
		controller = Robolectric.buildActivity(Generator.class, intent).setup();
		generator = controller.get();
	}

	/** Starts Generator with the previous period's code and 1 s left; returns the code the bricks show once renewed. */
	private String renewed() throws Exception {
		Intent intent = generateIntent();
		long counter = System.currentTimeMillis() / 30000;
		intent.putExtra("code", rfcTotp(counter - 1));
		intent.putExtra("timeLeft", "1");
		start(intent);
		assertEquals(rfcTotp(counter - 1), bricks());
		String renewed = bricks();
		// the code of the period at renewal: the one started from, or the next if the clock crossed it meanwhile
		assertTrue(renewed, renewed.equals(rfcTotp(counter)) || renewed.equals(rfcTotp(System.currentTimeMillis() / 30000)));
		return renewed;
	}

	/** Runs the engine until the bricks' random rounds have ended; returns their digits, left to right. */
	private String bricks() throws Exception {
		AppTestSupport.await(() -> tick() && NumberBrick.randomRounds < 6);
		AppTestSupport.await(() -> tick() && NumberBrick.randomRounds == 6);
		return shown();
	}

	/** The digits the bricks show now, left to right. */
	private String shown() {
		TreeMap<Float, String> digits = new TreeMap<Float, String>();
		Entity scene = generator.getEngine().getScene();
		for (int i = 0; i < scene.getChildCount(); i++) {
			IEntity e = scene.getChildByIndex(i);
			if (e instanceof Sprite && ((Entity) e).getChildCount() == 1 && ((Entity) e).getChildByIndex(0) instanceof Text)
				digits.put(e.getX(), ((Text) ((Entity) e).getChildByIndex(0)).getText().toString());
		}
		return String.join("", digits.values());
	}

	/** A down and up at scene point (x, y), dispatched to the render surface. */
	private void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	private void touch(int action, float x, float y) {
		View view = generator.findViewById(R.id.generator_rendersurfaceview);
		Camera camera = generator.getEngine().getCamera();
		float px = x * view.getWidth() / camera.getWidth();
		float py = (camera.getHeight() - y) * view.getHeight() / camera.getHeight();
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, px, py, 0));
	}

	/** The knob: the sprite holding the button sprite with the DONE/NEW text. */
	private IEntity knob() {
		Entity scene = generator.getEngine().getScene();
		for (int i = 0; i < scene.getChildCount(); i++) {
			IEntity e = scene.getChildByIndex(i);
			if (e instanceof Sprite && ((Entity) e).getChildCount() > 0 && ((Entity) e).getChildByIndex(0) instanceof Sprite
					&& ((Entity) ((Entity) e).getChildByIndex(0)).getChildByIndex(0) instanceof Text)
				return e;
		}
		throw new AssertionError("no knob");
	}

	/** Lets the engine tick (looper time) for 40 ms; AppTestSupport.await alone does not move looper time. */
	private static boolean tick() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
		return true;
	}

	private String rfcTotp(long counter) throws Exception {
		return ProvisioningServerTest.rfcTotp(server.getSecret("bob"), counter);
	}
}
