/*
 * Holds the name of the app's cloud-to-device messaging permission as a constant.
 */
package com.ixtator.eisentasks;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.ixtator.eisentasks.permission.C2D_MESSAGE";
    }
}
