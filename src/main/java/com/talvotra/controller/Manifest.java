/*
 * Holds the app-specific C2D_MESSAGE permission name as a compile-time constant.
 */
package com.talvotra.controller;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.talvotra.controller.permission.C2D_MESSAGE";
    }
}
