/*
 * Pairs a device name with whether insertIfAbsent found it already mapped to the space (true) or
 * newly assigned it (false).
 */
package com.mileren.blobstore.utils;

import java.io.Serializable;

public class FreeDevice implements Serializable {
    private String deviceName;
    private boolean usedBeforeWithCurrentSpace;

    public FreeDevice(String deviceName, boolean usedBeforeWithCurrentSpace) {
        this.deviceName = deviceName;
        this.usedBeforeWithCurrentSpace = usedBeforeWithCurrentSpace;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public boolean isUsedBeforeWithCurrentSpace() {
        return usedBeforeWithCurrentSpace;
    }
}
