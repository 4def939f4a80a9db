/*
 * Owns the single FDF client for this JVM and the persistent containers behind one blob store
 * space. It sends reads, writes, deletes, iteration and transactions to the container picked by
 * object type and index. getInstance assigns its arguments to static fields and only then touches
 * SingletonHolder, so the private constructor can read them when the holder class first loads. The
 * constructor picks the device, configures and starts the client, and wipes the volume directory
 * on a cold start. It then opens or creates the data, sync, metadata, sync-overflow and admin
 * containers.
 */
package com.mileren.blobstore.storagehandler;

import com.mileren.blobstore.utils.FreeDevice;
import com.mileren.server.blobstore.BlobStoreException;
import com.mileren.server.blobstore.BlobStoreObjectType;
import com.j_spaces.kernel.Environment;
import com.sandisk.fdf.FDFClient;
import com.sandisk.fdf.FDFContainer;
import com.sandisk.fdf.FDFTransaction;
import com.sandisk.fdf.exception.FDFContainerException;
import com.sandisk.fdf.exception.FDFException;
import com.sandisk.fdf.type.ContainerProperty;
import com.sandisk.fdf.type.DurabilityLevel;
import com.sandisk.fdf.type.FDFObjectOp;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.logging.Logger;

public class FDFManager {
    private static final Logger logger = Logger.getLogger("com.mileren.blobstore.storagehandler");

    /**
     * Batch size passed to every container iterator that the enumerator methods create.
     */
    private static final int ITER_BATCH_SIZE = 1000;

    // This class is implemented as a singleton
    private List<FDFContainer> dataContainers;
    /**
     * Both lists are indexed by container index, so element i is the container whose name ends in
     * i; both are filled once in the constructor.
     */
    private List<FDFContainer> syncContainers;

    /**
     * These three types each have one container, always created with index 0.
     */
    private FDFContainer gsMetadataContainer;
    private FDFContainer gsSyncOverflowContainer;
    private FDFContainer gsAdminContainer;

    /**
     * Set once by the constructor and shared by the transaction and shutdown methods.
     */
    private static FDFClient client;

    private static String spaceName;
    /**
     * Copied from getInstance before construction; the constructor and the container factory read
     * it, and each container creation takes its durability and write mode from it.
     */
    private static Properties properties;
    private static Properties nonCommonProperties;
    private static int numberOfDataContainers;
    private static int numberOfSyncContainers;
    /**
     * Starts as the requested mode, and getDeviceName may turn it off. alignProperties and the
     * cold-start branch read it afterwards to choose FDF_REFORMAT and whether to wipe the volume
     * directory.
     */
    private static boolean warmStart;
    /**
     * Makes getInstance accept its arguments only once per JVM; it is set even before construction
     * succeeds.
     */
    private static volatile boolean initialized;
    /**
     * Supplies the free device, and also the devices file that the constructor's failure path
     * cleans up.
     */
    private static SanDiskBlobStoreRecoveryHelper blobStoreRecoveryHelper;

    // Initialization On Demand Holder idiom: thread-safe without requiring special language constructs
    static class SingletonHolder {
        /**
         * Built when the holder class first initializes, which happens inside the first
         * getInstance call after the static fields are set. An exception from the constructor
         * surfaces during that class initialization.
         */
        static FDFManager instance = new FDFManager();
    }

    /**
     * A second call always throws, even with the same arguments, so callers have to keep the
     * returned instance.
     */
    public static synchronized FDFManager getInstance(String name, Properties props, Properties nonCommonProps, int dataContainerCount, int syncContainerCount, boolean warm, boolean isCentralStorage, SanDiskBlobStoreRecoveryHelper recoveryHelper) {
        if (initialized) {
            throw new BlobStoreException("BlobStore Handler already initialized in this jvm. 2 FDF managers can not start in the same jvm");
        }
        initialized = true;
        spaceName = name;
        properties = props;
        nonCommonProperties = nonCommonProps;
        numberOfDataContainers = dataContainerCount;
        numberOfSyncContainers = syncContainerCount;
        warmStart = warm;
        blobStoreRecoveryHelper = recoveryHelper;
        // Touching the holder here starts construction only after every static field above is
        // assigned, and the constructor reads spaceName, properties, warmStart and the recovery
        // helper.
        return SingletonHolder.instance;
    }

    private FDFManager() {
        try {
            String xapHome = Environment.getHomeDirectory();
            String blobStoreVolumeDir = properties.getProperty("blobStoreVolumeDir");
            // Must run before alignProperties and the cold-start branch, because it can switch
            // warmStart off when the free device was not used before by this space.
            String deviceName = getDeviceName();

            Properties props;
            client = FDFClient.getInstance();

            // FDF writes its logs into the xapHome/logs dir
            client.setProperty("FDF_LOG_FILE", xapHome + File.separator + "logs" + File.separator + "blobstore-" + spaceName + ".log");
            // Default flush directory, which a blobStoreLogFlushDir setting mapped by
            // alignProperties overrides below.
            client.setProperty("FDF_LOG_FLUSH_DIR", blobStoreVolumeDir);

            client.setProperty("NODE[0].SHMEM.BASEDIR", blobStoreVolumeDir);

            // Later setProperty calls for the same key win, so the order is: the fixed settings
            // above, then aligned space properties, then non-common properties.
            props = alignProperties(properties);
            for (String key : props.stringPropertyNames()) {
                client.setProperty(key, props.getProperty(key));
            }

            // Non-common properties override the aligned ones
            if (nonCommonProperties != null && nonCommonProperties.size() > 0) {
                for (String key : nonCommonProperties.stringPropertyNames()) {
                    client.setProperty(key, nonCommonProperties.getProperty(key));
                }
            }

            // Checked on the aligned set only, so the stats file is configured when
            // blobStoreStatsInterval was given among the common properties; for example
            // blobStoreStatsInterval=60 yields FDF_STATS_DUMP_INTERVAL=60 plus this file.
            if (props.getProperty("FDF_STATS_DUMP_INTERVAL") != null) {
                client.setProperty("FDF_STATS_FILE", xapHome + File.separator + "logs" + File.separator + "blobstore-statistics-" + spaceName + ".log");
            }

            // Set License
            File licenseFile = new File(Environment.getHomeDirectory()
                    + File.separator + "lib" + File.separator
                    + "platform" + File.separator
                    + "blobstore" + File.separator
                    + "fdf-license.txt");

            // The bundled license file under the home directory takes precedence over the
            // com.gs.blobstore.license.path system property. With neither present, the exception
            // goes through the catch below.
            if (licenseFile.exists()) {
                client.setProperty("FDF_LICENSE_PATH", licenseFile.getAbsolutePath());
                printLicenseValidationPeriod(licenseFile);
            } else {
                String licensePath = System.getProperty("com.gs.blobstore.license.path");
                if (licensePath != null) {
                    client.setProperty("FDF_LICENSE_PATH", licensePath);
                    printLicenseValidationPeriod(new File(licensePath));
                } else {
                    String missingLocation = "No License file was found in" +
                            " / " + "\n " +
                            "- Please contact http://www.vendor.example/supportcenter";
                    throw new BlobStoreException(missingLocation);
                }
            }

            // Set DEVICE File
            client.setProperty("FDF_FLASH_FILENAME", blobStoreVolumeDir + File.separator + spaceName);

            // On a cold start the whole volume directory is deleted and recreated. A symbolic link
            // named after the space is then pointed at the chosen device, and that link is the
            // path set as FDF_FLASH_FILENAME above. A warm start keeps the existing link and
            // files.
            if (!warmStart) {
                // Delete current device related file in case it exist
                Path volumeDir = Paths.get(blobStoreVolumeDir);
                deleteRecursively(volumeDir);
                Files.createDirectories(volumeDir);
                Path deviceLink = Paths.get(blobStoreVolumeDir + File.separator + spaceName);
                Files.deleteIfExists(deviceLink);
                Files.createSymbolicLink(deviceLink, Paths.get(deviceName));
            }

            // Last step in the try block, so a failure in any configuration step or in start-up
            // reaches the cleanup below.
            client.init(null);
        } catch (Throwable t) {
            // Any failure, a missing license included, removes this space's entry from the devices
            // file before rethrowing wrapped. If the removal fails, that is only logged.
            if (!blobStoreRecoveryHelper.getDeviceController().remove(spaceName)) {
                logger.severe("Failed to remove " + spaceName + "from devices file " + blobStoreRecoveryHelper.getDeviceController().getFullDevicesFileName());
            }

            throw new BlobStoreException("ZetaScale Manager initialization failed.", t);
        }
        // Containers are opened only after the client has started. Data and sync get one container
        // per index from 0 up to the count, so a data count of 3 opens mySpace_gs_DATA0,
        // mySpace_gs_DATA1 and mySpace_gs_DATA2.
        dataContainers = createGSFDFContainers(spaceName, BlobStoreObjectType.DATA, numberOfDataContainers);
        syncContainers = createGSFDFContainers(spaceName, BlobStoreObjectType.SYNC, numberOfSyncContainers);
        gsMetadataContainer = createGSFDFContainer(spaceName, BlobStoreObjectType.METADATA, 0);
        gsSyncOverflowContainer = createGSFDFContainer(spaceName, BlobStoreObjectType.SYNC_OVERFLOW, 0);
        gsAdminContainer = createGSFDFContainer(spaceName, BlobStoreObjectType.ADMIN, 0);
    }

    /**
     * Tries to open an existing container by name, and creates it only if opening throws. The
     * creation uses size 0, no eviction, persistence, one shard, and durability and write-through
     * from the space properties. Only a failed create is reported. Calls are serialized on this
     * instance, so one thread's open-then-create does not interleave with another's.
     */
    public synchronized FDFContainer createFDFContainerIfNecessary(String containerName) {
        ContainerProperty cp = new ContainerProperty();
        cp.setSize(0L);
        cp.setEvicting(false);
        cp.setPersistent(true);
        cp.setDurabilityLevel(getDurabilityLevel(properties));
        cp.setShardNumber(1);
        cp.setWritethru(getWriteMode(properties));

        FDFContainer container = null;
        try {
            container = FDFContainer.openContainer(containerName, 4);
        } catch (FDFContainerException e) {
            try {
                container = new FDFContainer(containerName, cp);
            } catch (FDFContainerException e1) {
                throw new BlobStoreException("Failed to Open or Create ZetaScale Container.", e1);
            }
        }
        return container;
    }

    public synchronized FDFContainer createGSFDFContainer(String spaceName, BlobStoreObjectType objectType, int containerIndex) {
        // For example space mySpace, type SYNC, index 2 gives mySpace_gs_SYNC2; a warm start finds
        // existing containers only because the same name is rebuilt.
        String containerName = spaceName + "_gs_" + objectType.name() + containerIndex;
        return createFDFContainerIfNecessary(containerName);
    }

    /**
     * A count of zero or less returns an empty list.
     */
    public synchronized List<FDFContainer> createGSFDFContainers(String spaceName, BlobStoreObjectType objectType, int containersNumber) {
        List<FDFContainer> containers = new ArrayList<FDFContainer>();

        for (int i = 0; i < containersNumber; i++) {
            FDFContainer container = createGSFDFContainer(spaceName, objectType, i);
            containers.add(container);
        }

        return containers;
    }

    /**
     * numOfContainers sets how many segments the parallel iterator uses; each segment number then
     * serves as a container index of objectType.
     */
    public FDFParallelContainerIterator getIterator(BlobStoreObjectType objectType, int numOfContainers) {
        return new FDFParallelContainerIterator(this, numOfContainers, objectType);
    }

    /**
     * An index outside the data list throws IndexOutOfBoundsException unwrapped, while library
     * failures become BlobStoreException; the sibling enumerators below follow the same pattern.
     */
    public Iterator<FDFObjectOp> createFDFDataEnumerator(int containerIndex) {
        try {
            return dataContainers.get(containerIndex).iterator(ITER_BATCH_SIZE);
        } catch (FDFContainerException e) {
            throw new BlobStoreException(e);
        }
    }

    public Iterator<FDFObjectOp> createFDFSyncEnumerator(int containerIndex) {
        try {
            return syncContainers.get(containerIndex).iterator(ITER_BATCH_SIZE);
        } catch (FDFContainerException e) {
            throw new BlobStoreException(e);
        }
    }

    public Iterator<FDFObjectOp> createFDFMetaDataEnumerator() {
        try {
            return gsMetadataContainer.iterator(ITER_BATCH_SIZE);
        } catch (FDFContainerException e) {
            throw new BlobStoreException(e);
        }
    }

    public Iterator<FDFObjectOp> createFDFSyncOverflowEnumerator() {
        try {
            return gsSyncOverflowContainer.iterator(ITER_BATCH_SIZE);
        } catch (FDFContainerException e) {
            throw new BlobStoreException(e);
        }
    }

    public Iterator<FDFObjectOp> createFDFAdminEnumerator() {
        try {
            return gsAdminContainer.iterator(ITER_BATCH_SIZE);
        } catch (FDFContainerException e) {
            throw new BlobStoreException(e);
        }
    }

    /**
     * Creates the transaction on the shared client and starts it, so the caller receives one
     * already started, to be ended with commitTransaction or abortTransaction.
     */
    public FDFTransaction startTransaction() {
        FDFTransaction transaction = client.newTransaction();
        try {
            transaction.start();
        } catch (FDFException e) {
            throw new BlobStoreException(e);
        }
        return transaction;
    }

    public void commitTransaction(FDFTransaction transaction) {
        try {
            transaction.commit();
        } catch (FDFException e) {
            throw new BlobStoreException(e);
        }
    }

    public void abortTransaction(FDFTransaction transaction) {
        try {
            transaction.rollback();
        } catch (FDFException e) {
            throw new BlobStoreException(e);
        }
    }

    public void write(byte[] key, byte[] data, int containerIndex, BlobStoreObjectType objectType) {
        // Always writes with mode 0 and discards the result; the overload below lets callers pick
        // the mode and see what the container returned.
        int writeMode = 0;
        try {
            switch (objectType) {
                case DATA:
                    dataContainers.get(containerIndex).write(key, data, writeMode);
                    break;
                case SYNC:
                    syncContainers.get(containerIndex).write(key, data, writeMode);
                    break;
                case SYNC_OVERFLOW:
                    gsSyncOverflowContainer.write(key, data, writeMode);
                    break;
                case METADATA:
                    gsMetadataContainer.write(key, data, writeMode);
                    break;
                case ADMIN:
                    gsAdminContainer.write(key, data, writeMode);
                    break;
                default:
                    break;
            }
        } catch (FDFContainerException e) {
            throw new BlobStoreException(e);
        }
    }

    /**
     * Returns the container's write result, or 0 when objectType matches no case and nothing is
     * written.
     */
    public int write(byte[] key, byte[] data, int writeMode, int containerIndex, BlobStoreObjectType objectType) {
        try {
            int ret = 0;
            switch (objectType) {
                case DATA:
                    ret = dataContainers.get(containerIndex).write(key, data, writeMode);
                    break;
                case SYNC:
                    ret = syncContainers.get(containerIndex).write(key, data, writeMode);
                    break;
                case SYNC_OVERFLOW:
                    ret = gsSyncOverflowContainer.write(key, data, writeMode);
                    break;
                case METADATA:
                    ret = gsMetadataContainer.write(key, data, writeMode);
                    break;
                case ADMIN:
                    ret = gsAdminContainer.write(key, data, writeMode);
                    break;
                default:
                    break;
            }
            return ret;

        } catch (FDFContainerException e) {
            throw new BlobStoreException(e);
        }
    }

    /**
     * Returns the container's value for the key, or null when objectType matches no case.
     */
    public byte[] read(byte[] key, int containerIndex, BlobStoreObjectType objectType) {
        try {
            byte[] ret = null;
            switch (objectType) {
                case DATA:
                    ret = dataContainers.get(containerIndex).read(key);
                    break;
                case SYNC:
                    ret = syncContainers.get(containerIndex).read(key);
                    break;
                case SYNC_OVERFLOW:
                    ret = gsSyncOverflowContainer.read(key);
                    break;
                case METADATA:
                    ret = gsMetadataContainer.read(key);
                    break;
                case ADMIN:
                    ret = gsAdminContainer.read(key);
                    break;
                default:
                    break;
            }
            return ret;

        } catch (FDFContainerException e) {
            throw new BlobStoreException(e);
        }
    }

    /**
     * An object type with no case is ignored without error.
     */
    public void delete(byte[] key, int containerIndex, BlobStoreObjectType objectType) {
        try {
            switch (objectType) {
                case DATA:
                    dataContainers.get(containerIndex).delete(key);
                    break;
                case SYNC:
                    syncContainers.get(containerIndex).delete(key);
                    break;
                case SYNC_OVERFLOW:
                    gsSyncOverflowContainer.delete(key);
                    break;
                case METADATA:
                    gsMetadataContainer.delete(key);
                    break;
                case ADMIN:
                    gsAdminContainer.delete(key);
                    break;
                default:
                    break;
            }
        } catch (FDFContainerException e) {
            throw new BlobStoreException(e);
        }
    }

    /**
     * The finest-level log line is written whether or not the client shutdown throws.
     */
    public void shutdown() {
        try {
            client.shutdown();
        } catch (FDFException e) {
            throw new BlobStoreException(e);
        } finally {
            logger.finest("FDF shutdown");
        }
    }

    /**
     * Builds a fresh set of client keys, starting from defaults that a matching setting can
     * replace; keys not named here are dropped. For example blobStoreEnableAdmin=TRUE and
     * blobStoreCacheSizeMB=512 on a cold start give FDF_ADMIN_ENABLED=1, FDF_CACHE_SIZE=512 and
     * FDF_REFORMAT=1. Values are copied unchanged.
     */
    private Properties alignProperties(Properties props) {
        Properties prps = new Properties();

        // * DEFAULTS
        prps.setProperty("FDF_ADMIN_ENABLED", "0");

        if (warmStart) {
            prps.setProperty("FDF_REFORMAT", "0");
        } else {
            prps.setProperty("FDF_REFORMAT", "1");
        }
        // * DEFAULTS END

        // * PUT SPACE CONF INTO FDF PROPERTIES
        for (String key : props.stringPropertyNames()) {
            if (key.equals("blobStoreCapacityGB")) {
                prps.setProperty("FDF_FLASH_SIZE", props.getProperty(key));
            }
            if (key.equals("blobStoreCacheSizeMB")) {
                prps.setProperty("FDF_CACHE_SIZE", props.getProperty(key));
            }

            if (key.equals("blobStoreEnableAdmin")) {
                // parseBoolean ignores case and treats any value other than true as false, so yes
                // or 1 gives 0.
                if (Boolean.parseBoolean(props.getProperty(key)))
                    prps.setProperty("FDF_ADMIN_ENABLED", "1");
                else
                    prps.setProperty("FDF_ADMIN_ENABLED", "0");
            }

            if (key.equals("blobStoreStatsInterval")) {
                prps.setProperty("FDF_STATS_DUMP_INTERVAL", props.getProperty(key));
            }

            // Creates the directory if it is missing; a failed mkdirs is only logged, and the
            // absolute path is passed on regardless.
            if (key.equals("blobStoreLogFlushDir")) {
                File blobStoreLogFlushDir = new File(props.getProperty(key));
                if (!blobStoreLogFlushDir.exists()) {
                    boolean success = blobStoreLogFlushDir.mkdirs();
                    if (!success) {
                        logger.severe("Failed to create log flash dir");
                    }
                }
                prps.setProperty("FDF_LOG_FLUSH_DIR", blobStoreLogFlushDir.getAbsolutePath());
            }
        }
        return prps;
    }

    /**
     * Deletes files before their directory, depth first. The NOFOLLOW_LINKS check treats a
     * dangling link as present. walkFileTree does not follow links by default, so a link such as
     * the device link is deleted as a file and its target is untouched.
     */
    private static void deleteRecursively(Path path) throws IOException {
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                // An error met while listing this directory is rethrown instead of deleting the
                // directory.
                if (exc != null) {
                    throw exc;
                }
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * A missing or unrecognized value falls back to SW crash-safe. The comparison is
     * case-sensitive, so only the exact HW_CRASH_SAFE picks the hardware level, and hw_crash_safe
     * falls back.
     */
    private DurabilityLevel getDurabilityLevel(Properties properties) {
        String durabilityLevel = properties.getProperty("blobStoreDurabilityLevel");

        if (durabilityLevel == null)
            return DurabilityLevel.FDF_DURABILITY_SW_CRASH_SAFE;

        if ("SW_CRASH_SAFE".equals(durabilityLevel)) {
            return DurabilityLevel.FDF_DURABILITY_SW_CRASH_SAFE;
        }

        if ("HW_CRASH_SAFE".equals(durabilityLevel)) {
            return DurabilityLevel.FDF_DURABILITY_HW_CRASH_SAFE;
        }

        return DurabilityLevel.FDF_DURABILITY_SW_CRASH_SAFE;
    }

    /**
     * True means write-through. Only the exact WRITE_BEHIND returns false; any other value, or
     * none, returns true.
     */
    private boolean getWriteMode(Properties properties) {
        String writeMode = properties.getProperty("blobStoreWriteMode");

        if (writeMode == null)
            return true;

        if ("WRITE_THRU".equals(writeMode)) {
            return true;
        }

        if ("WRITE_BEHIND".equals(writeMode)) {
            return false;
        }

        return true;
    }

    /**
     * warmStart stays true only if it was requested and the free device was used before by this
     * same space; otherwise a cold start follows.
     */
    private String getDeviceName() {
        FreeDevice freeDevice = blobStoreRecoveryHelper.getFreeDevice();
        warmStart = warmStart && freeDevice.isUsedBeforeWithCurrentSpace();

        return freeDevice.getDeviceName();
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<FDFContainer> getDataContainers() {
        return dataContainers;
    }

    public List<FDFContainer> getSyncContainers() {
        return syncContainers;
    }

    public FDFContainer getGsSyncOverflowContainer() {
        return gsSyncOverflowContainer;
    }

    public FDFContainer getGsAdminContainer() {
        return gsAdminContainer;
    }

    /**
     * Logs the text after the first colon of lines starting with Date valid from and Date valid
     * to; for example lines Date valid from: A and Date valid to: B append A, then to, then B. A
     * line without a colon contributes whole, since indexOf gives -1. A read failure propagates
     * and fails initialization.
     */
    private void printLicenseValidationPeriod(File licenseFile) throws Exception {
        Scanner scanner = new Scanner(licenseFile);
        scanner.useDelimiter(System.getProperty("line.separator"));

        String msg = "ZetaScale license is available from ";
        while (scanner.hasNext()) {
            String line = scanner.nextLine();
            if (line.startsWith("Date valid from")) {
                msg = msg + line.substring(line.indexOf(":") + 1);
            }
            if (line.startsWith("Date valid to")) {
                msg = msg + " to ";
                msg = msg + line.substring(line.indexOf(":") + 1);
            }
        }
        logger.info(msg);
        scanner.close();
    }
}
