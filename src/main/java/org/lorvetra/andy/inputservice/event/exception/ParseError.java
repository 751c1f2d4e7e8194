/*
 * A second checked exception type, also holding just a message string.
 */
package org.lorvetra.andy.inputservice.event.exception;

public class ParseError extends Exception {

    public ParseError(String message) {
        super(message);
    }
}
