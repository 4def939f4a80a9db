// Stand-in for SanDisk's FDF (ZetaScale) flash key-value library, which cannot be had here.
package com.sandisk.fdf.type;

public enum DurabilityLevel {
    FDF_DURABILITY_SW_CRASH_SAFE, FDF_DURABILITY_HW_CRASH_SAFE
}
