/*
 * Binds a space to a storage device through a DeviceController backed by the devices mapping
 * directory. It also reads and records the space's storage consistency mode inside that device
 * entry. initialize must run first: it normalizes the space name, records partition and backup
 * counts, and reserves a device from the configured list. Until then spaceName and freeDevice are
 * null, and FDFManager reads the free device during its construction.
 */
package com.mileren.blobstore.storagehandler;

import com.mileren.blobstore.utils.DeviceController;
import com.mileren.blobstore.utils.FreeDevice;
import com.mileren.internal.server.space.recovery.direct_persistency.StorageConsistencyModes;
import com.j_spaces.core.cache.offHeap.recovery.BlobStoreRecoveryHelper;

import java.io.Serializable;
import java.util.List;

public class SanDiskBlobStoreRecoveryHelper extends BlobStoreRecoveryHelper implements Serializable {
    private String spaceName;
    private DeviceController deviceController;
    private FreeDevice freeDevice;
    private String devices;

    public SanDiskBlobStoreRecoveryHelper(String devices, String blobStoreDevicesMappingDir, boolean isCentralDevice) {
        this.deviceController = new DeviceController(blobStoreDevicesMappingDir, isCentralDevice);
        this.devices = devices;
    }

    public DeviceController getDeviceController() {
        return deviceController;
    }

    @Override
    public void initialize(String spaceName, int numberOfPartitions, int numberOfBackups) {
        // For example space:1 becomes space-1; every later device lookup uses this normalized
        // name.
        this.spaceName = spaceName.replace(":", "-");
        deviceController.setNumberOfPartitions(numberOfPartitions);
        deviceController.setNumberOfBackups(numberOfBackups);

        List<String> devs = deviceController.getDevicesArray(this.devices);
        freeDevice = deviceController.insertIfAbsent(this.spaceName, devs);
    }

    @Override
    public StorageConsistencyModes getStorageState() {
        return getStorageConsistencyModeFromDevice(deviceController.getSpaceDevice(spaceName));
    }

    @Override
    public void setStorageState(StorageConsistencyModes storageConsistencyMode) {
        deviceController.setSpaceStorageConsistencyMode(spaceName, storageConsistencyMode);
    }

    @Override
    public boolean isPerInstancePersistency() {
        return true;
    }

    // The consistency mode is stored in the device entry between '@' and '^'
    private StorageConsistencyModes getStorageConsistencyModeFromDevice(String device) {
        // For example an entry dev@MODE^rest yields MODE, which has to match an enum constant name
        // exactly or valueOf throws IllegalArgumentException; an entry without ^ throws from
        // substring.
        return StorageConsistencyModes.valueOf(device.substring(device.indexOf("@") + 1, device.indexOf("^")));
    }

    public FreeDevice getFreeDevice() {
        return freeDevice;
    }
}
