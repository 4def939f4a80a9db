// Stand-in for SanDisk's FDF (ZetaScale) flash key-value library, which cannot be had here.
package com.sandisk.fdf;

import com.sandisk.fdf.exception.FDFContainerException;
import com.sandisk.fdf.type.ContainerProperty;
import com.sandisk.fdf.type.FDFObjectOp;
import com.sandisk.fdf.type.FDFObjectOpType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A named key-value container of the started client. Return codes: 1 success, 12 object unknown,
 * 13 object exists. Safe to use from several threads.
 */
public class FDFContainer {

    private static final int SUCCESS = 1;
    private static final int OBJECT_UNKNOWN = 12;
    private static final int OBJECT_EXISTS = 13;

    private final Map<String, byte[]> entries;

    private FDFContainer(Map<String, byte[]> entries) {
        this.entries = entries;
    }

    /**
     * Creates the container.
     */
    public FDFContainer(String name, ContainerProperty properties) throws FDFContainerException {
        this(FDFClient.getInstance().store(name, true));
    }

    /**
     * Opens an existing container, or throws.
     */
    public static FDFContainer openContainer(String name, int mode) throws FDFContainerException {
        return new FDFContainer(FDFClient.getInstance().store(name, false));
    }

    /**
     * @param mode 1: the key must not exist yet; 2: it must exist; 0: either
     */
    public int write(byte[] key, byte[] data, int mode) throws FDFContainerException {
        return change(key, data, mode == 1 ? Boolean.FALSE : mode == 2 ? Boolean.TRUE : null);
    }

    public byte[] read(byte[] key) throws FDFContainerException {
        FDFClient.getInstance().checkStarted();
        synchronized (entries) {
            return entries.get(text(key));
        }
    }

    public void delete(byte[] key) throws FDFContainerException {
        change(key, null, null);
    }

    /**
     * The entries as they are now; batchSize is how many the library fetches at a time.
     */
    public Iterator<FDFObjectOp> iterator(int batchSize) throws FDFContainerException {
        FDFClient.getInstance().checkStarted();
        List<FDFObjectOp> ops = new ArrayList<FDFObjectOp>();
        synchronized (entries) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                ops.add(new FDFObjectOp(FDFObjectOpType.GET, entry.getKey().getBytes(StandardCharsets.ISO_8859_1), entry.getValue()));
            }
        }
        return ops.iterator();
    }

    /**
     * Applies each op in order and sets its return code in place; GET also sets its data.
     */
    public void bulkOp(List<FDFObjectOp> ops) throws FDFContainerException {
        for (FDFObjectOp op : ops) {
            switch (op.getOptType()) {
                case ADD:
                    op.setRetCode(change(op.getKey(), op.getData(), Boolean.FALSE));
                    break;
                case REMOVE:
                    op.setRetCode(change(op.getKey(), null, Boolean.TRUE));
                    break;
                case REPLACE:
                    op.setRetCode(change(op.getKey(), op.getData(), Boolean.TRUE));
                    break;
                case GET:
                    op.setData(read(op.getKey()));
                    op.setRetCode(op.getData() == null ? OBJECT_UNKNOWN : SUCCESS);
                    break;
            }
        }
    }

    /**
     * Puts data, or removes the key when data is null. mustExist: whether the key must be there
     * already, or null for either. The open transaction of this thread, if any, can undo it.
     */
    private int change(byte[] key, byte[] data, Boolean mustExist) throws FDFContainerException {
        FDFClient.getInstance().checkStarted();
        final String k = text(key);
        synchronized (entries) {
            boolean exists = entries.containsKey(k);
            if (mustExist != null && mustExist != exists) {
                return exists ? OBJECT_EXISTS : OBJECT_UNKNOWN;
            }
            final byte[] old = data == null ? entries.remove(k) : entries.put(k, data);
            FDFTransaction.recordUndo(() -> {
                synchronized (entries) {
                    if (old == null) {
                        entries.remove(k);
                    } else {
                        entries.put(k, old);
                    }
                }
            });
            return SUCCESS;
        }
    }

    private static String text(byte[] key) {
        return new String(key, StandardCharsets.ISO_8859_1);
    }
}
