/*
 * Splits a full scan of one object type into parallel segments, one per container index. Each
 * segment becomes an FDFContainerIterator that shares this FDFManager.
 */
package com.mileren.blobstore.storagehandler;

import com.mileren.datasource.DataIterator;
import com.mileren.server.blobstore.BlobStoreGetBulkOperationResult;
import com.mileren.server.blobstore.BlobStoreObjectType;
import com.j_spaces.core.cache.offHeap.storage.BlobStoreSegmentedParallelIterator;

public class FDFParallelContainerIterator extends BlobStoreSegmentedParallelIterator {

    private final FDFManager fdfManager;
    private final BlobStoreObjectType objectType;

    public FDFParallelContainerIterator(FDFManager fdfManager, int numOfContainers, BlobStoreObjectType objectType) {
        super(numOfContainers);
        this.fdfManager = fdfManager;
        this.objectType = objectType;
    }

    public FDFManager getFdfManager() {
        return fdfManager;
    }

    /**
     * The segment number is passed straight through as the container index.
     */
    @Override
    public DataIterator<BlobStoreGetBulkOperationResult> createDataIteratorForSegmen(int segmentNumber) {
        return new FDFContainerIterator(fdfManager, segmentNumber, objectType);
    }
}
