package com.mileren.blobstore.config;

public enum WriteMode {
	WRITE_THRU, WRITE_BEHIND
}
