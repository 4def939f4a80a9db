// Stand-in for the host program's bulk request; the host is not rebuilt here.
package com.mileren.server.blobstore;

import java.io.Serializable;

/**
 * Keeps Object's identity equality: two requests for the same id are two requests.
 */
public class BlobStoreBulkOperationRequest {
    private final BlobStoreBulkOperationType opType;
    private final Serializable id;
    private final Serializable data;

    public BlobStoreBulkOperationRequest(BlobStoreBulkOperationType opType, Serializable id, Serializable data) {
        this.opType = opType;
        this.id = id;
        this.data = data;
    }

    public BlobStoreBulkOperationType getOpType() {
        return opType;
    }

    public Serializable getId() {
        return id;
    }

    public Serializable getData() {
        return data;
    }
}
