// Stand-in for the host program's storage consistency states; the host is not rebuilt here.
package com.mileren.internal.server.space.recovery.direct_persistency;

public enum StorageConsistencyModes {
    Consistent, Inconsistent, Unknown
}
