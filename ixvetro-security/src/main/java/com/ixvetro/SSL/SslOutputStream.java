/*
 * Abstract OutputStream base adding no state; subclasses must still implement write(int).
 */
package com.ixvetro.SSL;

import java.io.OutputStream;

public abstract class SslOutputStream extends OutputStream {

    public SslOutputStream() {
        super();
    }
    
}
