/*
 * Exception that keeps alert records keyed by protocol version string, so a catcher can fetch the
 * alert for its protocol; getters look up "TLS1", "SSL_TLS" or "SSL3" and return null when absent.
 */
package com.ixvetro.SSL;

import java.util.Hashtable;

public final class ProtocolAlertException extends AlertException {
	private final Hashtable alerts = new Hashtable();
	public int code = 0;
	public ProtocolAlertException(
		String msg,
		String version,
		Alert alert) {
		// Delegates with code 0, matching the field's default.
		this(msg, version, alert, 0);
	}
	public ProtocolAlertException(
		String msg,
		String version,
		Alert alert,
		int code) {
		super(msg);
		alerts.put(version, alert);
		this.code = code;
	}
	/**
	 * A second call with the same version replaces the earlier alert.
	 */
	public void setAlert(String version, Alert alert) {
		alerts.put(version, alert);
	}
	public Alert getTls1Alert() {
		return (Alert) alerts.get("TLS1");
	}
	public Alert getSslTlsAlert() {
		return (Alert) alerts.get("SSL_TLS");
	}
	public Alert getSsl3Alert() {
		return (Alert) alerts.get("SSL3");
	}
}
