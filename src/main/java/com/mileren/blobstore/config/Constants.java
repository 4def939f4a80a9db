package com.mileren.blobstore.config;

/**
 * Property names, each paired with the default declared after it. The consistency-check default is
 * a String, while the thread-pool defaults are ints.
 */
public interface Constants {

    public final static String STORAGE_HANDLER = "com.mileren.blobstore.storagehandler";

    public final static String LICENSE_KEY_PATH = "com.gs.blobstore.license.path";
    public final static String LICENSE_KEY_PATH_LOCATION_DEFAULT = "../";

    public final static String BLOBSTORE_BULK_POOL_MIN_THREADS = "com.gs.blobstore.bulkPoolMinThreads";
    public final static int BLOBSTORE_BULK_POOL_MIN_THREADS_DEFAULT = 4;

    public final static String BLOBSTORE_BULK_POOL_MAX_THREADS = "com.gs.blobstore.bulkPoolMaxThreads";
    public final static int BLOBSTORE_BULK_POOL_MAX_THREADS_DEFAULT = 30;

    public final static String DISABLE_CONSISTENCY_LEVEL_CHECK = "com.gs.blobstore.disableConsistencyLevelCheck";
    public final static String DISABLE_CONSISTENCY_LEVEL_CHECK_DEFAULT = "false";

}
