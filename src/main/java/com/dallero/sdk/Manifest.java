package com.dallero.sdk;

public final class Manifest {
    public static final class permission {
        /**
         * This string names the app package, not com.dallero.sdk.
         */
        public static final String C2D_MESSAGE="com.lorvemex.grapes2.permission.C2D_MESSAGE";
    }
}
