/*
 * Holds the name of the app's C2D_MESSAGE permission as a string constant.
 */
package com.norrador.taxiapp.premtest;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.norrador.taxiapp.bnl.permission.C2D_MESSAGE";
    }
}
