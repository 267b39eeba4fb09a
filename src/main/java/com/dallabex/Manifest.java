/*
 * Holds the app's custom permission name as a constant for code.
 */
package com.dallabex;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.dallabex.permission.C2D_MESSAGE";
    }
}
