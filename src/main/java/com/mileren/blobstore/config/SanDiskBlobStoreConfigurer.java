package com.mileren.blobstore.config;

import com.mileren.blobstore.storagehandler.SanDiskBlobStoreHandler;
import com.mileren.blobstore.storagehandler.SanDiskBlobStoreRecoveryHelper;

import java.util.Properties;

/**
 * Builds the handler in code instead of XML. Each setter writes straight into one handler
 * instance, and no defaults are applied here, unlike the factory bean. Unset values stay whatever
 * the handler already holds.
 */
public class SanDiskBlobStoreConfigurer {

	private final SanDiskBlobStoreHandler sanDiskBlobStoreHandler;
	private final Properties properties = new Properties();

	public SanDiskBlobStoreConfigurer() {
		this.sanDiskBlobStoreHandler = new SanDiskBlobStoreHandler();
	}

	/**
	 * Collected properties reach the handler only in create(), so additions made after it need
	 * another create() call.
	 */
	public SanDiskBlobStoreConfigurer addProperty(String name, String value) {
		properties.put(name, value);
		return this;
	}

	/**
	 * Entries with an existing key overwrite it. A null argument throws.
	 */
	public SanDiskBlobStoreConfigurer addProperties(Properties properties) {
		this.properties.putAll(properties);
		return this;
	}

	public SanDiskBlobStoreConfigurer setBlobStoreCapacityGB(Integer blobStoreCapacityGB) {
		sanDiskBlobStoreHandler.setBlobStoreCapacityGB(blobStoreCapacityGB);
		return this;
	}

	public SanDiskBlobStoreConfigurer setBlobStoreCacheSizeMB(Integer blobStoreCacheSizeMB) {
		sanDiskBlobStoreHandler.setBlobStoreCacheSizeMB(blobStoreCacheSizeMB);
		return this;
	}

	public SanDiskBlobStoreConfigurer addDevices(String devices) {
		sanDiskBlobStoreHandler.setBlobStoreDevices(devices);
		return this;
	}

	public SanDiskBlobStoreConfigurer addVolumeDir(String volumeDir) {
		sanDiskBlobStoreHandler.setBlobStoreVolumeDir(volumeDir);
		return this;
	}

	public SanDiskBlobStoreConfigurer enableAdmin(Boolean enableAdmin) {
		sanDiskBlobStoreHandler.setBlobStoreEnableAdmin(enableAdmin);
		return this;
	}

	public SanDiskBlobStoreConfigurer setStatsInterval(Integer blobStoreStatsInterval) {
		sanDiskBlobStoreHandler.setBlobStoreStatsInterval(blobStoreStatsInterval);
		return this;
	}

	public SanDiskBlobStoreConfigurer setLogFlushDir(String blobStoreLogFlushDir) {
		sanDiskBlobStoreHandler.setBlobStoreLogFlushDir(blobStoreLogFlushDir);
		return this;
	}

	public SanDiskBlobStoreConfigurer setDurabilityLevel(DurabilityLevel durabilityLevel) {
		sanDiskBlobStoreHandler.setBlobStoreDurabilityLevel(durabilityLevel);
		return this;
	}

	public SanDiskBlobStoreConfigurer setCentralStorage(boolean centralStorage) {
		sanDiskBlobStoreHandler.setBlobStoreCentralStorage(centralStorage);
		return this;
	}

	public SanDiskBlobStoreConfigurer blobStoreDevicesMappingDir(String blobStoreDevicesMappingDir) {
		sanDiskBlobStoreHandler.setBlobStoreDevicesMappingDir(blobStoreDevicesMappingDir);
		return this;
	}

	public SanDiskBlobStoreConfigurer setWriteMode(WriteMode writeMode) {
		sanDiskBlobStoreHandler.setBlobStoreWriteMode(writeMode);
		return this;
	}

	/**
	 * The recovery helper is built from the devices, mapping dir and central-storage flag as set
	 * at this moment, so set those first. Every call returns the same handler instance.
	 */
	public SanDiskBlobStoreHandler create() {
		sanDiskBlobStoreHandler.setNonCommonProperties(properties);

		sanDiskBlobStoreHandler.setBlobStoreRecoveryHelper(
				new SanDiskBlobStoreRecoveryHelper(sanDiskBlobStoreHandler.getBlobStoreDevices(),
						sanDiskBlobStoreHandler.getBlobStoreDevicesMappingDir(),
						sanDiskBlobStoreHandler.isBlobStoreCentralStorage()));

		return sanDiskBlobStoreHandler;
	}

	/**
	 * Same as create(), so each call replaces the recovery helper on the shared handler.
	 */
	public SanDiskBlobStoreHandler storageHandler() {
		return create();
	}

	/**
	 * Closes the one handler that every create() call returned.
	 */
	public void destroy() {
		sanDiskBlobStoreHandler.close();
	}

}
