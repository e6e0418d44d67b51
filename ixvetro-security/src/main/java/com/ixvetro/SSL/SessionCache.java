/*
 * Keeps resumable sessions in two separate tables, one keyed by host and port and one by the hex
 * form of the session id, each with an insertion-ordered list used for expiry. Each put stamps the
 * session to expire lifetime seconds later. Each get first runs purgeIfDue, which purges expired
 * sessions once the cleanup interval has passed, and then returns a match only if it is still
 * valid.
 */
package com.ixvetro.SSL;

import com.ixvetro.utils.ByteUtil;

import java.io.Serializable;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SessionCache
    implements HostSessionStore, IdSessionStore, Serializable {

  private Hashtable hostSessions;
  private Hashtable idSessions;
  private Vector hostOrder;
  private Vector idOrder;
  /**
   * Seconds a stored session stays usable, applied when it is put; changing it does not alter
   * sessions already stored.
   */
  public long lifetime;

  private long cleanupInterval;
  private long nextCleanup;

  private Object hostLock = new Object();
  private Object idLock = new Object();
  private Object cleanupLock = new Object();

  public SessionCache() {
    //Default cache time is 24 hours (60 * 60 * 24)
    lifetime = 86400;

    //Set a default of 60 minutes(60 * 60) between cleanups
    setCleanupInterval(3600);
  }

  public synchronized void clearHostSessions() {
    if (hostSessions != null) {
      Enumeration elements = hostSessions.elements();
      while (elements.hasMoreElements())
	((SessionParams) elements.nextElement()).wipeSecret();
      hostSessions.clear();
    }
    if (hostOrder != null) {
      Enumeration elements = hostOrder.elements();
      while (elements.hasMoreElements())
	((SessionParams) elements.nextElement()).wipeSecret();
      hostOrder.removeAllElements();
    }
  }

  public void put(String host, int port, SessionParams session) {
    // Host a and port 443 give the key "a:443"; a null host is written as "null".
    String key = (new StringBuffer(String.valueOf(host))).append(":")
	.append(port).toString();
    if (hostSessions == null)
      hostSessions = new Hashtable();
    hostSessions.put(key, session);
    if (hostOrder == null)
      hostOrder = new Vector();
    // lifetime is in seconds while setExpiry takes milliseconds, so 86400 becomes 86,400,000.
    session.setExpiry(lifetime * 1000);
    // The key is kept on the session so purge can remove its table entry.
    session.cacheKey = key;
    hostOrder.addElement(session);
  }

  public SessionParams get(String host, int port) {
    if (hostSessions == null)
      return null;
    purgeIfDue();
    String key = (new StringBuffer(String.valueOf(host))).append(":")
	.append(port).toString();
    SessionParams session = (SessionParams) hostSessions.get(key);
    return (session == null) ? null
	: session.isValid() ? session : null;
  }

  public synchronized void clearIdSessions() {
    if (idSessions != null) {
      Enumeration elements = idSessions.elements();
      while (elements.hasMoreElements())
	((SessionParams) elements.nextElement()).wipeSecret();
      idSessions.clear();
    }
    if (idOrder != null) {
      Enumeration elements = idOrder.elements();
      while (elements.hasMoreElements())
	((SessionParams) elements.nextElement()).wipeSecret();
      idOrder.removeAllElements();
    }
  }

  public void put(SessionParams session) {
    if (idSessions == null) {
      idSessions = new Hashtable();
    }
    // The key is the hex text of the id bytes, and get builds the same text, so two equal ids find
    // each other.
    idSessions.put(ByteUtil.toHex(session.sessionId.getSessionIdBytes()), session);
    if (idOrder == null) {
      idOrder = new Vector();
    }
    session.setExpiry(lifetime * 1000);
    idOrder.addElement(session);
  }

  public SessionParams get(SessionId id) {
    if (idSessions == null) {
      return null;
    }
    purgeIfDue();
    SessionParams session = (SessionParams) idSessions.get(ByteUtil.toHex(id.getSessionIdBytes()));
    return (session == null) ? null
	: session.isValid() ? session : null;
  }

  public void setCleanupInterval(long interval) {
    //Time is in seconds;
    cleanupInterval = interval;
    // Zero turns off automatic purging: purgeIfDue returns at once and purge schedules no further
    // run.
    if (interval == 0) {
      return;
    }
    //Convert to milliseconds, then get the number of milliseconds
    //since January 1, 1970 GMT.
    nextCleanup = (new Date()).getTime() + (interval * 1000);
  }

  void purgeIfDue() {
    if (cleanupInterval == 0) {
      return;
    }

    // The lock lets one caller at a time test the time and purge.
    synchronized (cleanupLock) {
      long now = (new Date()).getTime();
      if (now >= nextCleanup) {
	purge();
      }
    }
  }

  public void purge() {
    synchronized (idLock) {
      if (idSessions == null) {
	clearIdSessions();
      }
      else if (idOrder != null) {
	// Each list is scanned from its oldest entry and stops at the first valid session, so only the
	// expired run at the front is dropped and any later expired entries wait for a later pass.
	while (idOrder.size() > 0) {
	  SessionParams session = (SessionParams) idOrder.elementAt(0);
	  if (!session.isValid()) {
	    idSessions.remove(ByteUtil.toHex(session.getSessionId().getSessionIdBytes()));
	    idOrder.removeElementAt(0);
	  }
	  else {
	    break;
	  }
	}
      }
    }

    synchronized (hostLock) {
      if (hostSessions == null) {
	clearHostSessions();
      }
      else if (hostOrder != null) {
	while (hostOrder.size() > 0) {
	  SessionParams session = (SessionParams) hostOrder.elementAt(0);
	  if (!session.isValid()) {
	    hostSessions.remove(session.cacheKey);
	    hostOrder.removeElement(session);
	  }
	  else {
	    break;
	  }
	}
      }
    }

    if (cleanupInterval == 0) {
      return;
    }
    // The next run is counted from the end of this one, not from the time it was due.
    long now = (new Date()).getTime();
    nextCleanup = now + (cleanupInterval * 1000);
  }
}
