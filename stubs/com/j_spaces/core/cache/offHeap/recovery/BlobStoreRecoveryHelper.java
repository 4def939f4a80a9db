// Stand-in for the host program's recovery helper base class; the host is not rebuilt here.
package com.j_spaces.core.cache.offHeap.recovery;

import com.mileren.internal.server.space.recovery.direct_persistency.StorageConsistencyModes;

/**
 * The space finds a handler's helper in its properties under BLOB_STORE_RECOVERY_HELPER_PROPERTY_NAME.
 */
public abstract class BlobStoreRecoveryHelper {

    public static final String BLOB_STORE_RECOVERY_HELPER_PROPERTY_NAME = "blobStoreRecoveryHelper";

    public abstract void initialize(String spaceName, int numberOfPartitions, int numberOfBackups);

    public abstract StorageConsistencyModes getStorageState();

    public abstract void setStorageState(StorageConsistencyModes storageConsistencyMode);

    public abstract boolean isPerInstancePersistency();
}
