package org.talsalix.first3d.utils.time;

import java.util.Enumeration;
import java.util.Vector;

import javax.media.j3d.Behavior;
import javax.media.j3d.Bounds;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.WakeupCondition;
import javax.media.j3d.WakeupOnElapsedFrames;
import javax.media.j3d.WakeupOnElapsedTime;

/**
 * The game clock: a behavior, living in its own branch group, that tells its listeners how many
 * milliseconds passed since the previous tick, once ticking has been started.
 */
public class TickBehavior extends Behavior {
	private Vector listeners = new Vector();
	private BranchGroup branchGroup = new BranchGroup();
	private WakeupCondition wakeupCondition;
	private boolean isTicking = false;
	private long lastTickTime;

	/**
	 * @param period milliseconds between two ticks, when not ticking on every frame.
	 * @param bounds scheduling bounds of the behavior.
	 * @param everyFrame true to tick once per rendered frame.
	 */
	public TickBehavior(long period, Bounds bounds, boolean everyFrame) {
		if (everyFrame) {
			// A frame count of 0 wakes the behavior on every frame.
			wakeupCondition = new WakeupOnElapsedFrames(0);
		} else {
			wakeupCondition = new WakeupOnElapsedTime(period);
		}
		setSchedulingBounds(bounds);
		branchGroup.addChild(this);
	}

	public void addTickerListener(TickerListener listener) {
		listeners.add(listener);
	}

	public BranchGroup getBranchGroup() {
		return branchGroup;
	}

	public void startTicking() {
		// Reset here so the first tick reports only the time since ticking started, not since
		// construction.
		lastTickTime = System.currentTimeMillis();
		isTicking = true;
	}

	public void initialize() {
		wakeupOn(wakeupCondition);
	}

	public void processStimulus(Enumeration criteria) {
		// Before startTicking, wakeups still arrive but listeners are not called.
		if (isTicking) {
			long now = System.currentTimeMillis();
			long timePassed = now - lastTickTime;
			lastTickTime = now;
			for (int i = 0; i < listeners.size(); i++) {
				((TickerListener) listeners.get(i)).tick(timePassed);
			}
		}
		// A Java 3D wakeup fires only once. Without re-arming it here, the clock would stop after
		// one tick.
		wakeupOn(wakeupCondition);
	}
}
