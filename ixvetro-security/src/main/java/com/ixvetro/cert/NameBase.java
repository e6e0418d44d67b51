/*
 * Holds one public string value; two objects of the exact same class are equal when those values
 * are equal.
 */
package com.ixvetro.cert;

public class NameBase {
    public String value;

    public boolean equals(Object other) {
        if (other == null || getClass() != other.getClass()) { return false; }
        NameBase dn = (NameBase) other;
        // A null value here throws NullPointerException, while a null value on the other object
        // gives false.
        return value.equals(dn.value);
    }
}
