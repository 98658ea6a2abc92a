// Stand-in for Chaquopy (its runtime cannot run outside Android): runs src/main/python with the machine's python3.
package com.chaquo.python;

/** Stand-in for Chaquopy's PyException: a Python exception, with the message "TypeName: str(e)". */
public class PyException extends RuntimeException {
    public PyException(String message) {
        super(message);
    }
}
