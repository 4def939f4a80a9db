package com.mileren.blobstore.config;

import com.mileren.blobstore.storagehandler.SanDiskBlobStoreHandler;
import com.mileren.blobstore.storagehandler.SanDiskBlobStoreRecoveryHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.openspaces.pu.service.CustomServiceDetails;
import org.openspaces.pu.service.ServiceDetails;
import org.openspaces.pu.service.ServiceDetailsProvider;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Spring factory for the handler. The parser fills the fields from XML, afterPropertiesSet builds
 * a single handler and fills in defaults, and the values applied are reported as service details.
 */
public class SanDiskBlobStoreDataPolicyFactoryBean
		implements InitializingBean, FactoryBean, ServiceDetailsProvider {

	private SanDiskBlobStoreHandler storageHandler;

	private Integer blobStoreCapacityGB;
	private Integer blobStoreCacheSizeMB;
	private Boolean blobStoreEnableAdmin;
	private Integer blobStoreStatsInterval;
	private String blobStoreVolumeDir;
	private String blobStoreDevices;
	private String blobStoreLogFlushDir;
	private DurabilityLevel blobStoreDurabilityLevel;
	private WriteMode blobStoreWriteMode;
	private String blobStoreDevicesMappingDir;
	private boolean blobStoreCentralStorage;
	private Properties nonCommonProperties;

	private Map<String, String> serviceDetails = new HashMap<String, String>();

	public void setBlobStoreCapacityGB(Integer blobStoreCapacityGB) {
		this.blobStoreCapacityGB = blobStoreCapacityGB;
	}

	public void setBlobStoreCacheSizeMB(Integer blobStoreCacheSizeMB) {
		this.blobStoreCacheSizeMB = blobStoreCacheSizeMB;
	}

	public void setBlobStoreEnableAdmin(Boolean blobStoreEnableAdmin) {
		this.blobStoreEnableAdmin = blobStoreEnableAdmin;
	}

	public void setBlobStoreStatsInterval(Integer blobStoreStatsInterval) {
		this.blobStoreStatsInterval = blobStoreStatsInterval;
	}

	public void setNonCommonProperties(Properties nonCommonProperties) {
		this.nonCommonProperties = nonCommonProperties;
	}

	public void setBlobStoreVolumeDir(String blobStoreVolumeDir) {
		this.blobStoreVolumeDir = blobStoreVolumeDir;
	}

	public void setBlobStoreDevices(String blobStoreDevices) {
		this.blobStoreDevices = blobStoreDevices;
	}

	public void setBlobStoreLogFlushDir(String blobStoreLogFlushDir) {
		this.blobStoreLogFlushDir = blobStoreLogFlushDir;
	}

	public void setBlobStoreDurabilityLevel(DurabilityLevel blobStoreDurabilityLevel) {
		this.blobStoreDurabilityLevel = blobStoreDurabilityLevel;
	}

	public void setBlobStoreWriteMode(WriteMode blobStoreWriteMode) {
		this.blobStoreWriteMode = blobStoreWriteMode;
	}

	public void setBlobStoreDevicesMappingDir(String blobStoreDevicesMappingDir) {
		this.blobStoreDevicesMappingDir = blobStoreDevicesMappingDir;
	}

	public void setBlobStoreCentralStorage(boolean blobStoreCentralStorage) {
		this.blobStoreCentralStorage = blobStoreCentralStorage;
	}

	/**
	 * Creates a new handler on each call and fills serviceDetails alongside it, so the reported
	 * values match what the handler received.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {

		this.storageHandler = new SanDiskBlobStoreHandler();

		if (blobStoreCapacityGB != null) {
			this.storageHandler.setBlobStoreCapacityGB(blobStoreCapacityGB);
			serviceDetails.put("blobStore-capacity-gb", String.valueOf(blobStoreCapacityGB));
		}

		// The branch above covers a set value, so exactly one of the two runs. Without a
		// configured value, capacity is 200 GB.
		if (this.blobStoreCapacityGB == null) {
			this.storageHandler.setBlobStoreCapacityGB(200);
			serviceDetails.put("blobStore-capacity-gb", "200");
		}

		if (blobStoreCacheSizeMB != null) {
			this.storageHandler.setBlobStoreCacheSizeMB(blobStoreCacheSizeMB);
			serviceDetails.put("blobStore-cache-size-mb", String.valueOf(blobStoreCacheSizeMB));
		} else {
			// Without a configured value, cache size is 100 MB.
			this.storageHandler.setBlobStoreCacheSizeMB(100);
			serviceDetails.put("blobStore-cache-size-mb", "100");
		}

		// The admin flag and stats interval have no default here. When unset, the handler keeps
		// its own values and nothing is reported for them.
		if (blobStoreEnableAdmin != null) {
			this.storageHandler.setBlobStoreEnableAdmin(blobStoreEnableAdmin);
			serviceDetails.put("admin-enabled", String.valueOf(blobStoreEnableAdmin));
		}

		if (blobStoreStatsInterval != null) {
			this.storageHandler.setBlobStoreStatsInterval(blobStoreStatsInterval);
			serviceDetails.put("stats-interval", String.valueOf(blobStoreStatsInterval));
		}
		// Custom properties go to the handler as given and are never reported in service details.
		if (nonCommonProperties != null) {
			this.storageHandler.setNonCommonProperties(nonCommonProperties);
		}
		if (blobStoreVolumeDir != null) {
			this.storageHandler.setBlobStoreVolumeDir(blobStoreVolumeDir);
			serviceDetails.put("volume-dir", String.valueOf(blobStoreVolumeDir));
		}
		if (blobStoreDevices != null) {
			this.storageHandler.setBlobStoreDevices(blobStoreDevices);
			serviceDetails.put("devices", String.valueOf(blobStoreDevices));
		}
		if (blobStoreLogFlushDir != null) {
			this.storageHandler.setBlobStoreLogFlushDir(blobStoreLogFlushDir);
			serviceDetails.put("blobStore-log-flush-dir", String.valueOf(blobStoreLogFlushDir));
		}
		if (blobStoreDurabilityLevel != null) {
			this.storageHandler.setBlobStoreDurabilityLevel(blobStoreDurabilityLevel);
			serviceDetails.put("durability-level", String.valueOf(blobStoreDurabilityLevel));
		} else {
			// Without a configured value, durability is SW_CRASH_SAFE.
			this.storageHandler.setBlobStoreDurabilityLevel(DurabilityLevel.SW_CRASH_SAFE);
			serviceDetails.put("durability-level", String.valueOf(DurabilityLevel.SW_CRASH_SAFE));
		}
		if (blobStoreWriteMode != null) {
			this.storageHandler.setBlobStoreWriteMode(blobStoreWriteMode);
			serviceDetails.put("write-mode", String.valueOf(blobStoreWriteMode));
		} else {
			// Without a configured value, write mode is WRITE_THRU.
			this.storageHandler.setBlobStoreWriteMode(WriteMode.WRITE_THRU);
			serviceDetails.put("write-mode", String.valueOf(WriteMode.WRITE_THRU));
		}
		if (blobStoreDevicesMappingDir != null) {
			this.storageHandler.setBlobStoreDevicesMappingDir(blobStoreDevicesMappingDir);
			serviceDetails.put("devices-mapping-dir", String.valueOf(blobStoreDevicesMappingDir));
		}

		// The flag is a primitive, so it is always applied, and it is false when not configured.
		this.storageHandler.setBlobStoreCentralStorage(blobStoreCentralStorage);
		// The helper receives the raw fields, so devices and the mapping dir may be null here.
		this.storageHandler.setBlobStoreRecoveryHelper(
				new SanDiskBlobStoreRecoveryHelper(blobStoreDevices, blobStoreDevicesMappingDir, blobStoreCentralStorage));

	}

	@Override
	public Object getObject() throws Exception {
		return storageHandler;
	}

	@Override
	public Class<? extends SanDiskBlobStoreHandler> getObjectType() {

		// Before afterPropertiesSet runs, this returns the declared class, so Spring can match the
		// bean by type without creating the handler.
		return this.storageHandler == null ? SanDiskBlobStoreHandler.class : this.storageHandler.getClass();
	}

	@Override
	public boolean isSingleton() {
		return true;
	}

	/**
	 * Builds a new details object on every call. "blobStore-handler" is written last, so it would
	 * overwrite a same-named key from serviceDetails. It holds this factory bean's class name, not
	 * the handler's.
	 */
	@Override
	public ServiceDetails[] getServicesDetails() {

		CustomServiceDetails customServiceDetails =
				new CustomServiceDetails("SanDiskBlobStore", "", "SanDisk BlobStore service details",
						"SanDisk BlobStore service details");
		for (String key : serviceDetails.keySet()) {
			customServiceDetails.getAttributes().put(key, serviceDetails.get(key));
		}

		customServiceDetails.getAttributes().put("blobStore-handler", this.getClass().getName());
		return new ServiceDetails[] {customServiceDetails};
	}

}
