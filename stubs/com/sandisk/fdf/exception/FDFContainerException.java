// Stand-in for SanDisk's FDF (ZetaScale) flash key-value library, which cannot be had here.
package com.sandisk.fdf.exception;

public class FDFContainerException extends FDFException {

    public FDFContainerException(String message) {
        super(message);
    }
}
