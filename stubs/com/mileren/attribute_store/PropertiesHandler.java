// Stand-in for the host program's properties callback; the host is not rebuilt here.
package com.mileren.attribute_store;

import java.util.Properties;

/**
 * Reads or changes the properties of a PropertiesFileAttributeStore while its file is locked.
 */
public interface PropertiesHandler<T> {

    T handle(Properties properties);
}
