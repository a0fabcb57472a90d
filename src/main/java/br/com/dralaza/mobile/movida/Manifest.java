/*
 * Holds the full name string of the app-specific C2D_MESSAGE permission.
 */
package br.com.dralaza.mobile.movida;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "br.com.dralaza.mobile.movida.permission.C2D_MESSAGE";
    }
}
