/*
 * Unchecked exception with an optional message and no other state.
 */
package com.ixvetro.utils;

public class InternalRuntimeException extends RuntimeException {
    public InternalRuntimeException () { }
    public InternalRuntimeException (String s) { super (s); }
}
