/*
 * A checked exception for a required argument that is absent, with an optional message.
 */
package com.renravel.killerbunny.webplayer.command;

public class MissingArgumentException extends Exception {
    private static final long serialVersionUID = 1L;

    public MissingArgumentException() {
    }

    public MissingArgumentException(String detailMessage) {
        super(detailMessage);
    }
}
