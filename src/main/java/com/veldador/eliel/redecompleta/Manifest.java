/*
 * Holds the C2D_MESSAGE permission name as a string constant.
 */
package com.veldador.eliel.redecompleta;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.veldador.eliel.redecompleta.permission.C2D_MESSAGE";
    }
}
