// Stand-in for SanDisk's FDF (ZetaScale) flash key-value library, which cannot be had here.
package com.sandisk.fdf;

import com.sandisk.fdf.exception.FDFContainerException;
import com.sandisk.fdf.exception.FDFException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The one FDF client of a JVM. It keeps the containers in memory while started and saves them into
 * the file named by FDF_FLASH_FILENAME at shutdown; a start with FDF_REFORMAT "0" loads them back.
 * It validates no licence, so it refuses to start when FDF_LICENSE_PATH is set.
 */
public class FDFClient {

    private static final FDFClient INSTANCE = new FDFClient();

    private final Properties properties = new Properties();
    /**
     * Container name to its entries (key bytes as ISO-8859-1 text); null while not started.
     */
    private HashMap<String, HashMap<String, byte[]>> stores;

    public static FDFClient getInstance() {
        return INSTANCE;
    }

    public static String getVersion() {
        return "FDF stand-in (stubs/)";
    }

    public synchronized void setProperty(String key, String value) {
        properties.setProperty(key, value);
    }

    /**
     * @param extraProperties applied over those set by setProperty; may be null
     */
    @SuppressWarnings("unchecked")
    public synchronized void init(Properties extraProperties) throws FDFException {
        if (extraProperties != null) {
            properties.putAll(extraProperties);
        }
        if (properties.getProperty("FDF_LICENSE_PATH") != null) {
            throw new FDFException("The FDF stand-in validates no licence: FDF_LICENSE_PATH is refused");
        }
        stores = new HashMap<String, HashMap<String, byte[]>>();
        File flashFile = new File(properties.getProperty("FDF_FLASH_FILENAME"));
        if ("0".equals(properties.getProperty("FDF_REFORMAT")) && flashFile.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(flashFile))) {
                stores = (HashMap<String, HashMap<String, byte[]>>) in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                throw new FDFException("Failed to read flash file " + flashFile, e);
            }
        }
    }

    public FDFTransaction newTransaction() {
        return new FDFTransaction();
    }

    public synchronized void shutdown() throws FDFException {
        File flashFile = new File(properties.getProperty("FDF_FLASH_FILENAME"));
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(flashFile))) {
            out.writeObject(stores);
        } catch (IOException e) {
            throw new FDFException("Failed to write flash file " + flashFile, e);
        }
        stores = null;
    }

    /**
     * The entries of a container, made first when create is set.
     */
    synchronized Map<String, byte[]> store(String name, boolean create) throws FDFContainerException {
        checkStarted();
        if (create) {
            stores.putIfAbsent(name, new HashMap<String, byte[]>());
        }
        Map<String, byte[]> store = stores.get(name);
        if (store == null) {
            throw new FDFContainerException("Container [ " + name + " ] does not exist");
        }
        return store;
    }

    /**
     * Containers refuse every operation while FDF is not started, as after shutdown.
     */
    synchronized void checkStarted() throws FDFContainerException {
        if (stores == null) {
            throw new FDFContainerException("FDF is not started");
        }
    }
}
