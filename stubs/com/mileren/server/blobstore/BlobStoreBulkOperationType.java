// Stand-in for the host program's bulk operation kinds; the host is not rebuilt here.
package com.mileren.server.blobstore;

/**
 * Declared in the same order as FDFObjectOpType: the handler compares their ordinals.
 */
public enum BlobStoreBulkOperationType {
    ADD, REMOVE, REPLACE, GET
}
