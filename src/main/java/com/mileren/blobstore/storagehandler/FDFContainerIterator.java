package com.mileren.blobstore.storagehandler;

import com.mileren.datasource.DataIterator;
import com.mileren.server.blobstore.BlobStoreGetBulkOperationResult;
import com.mileren.server.blobstore.BlobStoreObjectType;
import com.sandisk.fdf.type.FDFObjectOp;

import java.util.Iterator;

/**
 * Iterates the entries of one container. Each entry comes as a result whose id is the stored key
 * as text, the way the handler writes keys (id.toString().getBytes()), with its data.
 */
public class FDFContainerIterator implements DataIterator<BlobStoreGetBulkOperationResult> {

    private final Iterator<FDFObjectOp> enumerator;

    /**
     * For one of the DATA or SYNC containers.
     */
    public FDFContainerIterator(FDFManager fdfManager, int containerIndex, BlobStoreObjectType objectType) {
        this.enumerator = objectType == BlobStoreObjectType.SYNC ? fdfManager.createFDFSyncEnumerator(containerIndex)
                : fdfManager.createFDFDataEnumerator(containerIndex);
    }

    /**
     * For the single SYNC_OVERFLOW, METADATA or ADMIN container.
     */
    public FDFContainerIterator(FDFManager fdfManager, BlobStoreObjectType objectType) {
        switch (objectType) {
            case SYNC_OVERFLOW:
                this.enumerator = fdfManager.createFDFSyncOverflowEnumerator();
                break;
            case METADATA:
                this.enumerator = fdfManager.createFDFMetaDataEnumerator();
                break;
            default:
                this.enumerator = fdfManager.createFDFAdminEnumerator();
                break;
        }
    }

    @Override
    public boolean hasNext() {
        return enumerator.hasNext();
    }

    @Override
    public BlobStoreGetBulkOperationResult next() {
        FDFObjectOp op = enumerator.next();
        return new BlobStoreGetBulkOperationResult(new String(op.getKey()), op.getData(), null);
    }

    /**
     * The container's enumerator holds nothing to release.
     */
    @Override
    public void close() {
    }
}
