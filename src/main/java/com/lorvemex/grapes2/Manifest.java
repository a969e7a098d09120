/*
 * Declares the app package's C2D_MESSAGE permission name as a constant.
 */
package com.lorvemex.grapes2;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.lorvemex.grapes2.permission.C2D_MESSAGE";
    }
}
