// Stand-in for Chaquopy (its runtime cannot run outside Android): runs src/main/python with the machine's python3.
package com.chaquo.python;

/**
 * Stand-in for Chaquopy's PyObject: a module (callAttr calls one of its functions in the python3
 * process of {@link Python}), or a returned value, which keeps only its str().
 */
public class PyObject {
    final String module;
    final String str;

    PyObject(String module, String str) {
        this.module = module;
        this.str = str;
    }

    /** The function's result; Java null for Python None. A Python exception throws PyException. */
    public PyObject callAttr(String name, Object... args) {
        return Python.getInstance().call(module, name, args);
    }

    @Override
    public String toString() {
        return str;
    }
}
