/*
 * Holds the package's C2D_MESSAGE permission name as a constant that code can reference.
 */
package com.talnoria.memorizetraining;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.talnoria.memorizetraining.permission.C2D_MESSAGE";
    }
}
