// Stand-in for SanDisk's FDF (ZetaScale) flash key-value library, which cannot be had here.
package com.sandisk.fdf.exception;

public class FDFException extends Exception {

    public FDFException(String message) {
        super(message);
    }

    public FDFException(String message, Throwable cause) {
        super(message, cause);
    }
}
