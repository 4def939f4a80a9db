// Stand-in for the host program's result of a bulk REPLACE; the host is not rebuilt here.
package com.mileren.server.blobstore;

import java.io.Serializable;

public class BlobStoreReplaceBulkOperationResult extends BlobStoreBulkOperationResult {

    public BlobStoreReplaceBulkOperationResult(Serializable id, Throwable exception) {
        super(id, exception);
    }
}
