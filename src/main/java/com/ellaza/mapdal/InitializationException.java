/*
 * A checked exception that carries only a message; WorldManager.init throws it when NativeEnv has
 * not been initialized.
 */
package com.ellaza.mapdal;

/** Thrown when an SDK part is created or initialised before what it needs is ready. */
public class InitializationException extends Exception {
    private static final long serialVersionUID = 1L;

    public InitializationException(String message) {
        super(message);
    }
}
