// Stand-in for the host program's result of a bulk ADD; the host is not rebuilt here.
package com.mileren.server.blobstore;

import java.io.Serializable;

public class BlobStoreAddBulkOperationResult extends BlobStoreBulkOperationResult {

    public BlobStoreAddBulkOperationResult(Serializable id, Throwable exception) {
        super(id, exception);
    }
}
