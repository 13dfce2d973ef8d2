/*
 * Stand-in for AndEngine (not served by any registry): called by a TimerHandler when its time is up.
 */
package org.andengine.engine.handler.timer;

public interface ITimerCallback {

	void onTimePassed(TimerHandler pTimerHandler);
}
