/*
 * Stores resumable sessions and finds them again by their session id.
 */
package com.ixvetro.SSL;

public interface IdSessionStore
{
    void put(SessionParams session);
    SessionParams get(SessionId id);
}
