/*
 * Declares the app-specific permission name under Manifest.permission.
 */
package com.quasarel.snchat;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.quasarel.snchat.permission.C2D_MESSAGE";
    }
}
