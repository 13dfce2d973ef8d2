package com.quateren.otp1.generator;

import android.util.Log;

import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;

import java.util.Timer;
import java.util.TimerTask;

import org.andengine.engine.camera.Camera;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.text.Text;
import org.andengine.entity.text.TextOptions;
import org.andengine.extension.physics.box2d.PhysicsConnector;
import org.andengine.extension.physics.box2d.PhysicsFactory;
import org.andengine.extension.physics.box2d.PhysicsWorld;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.texture.TextureOptions;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.ui.activity.LayoutGameActivity;
import org.andengine.util.adt.align.HorizontalAlign;

/**
 * This class handles the creation of the display box2d objects responsible for
 * displaying the generated code.<br/>
 * It exports methods for displaying, unloading and restarting.
 */
public class NumberBrick {
	/**
	 * All static state is shared by every brick. createResources and createScene must run before
	 * set; otherwise the constructor's exception is caught and logged and the brick stays half
	 * built.
	 */
	private static String brickName = "brick";
	private static float brickWidth, margin, topMargin, brickGap;
	private static Camera camera;
	private static LayoutGameActivity gameActivity;
	private static PhysicsWorld physicsWorld;
	private static ITextureRegion brickRegion;
	private static Font font;
	private static Scene scene;
	private Sprite sprite;
	private Body body;
	private PhysicsConnector connector;
	private static NumberBrick[] bricks = null;
	Text text;
	private static Timer timer;
	static int randomRounds = 6;

	/**
	 * Store references for use when creating the brick.
	 * 
	 * @param activity
	 *            reference to the activity.
	 * @param cam
	 *            reference to the camera scene.
	 * @param fnt
	 *            reference to the loaded font.
	 */
	public static void createResources(LayoutGameActivity activity, Camera cam, Font fnt) {
		gameActivity = activity;
		camera = cam;
		font = fnt;

		// The atlas is 2048 by 256, so brick.png must fit inside that area at the origin.
		BitmapTextureAtlas textureAtlas = new BitmapTextureAtlas(activity.getTextureManager(), 2048, 256, TextureOptions.BILINEAR);
		textureAtlas.addEmptyTextureAtlasSource(0, 0, 2048, 256);
		brickRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(textureAtlas, activity, brickName + ".png", 0, 0);

		textureAtlas.load();
		font.load();
	}

	/**
	 * Assign scene and physicsWorld variables.
	 * 
	 * @param mainScene
	 *            instance of the scene.
	 * @param world
	 *            reference to the physics world.
	 */
	public static void createScene(Scene mainScene, PhysicsWorld world) {
		// Set up our scene resources
		scene = mainScene;
		physicsWorld = world;
	}

	/**
	 * Work out the spacing between bricks and the starting offset.
	 * 
	 * @param count The number of bricks to display.
	 */
	public static void calculateBrickSpacingAndOffset(int count) {
		margin = camera.getWidth() * .04f;
		topMargin = margin * 2;
		brickGap = 0;
		// Example: a 480-wide camera and 8 bricks give margin 19.2, topMargin 38.4 and brickWidth
		// (480 - 38.4) / 8 = 55.2. A count of 0 makes the float division give Infinity rather than
		// throw.
		brickWidth = (camera.getWidth() - margin * 2 - ((count - 1) * brickGap)) / count;
	}

	/**
	 * Create a single brick.
	 * 
	 * @param character The character to display on the brick.
	 * @param brickNumber The order ordinal of the brick.
	 */
	public NumberBrick(char character, int brickNumber) {
		/*
		 * Note we do not lock the view thread when manipulating the display
		 * elements here because it is done as part of a thread operation (see
		 * set).
		 */

		try {
			float leftMargin = margin + brickWidth / 2;

			sprite = new Sprite(0, 0, brickRegion, gameActivity.getVertexBufferObjectManager());
			// Height scales with width so the image keeps its aspect ratio.
			sprite.setSize(brickWidth, (brickWidth * sprite.getHeight()) / sprite.getWidth());

			float height = camera.getHeight() - topMargin - sprite.getHeight() / 2;
			// Positions are sprite centres. With brickWidth 55.2, brick 0 sits at x 46.8 and brick
			// 1 at 102; with brickGap 0 the gap term adds nothing.
			sprite.setPosition(leftMargin + (brickWidth * brickNumber) + (brickGap * (brickNumber - 1)), height);

			scene.attachChild(sprite);

			text = new Text(0, 0, font, Character.toString(character), new TextOptions(HorizontalAlign.CENTER), gameActivity.getVertexBufferObjectManager());

			// Text coordinates are local to the sprite, so this centres the character on the
			// brick.
			text.setPosition(sprite.getWidth() / 2, sprite.getHeight() / 2);

			sprite.attachChild(text);

			// Density 1, elasticity .9, friction .5.
			final FixtureDef objectFixtureDef = PhysicsFactory.createFixtureDef(1, .9f, .5f);

			body = PhysicsFactory.createBoxBody(physicsWorld, sprite, BodyDef.BodyType.DynamicBody, objectFixtureDef);
			body.setLinearDamping(6.5f);
			body.setUserData("brick");

			// The sprite follows the body's position but not its rotation.
			connector = new PhysicsConnector(sprite, body, true, false);
			physicsWorld.registerPhysicsConnector(connector);
		} catch (Exception e) {
			Log.d("NumberBrick", "Couldn't create the brick");
		}
	}

	/**
	 * Destroy and delete a brick.
	 */
	public void destroy() {
		try {
			// Box2D bodies must not be changed during a world step, so removal is queued on the
			// update thread. The connector is unregistered before the body is destroyed, so it no
			// longer updates the sprite from that body.
			gameActivity.runOnUpdateThread(new Runnable() {
				@Override
				public void run() {
					physicsWorld.unregisterPhysicsConnector(connector);
					physicsWorld.destroyBody(body);
					scene.detachChild(sprite);
				}
			});
		} catch (Exception e) {
			Log.d("NumberBrick", "Joint could not be destroyed: " + e);
		}
	}

	/**
	 * Set a given code value to the bricks start an animation.
	 * 
	 * @param code
	 *            The code to display on the bricks.
	 */
	public static void set(final String code) {
		// clear() only queues the old bricks' removal. This runnable is queued after it, so the
		// old bricks are removed before the new ones are built.
		clear();

		try {
			gameActivity.runOnUpdateThread(new Runnable() {
				@Override
				public void run() {
					final int length = code.length();
					bricks = new NumberBrick[length];

					calculateBrickSpacingAndOffset(length);

					for (int i = 0; i < length; i++)
						bricks[i] = new NumberBrick(code.charAt(i), i);

					// An earlier set's scramble stops here; the rounds start over.
					cancelTimer();
					randomRounds = 6;
					timer = new Timer();

					// Fires after 150 ms and then every 150 ms: six ticks of random digits, then
					// the real code on the seventh, about 1.05 s in all.
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							if (randomRounds > 0) {
								randomRounds--;

								try {
									for (int i = 0; i < length; i++) {
										// Math.random() * 10 truncated to int gives a digit from 0
										// to 9.
										String randomChar = Integer.toString((int) (Math.random() * 10) + 0);
										bricks[i].text.setText(randomChar);
									}
								} catch (Exception e) {
									cancelTimer();
									Log.w("NumberBrick", "Couldn't load random char into brick");
									e.printStackTrace();
								}
							} else {
								try {
									for (int i = 0; i < length; i++) {
										String fixedChar = Character.toString(code.charAt(i));
										bricks[i].text.setText(fixedChar);
									}

									cancelTimer();
									// randomRounds is also reset when the next set starts its timer.
									randomRounds = 6;
								} catch (Exception e) {
									cancelTimer();
									Log.w("NumberBrick", "Couldn't load code into brick");
									e.printStackTrace();
								}
							}
						}
					}, 150, 150);
				}
			});
		}

		catch (Exception e) {
			cancelTimer();
			Log.e("NumberBrick", "Failure creating the bricks: " + e.getMessage());
		}
	}

	/**
	 * Cancel the animation timer for the display elements.
	 */
	private static void cancelTimer() {
		// A null timer throws on cancel and the exception is swallowed here; either block leaves
		// timer null.
		try {
			timer.cancel();
			timer.purge();
			timer = null;
		} catch (Exception e) {

		}

		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}

	}

	/**
	 * Clear out the display elements.
	 */
	public static void clear() {
		if (bricks != null) /* Just to avoid reclearing */{
			try {
				for (NumberBrick brick : bricks) {
					if (brick != null)
						brick.destroy();
				}
			} catch (Exception e) {
				Log.e("NumberBrick", "Failure clearing the bricks: " + e.getMessage());
			}
			// The bodies are removed later on the update thread; the array is dropped now, before
			// that removal has run.
			bricks = null;
			Log.i("NumberBrick", "Code cleared.");
		}
	}
}
