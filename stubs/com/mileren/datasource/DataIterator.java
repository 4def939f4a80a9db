// Stand-in for the host program's closeable iterator; the host is not rebuilt here.
package com.mileren.datasource;

import java.util.Iterator;

public interface DataIterator<T> extends Iterator<T> {

    void close();
}
