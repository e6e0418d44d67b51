package com.ixvetro.utils;

import java.math.BigInteger;

/**
 * Thrown when data carries a version other than the expected one.
 */


public class VersionMismatchException extends CertificateException {

    /**
     * No detail message.
     */
    public VersionMismatchException(){}


    public VersionMismatchException(String name){
        super(name);
    }

    public VersionMismatchException(BigInteger ver, int expected){
        // For example, ver 3 and expected 2 give "Got version 3 instead of 2.".
        this("Got version " + ver + " instead of " + expected + ".");
    }

}
