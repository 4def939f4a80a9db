// Stand-in for the host program's start settings handed to a storage handler; the host is not rebuilt here.
package com.mileren.server.blobstore;

public class BlobStoreConfig {
    private final String spaceName;
    private final boolean warmStart;

    public BlobStoreConfig(String spaceName, boolean warmStart) {
        this.spaceName = spaceName;
        this.warmStart = warmStart;
    }

    public String getSpaceName() {
        return spaceName;
    }

    public boolean isWarmStart() {
        return warmStart;
    }
}
