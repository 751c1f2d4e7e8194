/*
 * Checked exception type that carries only a message string, nothing else.
 */
package org.lorvetra.andy.inputservice.event.exception;

public class InjectError extends Exception {

    public InjectError(String message) {
        super(message);
    }
}
