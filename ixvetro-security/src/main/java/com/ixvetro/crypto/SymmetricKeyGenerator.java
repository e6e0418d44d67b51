/*
 * Declares an empty class with no fields, constructors or methods.
 */
package com.ixvetro.crypto;

public class SymmetricKeyGenerator {
}
