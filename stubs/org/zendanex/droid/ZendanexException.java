// Stand-in for the SFU client library's exception.
package org.zendanex.droid;

public class ZendanexException extends Exception {
    public ZendanexException(String message) {
        super(message);
    }
}
