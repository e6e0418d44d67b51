/*
 * Stores resumable sessions and finds them again by server host name and port.
 */
package com.ixvetro.SSL;

public interface HostSessionStore
{
    void put(String hostname, int port, SessionParams session);
    SessionParams get(String hostname, int port);
}
