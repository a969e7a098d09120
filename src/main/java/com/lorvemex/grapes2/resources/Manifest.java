package com.lorvemex.grapes2.resources;

/**
 * Holds the same permission string as the com.lorvemex.grapes2 Manifest.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.lorvemex.grapes2.permission.C2D_MESSAGE";
    }
}
