/*
 * Common base for Finished messages, keeping the connection state that hashing needs.
 */
package com.ixvetro.SSL;

abstract class FinishedBase extends HandshakeMessage {
    protected ConnectionState context;
    
    public FinishedBase(ConnectionState context) {
	this.context = context;
    }
}
