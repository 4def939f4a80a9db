package com.mileren.blobstore.config;

import java.util.Properties;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.AbstractSimpleBeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.util.StringUtils;
import org.springframework.util.xml.DomUtils;
import org.w3c.dom.Element;

/**
 * Turns the blob-store XML element into a definition of the factory bean. Attribute values stay
 * strings here, and Spring converts them to the setter types (Integer, Boolean, enum) when the
 * bean is created, so a bad value fails then, not during parsing.
 */
public class SanDiskBlobStoreBeanDefinitionParser
		extends AbstractSimpleBeanDefinitionParser {

	private static final String BLOB_STORE_CAPACITY_GB = "blob-store-capacity-GB";
	private static final String BLOB_STORE_CACHE_SIZE_MB = "blob-store-cache-size-MB";
	private static final String BLOB_STORE_ENABLE_ADMIN = "enable-admin";
	private static final String BLOB_STORE_STATS_INTERVAL = "statistics-interval";
	private static final String BLOB_STORE_VOLUME_DIR = "volume-dir";
	private static final String BLOB_STORE_DEVICES = "devices";
	private static final String PROPERTIES = "properties";
	private static final String BLOB_STORE_LOG_FLUSH_DIR = "log-flush-dir";
	private static final String BLOB_STORE_DURABILITY_LEVEL = "durability-level";
	private static final String BLOB_STORE_WRITE_MODE = "write-mode";
	private static final String BLOB_STORE_DEVICES_MAPPING_DIR = "devices-mapping-dir";
	private static final String BLOB_STORE_CENTRAL_STORAGE = "central-storage";

	@Override
	protected Class<SanDiskBlobStoreDataPolicyFactoryBean> getBeanClass(Element element) {
		return SanDiskBlobStoreDataPolicyFactoryBean.class;
	}

	/**
	 * An attribute is passed on only if it has non-blank text. An absent or whitespace-only
	 * attribute leaves the factory bean's field unset, so that bean's own default applies, or
	 * none.
	 */
	@Override
	protected void doParse(Element element, ParserContext parserContext, BeanDefinitionBuilder builder) {

		// INT - Capacity to allocate (in GB) (default 200GB)
		String blobStoreCapacityGB = element.getAttribute(BLOB_STORE_CAPACITY_GB);
		if (StringUtils.hasText(blobStoreCapacityGB))
			builder.addPropertyValue("blobStoreCapacityGB", blobStoreCapacityGB);

		// INT - The size of the in-memory read-cache (in MB)
		String blobStoreCacheSizeMB = element.getAttribute(BLOB_STORE_CACHE_SIZE_MB);
		if (StringUtils.hasText(blobStoreCacheSizeMB))
			builder.addPropertyValue("blobStoreCacheSizeMB", blobStoreCacheSizeMB);

		String blobStoreEnableAdmin = element.getAttribute(BLOB_STORE_ENABLE_ADMIN);
		if (StringUtils.hasText(blobStoreEnableAdmin))
			builder.addPropertyValue("blobStoreEnableAdmin", blobStoreEnableAdmin);

		String blobStoreStatsInterval = element.getAttribute(BLOB_STORE_STATS_INTERVAL);
		if (StringUtils.hasText(blobStoreStatsInterval))
			builder.addPropertyValue("blobStoreStatsInterval", blobStoreStatsInterval);

		// The base path for all volume(s)
		String blobStoreVolumeDir = element.getAttribute(BLOB_STORE_VOLUME_DIR);
		if (StringUtils.hasText(blobStoreVolumeDir))
			builder.addPropertyValue("blobStoreVolumeDir", blobStoreVolumeDir);

		// The devices for which to configure a volume
		String blobStoreDevices = element.getAttribute(BLOB_STORE_DEVICES);
		if (StringUtils.hasText(blobStoreDevices))
			builder.addPropertyValue("blobStoreDevices", blobStoreDevices);

		String blobStoreLogFlushDir = element.getAttribute(BLOB_STORE_LOG_FLUSH_DIR);
		if (StringUtils.hasText(blobStoreLogFlushDir))
			builder.addPropertyValue("blobStoreLogFlushDir", blobStoreLogFlushDir);

		// Must exactly name a DurabilityLevel constant, e.g. "HW_CRASH_SAFE". Other text fails at
		// bean creation.
		String blobStoreDurabilityLevel = element.getAttribute(BLOB_STORE_DURABILITY_LEVEL);
		if (StringUtils.hasText(blobStoreDurabilityLevel))
			builder.addPropertyValue("blobStoreDurabilityLevel", blobStoreDurabilityLevel);

		// Must exactly name a WriteMode constant, e.g. "WRITE_BEHIND".
		String blobStoreWriteMode = element.getAttribute(BLOB_STORE_WRITE_MODE);
		if (StringUtils.hasText(blobStoreWriteMode))
			builder.addPropertyValue("blobStoreWriteMode", blobStoreWriteMode);

		String blobStoreDevicesMappingDir = element.getAttribute(BLOB_STORE_DEVICES_MAPPING_DIR);
		if (StringUtils.hasText(blobStoreDevicesMappingDir))
			builder.addPropertyValue("blobStoreDevicesMappingDir", blobStoreDevicesMappingDir);

		// The target field is a primitive boolean, so leaving this attribute out means false.
		String blobStoreCentralStorage = element.getAttribute(BLOB_STORE_CENTRAL_STORAGE);
		if (StringUtils.hasText(blobStoreCentralStorage))
			builder.addPropertyValue("blobStoreCentralStorage", blobStoreCentralStorage);

		// Custom properties from a nested <properties><props> element
		Element propertiesEle = DomUtils.getChildElementByTagName(element, PROPERTIES);
		// Only the first <properties> child and the first <props> inside it are read. If either is
		// missing, nonCommonProperties stays null and the factory bean does not touch the
		// handler's own.
		if (propertiesEle != null) {
			Element propsEle = DomUtils.getChildElementByTagName(propertiesEle, "props");
			if (propsEle != null) {
				Properties props = parserContext.getDelegate().parsePropsElement(propsEle);
				builder.addPropertyValue("nonCommonProperties", props);
			}
		}
	}
}
