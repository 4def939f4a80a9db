package com.mileren.blobstore.config;

import com.mileren.blobstore.storagehandler.SanDiskBlobStoreHandler;
import com.mileren.blobstore.storagehandler.SanDiskBlobStoreRecoveryHelper;
import com.mileren.server.blobstore.BlobStoreConfig;
import com.j_spaces.core.cache.offHeap.recovery.BlobStoreRecoveryHelper;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.io.ByteArrayResource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The handler as the space gets it: from the XML element, or from the configurer.
 */
class BlobStoreConfigTest {

    @TempDir
    Path dir;

    private static GenericXmlApplicationContext load(String attributes, String body) {
        String xml = "<beans xmlns=\"http://www.springframework.org/schema/beans\"\n"
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
                + " xmlns:blob-store=\"http://www.mileren.com/schema/blobstore\"\n"
                + " xsi:schemaLocation=\"http://www.springframework.org/schema/beans https://www.springframework.org/schema/beans/spring-beans.xsd"
                + " http://www.mileren.com/schema/blobstore http://www.mileren.com/schema/blobstore/sandisk-blobstore.xsd\">\n"
                + " <blob-store:sandisk-blob-store id=\"store\" " + attributes + ">" + body + "</blob-store:sandisk-blob-store>\n"
                + "</beans>";
        return new GenericXmlApplicationContext(new ByteArrayResource(xml.getBytes()));
    }

    /**
     * Starts the handler as the space does; no FDF licence here, so it is refused after taking its
     * settings (the JVM's first refusal comes from FDFManager's holder, as ExceptionInInitializerError).
     */
    private static Properties refusedStart(SanDiskBlobStoreHandler handler, String space, int partitions) {
        ((BlobStoreRecoveryHelper) handler.getProperties().get(BlobStoreRecoveryHelper.BLOB_STORE_RECOVERY_HELPER_PROPERTY_NAME))
                .initialize(space, partitions, 0);
        assertThrows(Throwable.class, () -> handler.initialize(new BlobStoreConfig(space, false)));
        return handler.getProperties();
    }

    @Test
    void xmlElementGivesHandlerWithEveryAttributeAndServiceDetails() throws Exception {
        GenericXmlApplicationContext context = load("blob-store-capacity-GB=\"10\" blob-store-cache-size-MB=\"64\""
                + " enable-admin=\"true\" statistics-interval=\"30\" volume-dir=\"" + dir.resolve("volume") + "\""
                + " devices=\"[d1,d2]\" log-flush-dir=\"" + dir.resolve("flush") + "\" durability-level=\"HW_CRASH_SAFE\""
                + " write-mode=\"WRITE_BEHIND\" devices-mapping-dir=\"" + dir + "\" central-storage=\"true\"",
                "<blob-store:properties><props><prop key=\"FDF_X\">y</prop></props></blob-store:properties>");
        SanDiskBlobStoreHandler handler = context.getBean("store", SanDiskBlobStoreHandler.class);

        Properties properties = refusedStart(handler, "space_container2:space", 2);
        assertEquals("10240", properties.getProperty("blobStoreCapacityMB"));
        assertEquals("64", properties.getProperty("blobStoreCacheSizeMB"));
        assertEquals("true", properties.getProperty("blobStoreEnableAdmin"));
        assertEquals("30", properties.getProperty("blobStoreStatsInterval"));
        assertEquals(dir.resolve("volume").toString(), properties.getProperty("blobStoreVolumeDir"));
        assertEquals("[d1,d2]", properties.getProperty("blobStoreDevices"));
        assertEquals(dir.resolve("flush").toString(), properties.getProperty("blobStoreLogFlushDir"));
        assertEquals("HW_CRASH_SAFE", properties.getProperty("blobStoreDurabilityLevel"));
        assertEquals("WRITE_BEHIND", properties.getProperty("blobStoreWriteMode"));
        assertEquals(dir.toString(), properties.getProperty("blobStoreDevicesMappingDir"));
        // central storage: the device follows the partition index, not the first free one
        assertEquals("d2", ((SanDiskBlobStoreRecoveryHelper) properties.get(
                BlobStoreRecoveryHelper.BLOB_STORE_RECOVERY_HELPER_PROPERTY_NAME)).getFreeDevice().getDeviceName());
        Field nonCommon = SanDiskBlobStoreHandler.class.getDeclaredField("nonCommonProperties");
        nonCommon.setAccessible(true);
        assertEquals("y", ((Properties) nonCommon.get(handler)).getProperty("FDF_X"));

        Map<String, Object> details = context.getBean("&store", SanDiskBlobStoreDataPolicyFactoryBean.class)
                .getServicesDetails()[0].getAttributes();
        assertEquals("10", details.get("blobStore-capacity-gb"));
        assertEquals("64", details.get("blobStore-cache-size-mb"));
        assertEquals("HW_CRASH_SAFE", details.get("durability-level"));
        assertEquals("[d1,d2]", details.get("devices"));
        assertEquals(SanDiskBlobStoreDataPolicyFactoryBean.class.getName(), details.get("blobStore-handler"));
    }

    @Test
    void unsetValuesGetTheFactoryDefaults() {
        Map<String, Object> details = load("devices=\"[d1]\"", "")
                .getBean("&store", SanDiskBlobStoreDataPolicyFactoryBean.class).getServicesDetails()[0].getAttributes();
        assertEquals("200", details.get("blobStore-capacity-gb"));
        assertEquals("100", details.get("blobStore-cache-size-mb"));
        assertEquals("SW_CRASH_SAFE", details.get("durability-level"));
        assertEquals("WRITE_THRU", details.get("write-mode"));
    }

    @Test
    void unknownDurabilityLevelFailsWhenTheBeanIsCreated() {
        assertThrows(BeanCreationException.class, () -> load("devices=\"[d1]\" durability-level=\"FAST\"", ""));
    }

    @Test
    void configurerHandsItsValuesToTheHandler() {
        SanDiskBlobStoreConfigurer configurer = new SanDiskBlobStoreConfigurer()
                .setBlobStoreCapacityGB(5).setBlobStoreCacheSizeMB(32).addDevices("[d1]")
                .addVolumeDir(dir.resolve("volume").toString()).blobStoreDevicesMappingDir(dir.toString())
                .setDurabilityLevel(DurabilityLevel.HW_CRASH_SAFE).setWriteMode(WriteMode.WRITE_BEHIND);

        Properties properties = refusedStart(configurer.create(), "space", 1);
        assertEquals("5120", properties.getProperty("blobStoreCapacityMB"));
        assertEquals("32", properties.getProperty("blobStoreCacheSizeMB"));
        assertEquals("HW_CRASH_SAFE", properties.getProperty("blobStoreDurabilityLevel"));
        assertEquals("WRITE_BEHIND", properties.getProperty("blobStoreWriteMode"));
        assertEquals("d1", ((SanDiskBlobStoreRecoveryHelper) properties.get(
                BlobStoreRecoveryHelper.BLOB_STORE_RECOVERY_HELPER_PROPERTY_NAME)).getFreeDevice().getDeviceName());
        configurer.destroy();
    }
}
