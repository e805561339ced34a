package com.lantanix.android.model;

/**
 * Represents a tracker event, either on the Sent/Received transfer tracker
 * or the shared tracker.
 */
public interface TrackerEvent {
	/**
	 * SendingBatch always reports OUT. SRTShare maps a MobCom IN share to IN and any other to OUT.
	 */
	public enum Direction {
		IN,
		OUT
	}
	/**
	 * Gets the type of the event (in or out)
	 * @return {@code Direction} enum
	 */
	public Direction getDirection();
	/**
	 * Gets the time the action happened
	 * @return the number of milliseconds since January 1, 1970 GMT represented
	 * by a long.
	 */
	public long getTime();
}
