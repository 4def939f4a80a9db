/*
 * Maps each space name to a storage device in a properties file kept by a
 * PropertiesFileAttributeStore under the mapping directory's devices folder. Callers turn a
 * bracketed device string into lists with getDevicesArray, then insertIfAbsent looks up or assigns
 * a device inside one withProperties call. In central mode the device comes from the partition and
 * backup indexes parsed from the space name; otherwise the first listed device not yet mapped is
 * taken. Stored values have the form device@mode^date: stripDeviceName recovers the device, and
 * setSpaceStorageConsistencyMode rewrites only the mode and date.
 */
package com.mileren.blobstore.utils;

import com.mileren.attribute_store.PropertiesFileAttributeStore;
import com.mileren.attribute_store.PropertiesHandler;
import com.mileren.internal.server.space.recovery.direct_persistency.StorageConsistencyModes;
import com.mileren.server.blobstore.BlobStoreException;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceController implements Serializable {
    private static final Logger logger = Logger.getLogger("com.mileren.blobstore.storagehandler");
    /**
     * File name of the mapping, resolved inside deviceDirectory both by the constructor and by
     * getFullDevicesFileName.
     */
    private static String devSpaceFilePath = "device-per-space.properties";
    /**
     * The directory of this controller's mapping file.
     */
    private File deviceDirectory;


    /**
     * Chooses how getFreeDevice assigns: true derives the device from the space name's indexes,
     * false takes the first unmapped device from the list.
     */
    private boolean isCentralDevice;
    private PropertiesFileAttributeStore propertiesFileAttributeStore;
    /**
     * Partition and backup counts feed the index arithmetic in getMemberDevice; they are read only
     * in central mode and stay 0 unless set.
     */
    private int numberOfPartitions;
    private int numberOfBackups;


    public int getNumberOfPartitions() {
        return numberOfPartitions;
    }

    public void setNumberOfPartitions(int numberOfPartitions) {
        this.numberOfPartitions = numberOfPartitions;
    }

    public int getNumberOfBackups() {
        return numberOfBackups;
    }

    public void setNumberOfBackups(int numberOfBackups) {
        this.numberOfBackups = numberOfBackups;
    }

    /**
     * Default empty constructor
     */
    public DeviceController() {
    }

    /**
     * Constructor with blobStore home dir
     *
     * @param blobStoreDevicesMappingDir directory for the devices mapping file
     * @param isCentralDevice            is central device
     */
    public DeviceController(String blobStoreDevicesMappingDir, boolean isCentralDevice) {
        this();
        // A null directory falls back to /tmp/blobstore, so the mapping file then sits at
        // /tmp/blobstore/devices/device-per-space.properties.
        if (blobStoreDevicesMappingDir == null)
            blobStoreDevicesMappingDir = "/tmp/blobstore";
        File devicesBlobstore = new File(blobStoreDevicesMappingDir);
        deviceDirectory = new File(devicesBlobstore, "devices");

        propertiesFileAttributeStore =
                new PropertiesFileAttributeStore(new File(deviceDirectory, devSpaceFilePath).getAbsolutePath());
        this.isCentralDevice = isCentralDevice;
    }

    /**
     * Builds the same path the store was opened with, though not made absolute; it is quoted in
     * the error raised when no device is free.
     */
    public String getFullDevicesFileName() {
        return deviceDirectory + File.separator + devSpaceFilePath;
    }

    /**
     * @param spaceName name of the space to remove
     * @return true if the space was removed, false if it wasn't exist
     */
    public boolean remove(final String spaceName) {
        // True only when the store's remove hands back a previous value; any exception is
        // rewrapped as BlobStoreException.
        try {
            return propertiesFileAttributeStore.remove(spaceName) != null;
        } catch (Exception e) {
            throw new BlobStoreException(e);
        }
    }

    /**
     * Returns the space's existing device flagged true, or assigns a new one, stores it as
     * device@Unknown^date and returns it flagged false; the lookup and the write use the same
     * Properties inside one withProperties call.
     */
    public FreeDevice insertIfAbsent(final String spaceName, final List<String> devices) {
        try {
            return propertiesFileAttributeStore.withProperties(new PropertiesHandler<FreeDevice>() {
                @Override
                public FreeDevice handle(Properties properties) {
                    String device = properties.getProperty(spaceName);
                    // The stored value carries an @mode^date suffix, so it is stripped before
                    // being returned.
                    if (device != null)
                        return new FreeDevice(stripDeviceName(device), true);
                    //get free device
                    device = getFreeDevice(properties, devices, spaceName, isCentralDevice, numberOfPartitions, numberOfBackups);
                    if (device != null) {
                        // New mappings start in the Unknown consistency mode;
                        // setSpaceStorageConsistencyMode later replaces that part.
                        String consistentDevice = device + "@" + StorageConsistencyModes.Unknown + "^" +
                                new Date(System.currentTimeMillis());
                        properties.setProperty(spaceName, consistentDevice);
                        return new FreeDevice(device, false);
                    } else {
                        // Lists each current pair, e.g. [ s1 -> /dev/a@Unknown^... ; ], so the
                        // message shows which devices are taken.
                        String msg = "[ ";
                        for (String space : properties.stringPropertyNames()) {
                            msg += (space + " -> " + properties.getProperty(space) + " ; ");
                        }
                        msg += " ]";
                        throw new RuntimeException("No available devices found for space [ " + spaceName + " ].\n" +
                                " This is space / device mapping " + msg + ".\n" +
                                " if you don't want to perform recovery from" +
                                " taken devices please delete them from " + getFullDevicesFileName());
                    }
                }
            });
        } catch (Exception e) {
            // Exceptions reaching here are rewrapped as BlobStoreException.
            throw new BlobStoreException(e);
        }
    }

    /**
     * Keeps the stored device but replaces mode and timestamp; the space must already be mapped,
     * since stripDeviceName needs a value containing '@'.
     */
    public void setSpaceStorageConsistencyMode(final String spaceName, final StorageConsistencyModes storageConsistencyModes) {
        try {
            propertiesFileAttributeStore.withProperties(new PropertiesHandler<Void>() {
                @Override
                public Void handle(Properties properties) {
                    String fullDevName = properties.getProperty(spaceName);
                    String dev = stripDeviceName(fullDevName) + "@" + storageConsistencyModes.name() + "^" +
                            new Date(System.currentTimeMillis());
                    properties.setProperty(spaceName, dev);
                    return null;
                }
            });
        } catch (Exception e) {
            throw new BlobStoreException(e);
        }
    }

    public String getSpaceDevice(String spaceName) {
        try {
            return propertiesFileAttributeStore.get(spaceName);
        } catch (Exception e) {
            throw new BlobStoreException(e);
        }
    }


    private String getFreeDevice(Properties devicePerSpaceProperties, List<String> devices, String spaceName, boolean isCentralDevice,
                                 int numberOfPartitions, int numberOfBackups) {
        if (isCentralDevice) {
            // Central mode ignores current mappings: for fixed counts and device lists, a given
            // space name always yields the same device.
            Map<String, Integer> indexes = getSpaceIndexes(spaceName);
            return getMemberDevice(indexes.get("primary"), indexes.get("backup"),
                    numberOfPartitions, numberOfBackups, devices);
        }
        List<String> occupiedDevices = new ArrayList<String>();
        // Only the first list is used; e.g. devices ["a,b,c"] with a@... and c@... already stored
        // leaves [b], so b is returned.
        String[] parts = devices.get(0).split(",");
        List<String> devicesClone = new ArrayList<String>(Arrays.asList(parts));
        for (Object key : devicePerSpaceProperties.keySet()) {
            String strippedDeviceName = stripDeviceName(devicePerSpaceProperties.getProperty((String) key));
            occupiedDevices.add(strippedDeviceName);
        }
        // removeAll drops every occurrence, so a device listed twice is excluded entirely once it
        // is mapped.
        devicesClone.removeAll(occupiedDevices);
        if (devicesClone.size() > 0) {
            return devicesClone.get(0);
        }
        // Null tells insertIfAbsent that every listed device is taken.
        return null;
    }

    /**
     * primaryIndex is 1-based and backupIndex 0 means the primary itself, as produced by
     * getSpaceIndexes.
     */
    private String getMemberDevice(int primaryIndex, int backupIndex, int totalPartitions,
                                   int totalBackups, List<String> devices) {
        int devicesNumber = 0;
        // With a single list, primaries fill the first totalPartitions slots and backups follow,
        // grouped per partition.
        if (devices.size() == 1) {
            try {
                String[] parts = devices.get(0).split(",");
                devicesNumber = parts.length;
                if (backupIndex == 0)
                    return parts[primaryIndex - 1];
                // E.g. 2 partitions, 1 backup, list a,b,c,d: primary 2 backup 0 gives b; primary 1
                // backup 1 gives 1*0+1+2-1=2, so c; primary 2 backup 1 gives 3, so d.
                return parts[(totalBackups) * (primaryIndex - 1) + backupIndex + totalPartitions - 1];
            } catch (ArrayIndexOutOfBoundsException aioobe) {
                throw new BlobStoreException("Number of flash devices [ " + devicesNumber + " ] is less then the number of " +
                        "cluster instances [ " + totalPartitions * (totalBackups + 1) + " ]", aioobe);
            }

        }
        // With two lists the first holds primaries and the second backups; any further list is
        // ignored.
        String[] primaries = devices.get(0).split(",");
        String[] backups = devices.get(1).split(",");
        if (backupIndex == 0) {
            try {
                return primaries[primaryIndex - 1];
            } catch (ArrayIndexOutOfBoundsException aioobe) {
                throw new BlobStoreException("Number of flash devices for primaries [ " + primaries.length + " ] is less then the number of " +
                        "cluster primaries instances [ " + totalPartitions + " ].", aioobe);
            }
        } else {
            // E.g. 2 partitions, 2 backups: primary 2 backup 1 reads backups[2*1+1-1], which is
            // backups[2].
            try {
                // Laid out as in the one-list branch: each partition's backups in turn.
                return backups[totalBackups * (primaryIndex - 1) + backupIndex - 1];
            } catch (ArrayIndexOutOfBoundsException aioobe) {
                throw new BlobStoreException("Number of flash devices for backups [ " + backups.length + " ] is less then the number of " +
                        "cluster backups instances [ " + totalBackups * totalPartitions + " ].", aioobe);
            }
        }

    }


    /**
     * Parses name_containerN_B as primary N and backup B, name_containerN as primary N and backup
     * 0, and anything else as primary 1 backup 0; e.g. mySpace_container3_1 gives 3 and 1.
     */
    private Map<String, Integer> getSpaceIndexes(String spaceName) {
        Map<String, Integer> spaceIndexes = new HashMap<String, Integer>();
        String re1 = "\\w+_container";    // Container prefix
        String re2 = "(\\d+)";    // Partition index
        String re3 = "+_";    // Separator before the backup index
        // Only one digit is captured, so a name ending _container1_12 reads backup 1.
        String re4 = "(\\d)";    // Backup index
        Pattern pb = Pattern.compile(re1 + re2 + re3 + re4);
        Pattern p = Pattern.compile(re1 + re2);
        Matcher mpb = pb.matcher(spaceName);
        Matcher mp = p.matcher(spaceName);
        // The backup pattern is tried first because the primary-only pattern would also match a
        // name carrying a backup suffix.
        if (mpb.find()) {
            spaceIndexes.put("primary", Integer.valueOf(mpb.group(1)));
            spaceIndexes.put("backup", Integer.valueOf(mpb.group(2)));
        } else if (mp.find()) {
            spaceIndexes.put("primary", Integer.valueOf(mp.group(1)));
            spaceIndexes.put("backup", 0);
        } else {
            spaceIndexes.put("primary", 1);
            spaceIndexes.put("backup", 0);

        }
        return spaceIndexes;
    }

    /**
     * Accepts [a,b] giving ["a,b"], or [a,b],[c,d] giving ["a,b","c,d"]; each element stays
     * comma-separated for later splitting, and input without outer brackets is rejected.
     */
    public List<String> getDevicesArray(String devicesArray) {
        List<String> devices = new ArrayList<String>();

        if (!devicesArray.startsWith("[") || !devicesArray.endsWith("]")) {
            throw new BlobStoreException("Devices list should start and end with brackets. \n" +
                    "example: devices=[/dev/sda1,/dev/sda2,/dev/sdb1,/dev/sdb2]");
        } else {
            Matcher m;
            // Only the first two bracket groups are captured; text after the second group is
            // ignored.
            if (devicesArray.contains("],[")) {
                String re1 = "(\\[.*?\\])";    // Square Braces 1
                String re2 = ".*?";    // Non-greedy match on filler
                String re3 = "(\\[.*?\\])";    // Square Braces 2
                Pattern p = Pattern.compile(re1 + re2 + re3, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
                m = p.matcher(devicesArray);
            } else {
                String re1 = "(\\[.*?\\])";    // Square Braces 1
                Pattern p = Pattern.compile(re1, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
                m = p.matcher(devicesArray);
            }


            // If nothing matches, an empty list is returned.
            if (m.find()) {
                for (int i = 1; i <= m.groupCount(); i++) {
                    String dev = m.group(i);
                    dev = dev.substring(dev.indexOf("[") + 1, dev.indexOf("]"));
                    devices.add(dev);
                }
            }
        }
        return devices;
    }

    /**
     * Keeps the text before the first '@'; a value without '@' makes substring throw
     * StringIndexOutOfBoundsException.
     */
    private String stripDeviceName(String deviceName) {
        return deviceName.substring(0, deviceName.indexOf("@"));
    }


}
