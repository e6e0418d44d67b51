/*
 * Builds a certificate lookup from trust anchors and a certificate collection.
 */
package com.ixvetro.cert;

import java.util.Vector;

public interface PathBuilder {
	CertLookup build(Vector anchors, Vector certificates);
}
