package com.ixvetro.utils;

/**
 * Holds an integer value.
 */

public class IntHolder {

	/**
	 * Object initialized to the integer value.
	 * 
	 * @param value
	 *            The integer value of this IntHolder object.
	 */
	public IntHolder(int value) {
		// Set once here; the field is final.
		this.value = value;
	}

	/**
	 * This is the integer value held by this object.
	 */
	public final int value;

}
