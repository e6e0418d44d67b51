/*
 * Empty abstract base with only a protected constructor; CipherEngine extends it.
 */
package com.ixvetro.crypto;

public abstract class CipherBase
{
    protected CipherBase() 
    { }
}
