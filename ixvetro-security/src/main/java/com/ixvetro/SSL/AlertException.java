package com.ixvetro.SSL;

import java.io.IOException;

/** IOException that may carry the description of the alert that caused it.
 *
 */
public class AlertException extends IOException {
	/**
	 * Stays null unless the package-private constructor that takes a description was used.
	 */
	public AlertDescription  alertDescription;

	public AlertException() {
		super();
	}

	public AlertException(String msg) {
		super(msg);
	}

	/**
	 * Package-private; Alert uses it to report a fatal alert it received together with its
	 * description.
	 */
	AlertException(String msg, AlertDescription description) {
		super(msg);
		this.alertDescription = description;
	}
}
