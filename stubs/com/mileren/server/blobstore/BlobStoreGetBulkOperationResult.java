// Stand-in for the host program's result of a read (bulk GET or iteration); the host is not rebuilt here.
package com.mileren.server.blobstore;

import java.io.Serializable;

public class BlobStoreGetBulkOperationResult extends BlobStoreBulkOperationResult {
    private final Serializable data;

    /**
     * position: where the entry lies in the store; the stand-in keeps none.
     */
    public BlobStoreGetBulkOperationResult(Serializable id, Serializable data, Object position) {
        super(id, null);
        this.data = data;
    }

    public Serializable getData() {
        return data;
    }
}
