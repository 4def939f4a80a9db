package com.mileren.blobstore.config;

/**
 * SW_CRASH_SAFE is the level the factory bean applies when none is configured.
 */
public enum DurabilityLevel {
	SW_CRASH_SAFE, HW_CRASH_SAFE
}
