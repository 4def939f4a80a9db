// Stand-in for the host program's result of a bulk REMOVE; the host is not rebuilt here.
package com.mileren.server.blobstore;

import java.io.Serializable;

public class BlobStoreRemoveBulkOperationResult extends BlobStoreBulkOperationResult {

    public BlobStoreRemoveBulkOperationResult(Serializable id, Throwable exception) {
        super(id, exception);
    }
}
