// Stand-in for the host program's iterator over a store's segments; the host is not rebuilt here.
package com.j_spaces.core.cache.offHeap.storage;

import com.mileren.datasource.DataIterator;
import com.mileren.server.blobstore.BlobStoreGetBulkOperationResult;

import java.util.NoSuchElementException;

/**
 * Walks segments 0..n-1 in turn, each through the iterator the subclass makes for it, and closes
 * each one once it is used up.
 */
public abstract class BlobStoreSegmentedParallelIterator implements DataIterator<BlobStoreGetBulkOperationResult> {

    private final int numberOfSegments;
    private int segment = -1;
    private DataIterator<BlobStoreGetBulkOperationResult> current;

    protected BlobStoreSegmentedParallelIterator(int numberOfSegments) {
        this.numberOfSegments = numberOfSegments;
    }

    public abstract DataIterator<BlobStoreGetBulkOperationResult> createDataIteratorForSegmen(int segmentNumber);

    @Override
    public boolean hasNext() {
        while (current == null || !current.hasNext()) {
            close();
            if (++segment >= numberOfSegments) {
                return false;
            }
            current = createDataIteratorForSegmen(segment);
        }
        return true;
    }

    @Override
    public BlobStoreGetBulkOperationResult next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return current.next();
    }

    @Override
    public void close() {
        if (current != null) {
            current.close();
            current = null;
        }
    }
}
