package com.mileren.blobstore.utils;

import com.mileren.blobstore.storagehandler.SanDiskBlobStoreRecoveryHelper;
import com.mileren.internal.server.space.recovery.direct_persistency.StorageConsistencyModes;
import com.mileren.server.blobstore.BlobStoreException;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Device per space instance, through the recovery helper as the space calls it.
 */
class DeviceControllerTest {

    @TempDir
    Path dir;

    private SanDiskBlobStoreRecoveryHelper helper(String devices, boolean central, String space, int partitions, int backups) {
        SanDiskBlobStoreRecoveryHelper helper = new SanDiskBlobStoreRecoveryHelper(devices, dir.toString(), central);
        helper.initialize(space, partitions, backups);
        return helper;
    }

    private String device(String devices, boolean central, String space, int partitions, int backups) {
        return helper(devices, central, space, partitions, backups).getFreeDevice().getDeviceName();
    }

    @Test
    void localStorageGivesEachSpaceTheFirstFreeDeviceAndTheSameOneAgain() {
        FreeDevice first = helper("[d1,d2]", false, "s1", 1, 0).getFreeDevice();
        assertEquals("d1", first.getDeviceName());
        assertFalse(first.isUsedBeforeWithCurrentSpace());
        assertEquals("d2", device("[d1,d2]", false, "s2", 1, 0));

        FreeDevice again = helper("[d1,d2]", false, "s1", 1, 0).getFreeDevice();
        assertEquals("d1", again.getDeviceName());
        assertTrue(again.isUsedBeforeWithCurrentSpace());

        BlobStoreException none = assertThrows(BlobStoreException.class, () -> helper("[d1,d2]", false, "s3", 1, 0));
        assertTrue(none.getMessage().contains("s1 -> d1@"), none.getMessage());
        assertTrue(none.getMessage().contains("device-per-space.properties"), none.getMessage());
    }

    @Test
    void devicesWithoutBracketsAreAnError() {
        BlobStoreException e = assertThrows(BlobStoreException.class, () -> helper("d1,d2", false, "s1", 1, 0));
        assertTrue(e.getMessage().contains("brackets"));
    }

    @Test
    void centralStorageWithOneListPutsPrimariesFirstThenEachPartitionsBackups() {
        String devices = "[p1,p2,b1,b2]";
        assertEquals("p1", device(devices, true, "space_container1-space", 2, 1));
        assertEquals("p2", device(devices, true, "space_container2-space", 2, 1));
        assertEquals("b1", device(devices, true, "space_container1_1-space", 2, 1));
        assertEquals("b2", device(devices, true, "space_container2_1-space", 2, 1));
    }

    @Test
    void centralStorageWithTwoListsGivesEachInstanceItsOwnDevice() {
        String devices = "[p1,p2],[b1,b2,b3,b4]";
        assertEquals("p2", device(devices, true, "space_container2:space", 2, 2));
        assertEquals("b1", device(devices, true, "space_container1_1:space", 2, 2));
        assertEquals("b2", device(devices, true, "space_container1_2:space", 2, 2));
        assertEquals("b4", device(devices, true, "space_container2_2:space", 2, 2));
    }

    @Test
    void centralStorageWithTooFewDevicesIsAnError() {
        BlobStoreException one = assertThrows(BlobStoreException.class,
                () -> helper("[p1,p2,b1]", true, "space_container2_1", 2, 1));
        assertTrue(one.getMessage().contains("[ 3 ] is less then the number of cluster instances [ 4 ]"), one.getMessage());
        BlobStoreException backups = assertThrows(BlobStoreException.class,
                () -> helper("[p1,p2],[b1,b2]", true, "space_container2_2", 2, 2));
        assertTrue(backups.getMessage().contains("cluster backups instances [ 4 ]"), backups.getMessage());
    }

    @Test
    void storageStateStartsUnknownAndIsKeptInTheDevicesFile() {
        SanDiskBlobStoreRecoveryHelper helper = helper("[d1]", false, "s1", 1, 0);
        assertEquals(StorageConsistencyModes.Unknown, helper.getStorageState());
        helper.setStorageState(StorageConsistencyModes.Consistent);
        assertEquals(StorageConsistencyModes.Consistent, helper.getStorageState());
        assertEquals(StorageConsistencyModes.Consistent, helper("[d1]", false, "s1", 1, 0).getStorageState());
    }
}
