// Stand-in for the signalling client's exception (library not served).
package org.protoojs.droid;

public class ProtooException extends Exception {
    public ProtooException(String message) {
        super(message);
    }
}
