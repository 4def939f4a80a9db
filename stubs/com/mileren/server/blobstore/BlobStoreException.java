// Stand-in for the host program's storage error; the host is not rebuilt here.
package com.mileren.server.blobstore;

public class BlobStoreException extends RuntimeException {

    public BlobStoreException(String message) {
        super(message);
    }

    public BlobStoreException(Throwable cause) {
        super(cause);
    }

    public BlobStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
