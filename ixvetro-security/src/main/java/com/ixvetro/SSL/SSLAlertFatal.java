/*
 * Alert exception carrying distinguished names, which start as an empty array rather than null.
 */
package com.ixvetro.SSL;

import com.ixvetro.cert.DistinguishedName;

public class SSLAlertFatal
    extends AlertException {

  public DistinguishedName[] certificates = new DistinguishedName[0];
  
  public SSLAlertFatal () {}
  public SSLAlertFatal (String msg) { super(msg); }
}
