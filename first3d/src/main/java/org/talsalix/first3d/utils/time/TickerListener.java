package org.talsalix.first3d.utils.time;

/**
 * Anything that has to be moved forward by the game clock.
 */
public interface TickerListener {

	/**
	 * @param timePassed milliseconds since the previous tick.
	 */
	void tick(long timePassed);
}
