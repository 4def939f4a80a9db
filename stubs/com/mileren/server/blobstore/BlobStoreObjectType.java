// Stand-in for the host program's kinds of stored object; the host is not rebuilt here.
package com.mileren.server.blobstore;

public enum BlobStoreObjectType {
    DATA, SYNC, SYNC_OVERFLOW, METADATA, ADMIN
}
