/*
 * Stand-in for AndEngine (not served by any registry): something the engine or an entity updates on
 * each tick with the seconds elapsed.
 */
package org.andengine.engine.handler;

public interface IUpdateHandler {

	void onUpdate(float pSecondsElapsed);

	void reset();
}
