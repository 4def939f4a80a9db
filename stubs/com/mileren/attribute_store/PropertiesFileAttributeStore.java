// Stand-in for the host program's file-backed attribute store; the host is not rebuilt here.
package com.mileren.attribute_store;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.StandardOpenOption;
import java.util.Properties;

/**
 * A properties file shared by the space instances of one machine. Each call loads the file (a
 * missing one is empty), runs, and writes it back, under a lock on "path.lock", so that two
 * instances never overwrite each other's changes.
 */
public class PropertiesFileAttributeStore implements Serializable {

    private final String path;

    public PropertiesFileAttributeStore(String path) {
        this.path = path;
    }

    public String get(final String key) throws IOException {
        return withProperties(new PropertiesHandler<String>() {
            @Override
            public String handle(Properties properties) {
                return properties.getProperty(key);
            }
        });
    }

    /**
     * @return the value removed, or null when the key was not there
     */
    public String remove(final String key) throws IOException {
        return withProperties(new PropertiesHandler<String>() {
            @Override
            public String handle(Properties properties) {
                return (String) properties.remove(key);
            }
        });
    }

    public <T> T withProperties(PropertiesHandler<T> handler) throws IOException {
        File file = new File(path);
        file.getParentFile().mkdirs();
        // A file lock is held per JVM, not per thread, so threads of one JVM take turns here first.
        synchronized (PropertiesFileAttributeStore.class) {
            try (FileChannel channel = FileChannel.open(new File(path + ".lock").toPath(),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                 FileLock lock = channel.lock()) {
                Properties properties = new Properties();
                if (file.exists()) {
                    try (InputStream in = new FileInputStream(file)) {
                        properties.load(in);
                    }
                }
                T result = handler.handle(properties);
                try (OutputStream out = new FileOutputStream(file)) {
                    properties.store(out, null);
                }
                return result;
            }
        }
    }
}
