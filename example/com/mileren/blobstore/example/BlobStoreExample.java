package com.mileren.blobstore.example;

import com.mileren.blobstore.storagehandler.SanDiskBlobStoreHandler;
import com.mileren.blobstore.storagehandler.SanDiskBlobStoreRecoveryHelper;
import com.mileren.datasource.DataIterator;
import com.mileren.internal.server.space.recovery.direct_persistency.StorageConsistencyModes;
import com.mileren.server.blobstore.BlobStoreBulkOperationRequest;
import com.mileren.server.blobstore.BlobStoreBulkOperationType;
import com.mileren.server.blobstore.BlobStoreConfig;
import com.mileren.server.blobstore.BlobStoreGetBulkOperationResult;
import com.mileren.server.blobstore.BlobStoreObjectType;
import com.j_spaces.core.cache.offHeap.recovery.BlobStoreRecoveryHelper;

import java.util.Arrays;
import java.util.List;

import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * Does the space's part, and no more: loads the plug-in from example/blobstore-example.xml, has
 * the recovery helper choose the space instance's device, starts the handler and stores a few
 * entries through it. Arguments: space instance name, partitions, backups.
 */
public class BlobStoreExample {

    public static void main(String[] args) {
        String name = args.length > 0 ? args[0] : "example_container1:example";
        int partitions = args.length > 1 ? Integer.parseInt(args[1]) : 1;
        int backups = args.length > 2 ? Integer.parseInt(args[2]) : 0;

        FileSystemXmlApplicationContext context = new FileSystemXmlApplicationContext("example/blobstore-example.xml");
        SanDiskBlobStoreHandler handler = context.getBean(SanDiskBlobStoreHandler.class);
        SanDiskBlobStoreRecoveryHelper helper = (SanDiskBlobStoreRecoveryHelper) handler.getProperties()
                .get(BlobStoreRecoveryHelper.BLOB_STORE_RECOVERY_HELPER_PROPERTY_NAME);
        helper.initialize(name, partitions, backups);
        StorageConsistencyModes state = helper.getStorageState();
        System.out.println("device: " + helper.getFreeDevice().getDeviceName() + ", storage state: " + state);

        // A start that does not end with Consistent leaves the storage Inconsistent: the next one is cold.
        helper.setStorageState(StorageConsistencyModes.Inconsistent);
        try {
            handler.initialize(new BlobStoreConfig(name, state == StorageConsistencyModes.Consistent));
        } catch (Throwable refused) {
            System.out.println("start refused:");
            for (Throwable t = refused; t != null; t = t.getCause()) {
                if (t.getMessage() != null) {
                    System.out.println("  " + t.getMessage());
                }
            }
            System.exit(1);
        }

        for (int i = 0; i < 3; i++) {
            handler.add("entry" + i, ("value" + i).getBytes(), BlobStoreObjectType.DATA);
        }
        System.out.println("entry0: " + new String((byte[]) handler.get("entry0", null, BlobStoreObjectType.DATA)));
        handler.replace("entry0", "replaced".getBytes(), null, BlobStoreObjectType.DATA);
        handler.remove("entry2", null, BlobStoreObjectType.DATA);
        List<BlobStoreBulkOperationRequest> bulk = Arrays.asList(
                new BlobStoreBulkOperationRequest(BlobStoreBulkOperationType.ADD, "bulk0", "b".getBytes()),
                new BlobStoreBulkOperationRequest(BlobStoreBulkOperationType.REMOVE, "entry1", null));
        System.out.println("bulk results: " + handler.executeBulk(bulk, BlobStoreObjectType.DATA, true).size());

        int count = 0;
        DataIterator<BlobStoreGetBulkOperationResult> iterator = handler.iterator(BlobStoreObjectType.DATA);
        while (iterator.hasNext()) {
            iterator.next();
            count++;
        }
        iterator.close();
        System.out.println("entries: " + count);

        helper.setStorageState(StorageConsistencyModes.Consistent);
        handler.close();
        context.close();
    }
}
