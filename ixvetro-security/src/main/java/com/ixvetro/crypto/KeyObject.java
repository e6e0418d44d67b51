/*
 * Minimal key contract: an algorithm name, clearing in place and a public clone.
 */
package com.ixvetro.crypto;

public interface KeyObject
                extends Cloneable {

   public String getAlgorithmName();

   public void clear();

   public Object clone();

}
