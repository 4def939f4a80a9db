// Stand-in for the host program's bulk result; the host is not rebuilt here.
package com.mileren.server.blobstore;

import java.io.Serializable;

public abstract class BlobStoreBulkOperationResult {
    private final Serializable id;
    private final Throwable exception;

    protected BlobStoreBulkOperationResult(Serializable id, Throwable exception) {
        this.id = id;
        this.exception = exception;
    }

    public Serializable getId() {
        return id;
    }

    /**
     * The failure of this one operation, or null.
     */
    public Throwable getException() {
        return exception;
    }
}
