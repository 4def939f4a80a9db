package com.mileren.blobstore.storagehandler;

import com.mileren.blobstore.config.SanDiskBlobStoreConfigurer;
import com.mileren.server.blobstore.BlobStoreConfig;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LicenceTest {

    @TempDir
    Path dir;

    @Test
    void startWithoutLicenceIsRefusedAndFreesTheSpacesDevice() {
        SanDiskBlobStoreHandler handler = new SanDiskBlobStoreConfigurer().addDevices("[" + dir.resolve("flash") + "]")
                .addVolumeDir(dir.resolve("volume").toString()).blobStoreDevicesMappingDir(dir.toString()).create();
        SanDiskBlobStoreRecoveryHelper helper = (SanDiskBlobStoreRecoveryHelper) handler.getProperties()
                .get(SanDiskBlobStoreRecoveryHelper.BLOB_STORE_RECOVERY_HELPER_PROPERTY_NAME);
        helper.initialize("space", 1, 0);
        assertEquals(dir.resolve("flash").toString(), helper.getFreeDevice().getDeviceName());

        Throwable refusal = assertThrows(Throwable.class, () -> handler.initialize(new BlobStoreConfig("space", false)));
        String causes = "";
        for (Throwable t = refusal; t != null; t = t.getCause()) {
            causes += t.getMessage() + "\n";
        }
        assertTrue(causes.contains("No License file was found"), causes);
        assertNull(helper.getDeviceController().getSpaceDevice("space"));
    }
}
