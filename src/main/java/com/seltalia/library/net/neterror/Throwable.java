/*
 * Wraps a failure, keeping the cause's message or else its toString; importing it hides
 * java.lang.Throwable.
 */
package com.seltalia.library.net.neterror;

/**
 * A failed request (no connection, HTTP error, unreadable reply), as the callbacks receive it.
 */
public class Throwable extends Exception {

    public Throwable(java.lang.Throwable cause) {
        super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
    }
}
