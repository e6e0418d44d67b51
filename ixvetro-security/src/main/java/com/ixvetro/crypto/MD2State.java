/*
 * Holds the progress of one MD2 computation: the 16-byte chaining state, the running checksum, the
 * partly filled input block and its fill position.
 */
package com.ixvetro.crypto;

final class MD2State extends DigestBase.DigestState {
    private final MD2 owner;
    byte[] state;
    byte[] checksum;
    byte[] buffer;
    int bufferPos;

    MD2State(MD2 owner) {
        // DigestState is an inner class of DigestBase, so its constructor needs the owning digest
        // as enclosing instance.
        owner.super();
        this.owner = owner;
        this.state = new byte[16];
        this.checksum = new byte[16];
        this.buffer = new byte[16];
    }

    public void reset () {
        System.arraycopy (MD2.getZeroBlock (), 0, state, 0, state.length);
        System.arraycopy (MD2.getZeroBlock (), 0, checksum, 0, checksum.length);
        System.arraycopy (MD2.getZeroBlock (), 0, buffer, 0, buffer.length);
        bufferPos = 0;
    }
    public Object clone () {
        MD2State o = new MD2State(this.owner);
        this.copyTo(o);
        return o;
    }
    public void copyTo (DigestBase.DigestState o) {
        // Only an exact MD2State is accepted, and values are copied into the target's own arrays,
        // so the two states never share storage.
        if (this.getClass() != o.getClass())
            throw new IllegalArgumentException("MD2State required");
        MD2State o1 = (MD2State )o;
        o1.bufferPos = this.bufferPos;
        System.arraycopy (this.state, 0, o1.state, 0, 16);
        System.arraycopy (this.checksum, 0, o1.checksum, 0, 16);
        System.arraycopy (this.buffer, 0, o1.buffer, 0, 16);
        
    }
}
