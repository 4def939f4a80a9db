package com.mileren.blobstore.storagehandler;

import com.mileren.blobstore.config.SanDiskBlobStoreConfigurer;
import com.mileren.server.blobstore.BlobStoreConfig;
import com.mileren.server.blobstore.BlobStoreObjectType;
import com.sandisk.fdf.FDFClient;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.objenesis.ObjenesisStd;

import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * A handler started behind the FDF licence check: initialize is refused at the check, having
 * loaded the error table, made the bulk pool and the properties and handed the settings to the
 * FDF client; this does only what FDFManager's constructor does after the check. One per JVM.
 */
final class StartedHandler {

    static final String SPACE = "space";

    private static SanDiskBlobStoreHandler handler;
    private static File dir;

    static synchronized SanDiskBlobStoreHandler get() throws Exception {
        if (handler == null) {
            dir = Files.createTempDirectory("blobstore").toFile();
            handler = new SanDiskBlobStoreConfigurer().addDevices("[" + new File(dir, "flash") + "]")
                    .addVolumeDir(dir.getPath()).blobStoreDevicesMappingDir(dir.getPath())
                    .setBlobStoreCapacityGB(1).setBlobStoreCacheSizeMB(16).create();
            start(false);
        }
        return handler;
    }

    /**
     * Starts the handler again, as after close(); warm keeps what FDF saved at shutdown.
     */
    static void start(boolean warm) throws Exception {
        ((SanDiskBlobStoreRecoveryHelper) handler.getProperties()
                .get(SanDiskBlobStoreRecoveryHelper.BLOB_STORE_RECOVERY_HELPER_PROPERTY_NAME)).initialize(SPACE, 1, 0);
        assertThrows(Throwable.class, () -> handler.initialize(new BlobStoreConfig(SPACE, warm)));

        FDFClient client = FDFClient.getInstance();
        client.setProperty("FDF_FLASH_FILENAME", dir + File.separator + SPACE);
        client.setProperty("FDF_REFORMAT", warm ? "0" : "1");
        client.init(null);

        FDFManager manager = new ObjenesisStd().newInstance(FDFManager.class);
        set(manager, "dataContainers", manager.createGSFDFContainers(SPACE, BlobStoreObjectType.DATA, (Integer) get("numberOfDataContainers")));
        set(manager, "syncContainers", manager.createGSFDFContainers(SPACE, BlobStoreObjectType.SYNC, (Integer) get("numberOfSyncContainers")));
        set(manager, "gsMetadataContainer", manager.createGSFDFContainer(SPACE, BlobStoreObjectType.METADATA, 0));
        set(manager, "gsSyncOverflowContainer", manager.createGSFDFContainer(SPACE, BlobStoreObjectType.SYNC_OVERFLOW, 0));
        set(manager, "gsAdminContainer", manager.createGSFDFContainer(SPACE, BlobStoreObjectType.ADMIN, 0));
        set(handler, "fdfManager", manager);
    }

    private static Object get(String staticField) throws Exception {
        Field field = FDFManager.class.getDeclaredField(staticField);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
