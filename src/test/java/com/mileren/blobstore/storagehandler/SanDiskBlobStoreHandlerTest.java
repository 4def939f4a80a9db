package com.mileren.blobstore.storagehandler;

import com.mileren.datasource.DataIterator;
import com.mileren.server.blobstore.BlobStoreBulkOperationRequest;
import com.mileren.server.blobstore.BlobStoreBulkOperationResult;
import com.mileren.server.blobstore.BlobStoreBulkOperationType;
import com.mileren.server.blobstore.BlobStoreException;
import com.mileren.server.blobstore.BlobStoreGetBulkOperationResult;
import com.mileren.server.blobstore.BlobStoreObjectType;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.mileren.server.blobstore.BlobStoreBulkOperationType.ADD;
import static com.mileren.server.blobstore.BlobStoreBulkOperationType.REMOVE;
import static com.mileren.server.blobstore.BlobStoreBulkOperationType.REPLACE;
import static com.mileren.server.blobstore.BlobStoreObjectType.ADMIN;
import static com.mileren.server.blobstore.BlobStoreObjectType.DATA;
import static com.mileren.server.blobstore.BlobStoreObjectType.SYNC;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The storage jobs, on a handler started behind the FDF licence check (see StartedHandler). The
 * tests share it, so each uses ids of its own.
 */
class SanDiskBlobStoreHandlerTest {

    private SanDiskBlobStoreHandler handler;

    @BeforeEach
    void start() throws Exception {
        handler = StartedHandler.get();
    }

    private static byte[] bytes(String text) {
        return text.getBytes();
    }

    private static BlobStoreBulkOperationRequest op(BlobStoreBulkOperationType type, String id, String data) {
        return new BlobStoreBulkOperationRequest(type, id, data == null ? null : bytes(data));
    }

    private static List<Serializable> ids(List<BlobStoreBulkOperationResult> results) {
        List<Serializable> ids = new ArrayList<Serializable>();
        for (BlobStoreBulkOperationResult result : results) {
            ids.add(result.getId());
        }
        return ids;
    }

    @Test
    void singleEntriesRoundTripOnSpreadAndSingleContainerTypes() {
        for (BlobStoreObjectType type : Arrays.asList(DATA, SYNC, ADMIN)) {
            for (int i = 0; i < 20; i++) {
                handler.add("single" + i, bytes("v" + i), type);
            }
            for (int i = 0; i < 20; i++) {
                assertArrayEquals(bytes("v" + i), (byte[]) handler.get("single" + i, null, type));
            }
            handler.replace("single0", bytes("new"), null, type);
            assertArrayEquals(bytes("new"), (byte[]) handler.get("single0", null, type));
            handler.remove("single1", null, type);
            assertNull(handler.get("single1", null, type));
        }
        assertNull(handler.get("single0", null, BlobStoreObjectType.METADATA));
    }

    @Test
    void addOfExistingAndReplaceOfMissingRaiseTheCodesText() {
        handler.add("dup", bytes("x"), DATA);
        BlobStoreException exists = assertThrows(BlobStoreException.class, () -> handler.add("dup", bytes("y"), DATA));
        assertTrue(exists.getMessage().startsWith("FDF_OBJECT_EXISTS"), exists.getMessage());
        BlobStoreException unknown = assertThrows(BlobStoreException.class,
                () -> handler.replace("nowhere", bytes("y"), null, BlobStoreObjectType.METADATA));
        assertTrue(unknown.getMessage().startsWith("FDF_OBJECT_UNKNOWN"), unknown.getMessage());
        assertArrayEquals(bytes("x"), (byte[]) handler.get("dup", null, DATA));
    }

    private Map<Serializable, String> iterate(BlobStoreObjectType type) {
        Map<Serializable, String> entries = new HashMap<Serializable, String>();
        DataIterator<BlobStoreGetBulkOperationResult> iterator = handler.iterator(type);
        while (iterator.hasNext()) {
            BlobStoreGetBulkOperationResult result = iterator.next();
            entries.put(result.getId(), new String((byte[]) result.getData()));
        }
        iterator.close();
        return entries;
    }

    @Test
    void iteratorsGiveEveryStoredEntryOfTheirType() {
        for (int i = 0; i < 30; i++) {
            handler.add("iter" + i, bytes("d" + i), DATA);
        }
        handler.add("iterAdmin", bytes("a"), ADMIN);

        Map<Serializable, String> data = iterate(DATA);
        for (int i = 0; i < 30; i++) {
            assertEquals("d" + i, data.get("iter" + i));
        }
        assertFalse(data.containsKey("iterAdmin"));
        Map<Serializable, String> admin = iterate(ADMIN);
        assertEquals("a", admin.get("iterAdmin"));
        assertFalse(admin.containsKey("iter0"));
    }

    @Test
    void transactionalBulkAppliesAllInRequestOrderOrNothing() {
        handler.add("txOld", bytes("o"), DATA);
        List<BlobStoreBulkOperationRequest> ops = new ArrayList<BlobStoreBulkOperationRequest>();
        for (int i = 0; i < 10; i++) {
            ops.add(op(ADD, "tx" + i, "t" + i));
        }
        ops.add(op(REPLACE, "txOld", "n"));
        List<BlobStoreBulkOperationResult> results = handler.executeBulk(ops, DATA, true);
        assertEquals(ids(results), Arrays.asList("tx0", "tx1", "tx2", "tx3", "tx4", "tx5", "tx6", "tx7", "tx8", "tx9", "txOld"));
        assertArrayEquals(bytes("t9"), (byte[]) handler.get("tx9", null, DATA));
        assertArrayEquals(bytes("n"), (byte[]) handler.get("txOld", null, DATA));

        List<BlobStoreBulkOperationRequest> failing = new ArrayList<BlobStoreBulkOperationRequest>();
        for (int i = 0; i < 10; i++) {
            failing.add(op(ADD, "undone" + i, "u"));
        }
        failing.add(op(REMOVE, "tx0", null));
        failing.add(op(ADD, "tx1", "again"));
        failing.add(op(REPLACE, "txOld", "lost"));
        assertThrows(BlobStoreException.class, () -> handler.executeBulk(failing, DATA, true));
        for (int i = 0; i < 10; i++) {
            assertNull(handler.get("undone" + i, null, DATA));
        }
        assertArrayEquals(bytes("t0"), (byte[]) handler.get("tx0", null, DATA));
        assertArrayEquals(bytes("n"), (byte[]) handler.get("txOld", null, DATA));

        assertThrows(UnsupportedOperationException.class,
                () -> handler.executeBulk(ops, BlobStoreObjectType.METADATA, true));
    }

    @Test
    void nonTransactionalBulkReportsTheFailingOpAndAppliesTheOthers() {
        handler.add("ntExists", bytes("e"), SYNC);
        List<BlobStoreBulkOperationRequest> ops = Arrays.asList(op(ADD, "nt1", "a"), op(ADD, "ntExists", "b"),
                op(REPLACE, "ntMissing", "c"), op(ADD, "nt2", "d"));
        List<BlobStoreBulkOperationResult> results = handler.executeBulk(ops, SYNC, false);

        assertEquals(ids(results), Arrays.asList("nt1", "ntExists", "ntMissing", "nt2"));
        assertNull(results.get(0).getException());
        assertTrue(results.get(1).getException().getMessage().contains("FDF_OBJECT_EXISTS"));
        assertTrue(results.get(2).getException().getMessage().contains("FDF_OBJECT_UNKNOWN"));
        assertArrayEquals(bytes("a"), (byte[]) handler.get("nt1", null, SYNC));
        assertArrayEquals(bytes("d"), (byte[]) handler.get("nt2", null, SYNC));
        assertArrayEquals(bytes("e"), (byte[]) handler.get("ntExists", null, SYNC));
    }

    @Test
    void propertiesForTheHostAreInMegabytesWithTheRecoveryHelper() {
        Properties properties = handler.getProperties();
        assertEquals("16", properties.getProperty("blobStoreCacheSizeMB"));
        assertEquals("1024", properties.getProperty("blobStoreCapacityMB"));
        properties.setProperty("blobStoreCacheSizeMB", "1");
        assertEquals("16", handler.getProperties().getProperty("blobStoreCacheSizeMB"));
        assertSame(properties.get(SanDiskBlobStoreRecoveryHelper.BLOB_STORE_RECOVERY_HELPER_PROPERTY_NAME),
                handler.getProperties().get(SanDiskBlobStoreRecoveryHelper.BLOB_STORE_RECOVERY_HELPER_PROPERTY_NAME));
    }

    @Test
    void warmStartKeepsWhatWasWrittenBeforeCloseAndColdStartFormats() throws Exception {
        handler.add("warm", bytes("kept"), DATA);
        handler.add("warmAdmin", bytes("kept"), ADMIN);
        handler.close();
        for (BlobStoreObjectType type : BlobStoreObjectType.values()) {
            assertThrows(BlobStoreException.class, () -> handler.iterator(type).hasNext(), type.name());
        }
        StartedHandler.start(true);
        assertArrayEquals(bytes("kept"), (byte[]) handler.get("warm", null, DATA));
        assertArrayEquals(bytes("kept"), (byte[]) handler.get("warmAdmin", null, ADMIN));

        handler.close();
        StartedHandler.start(false);
        assertNull(handler.get("warm", null, DATA));
    }

    @Test
    void mainPrintsTrue() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            SanDiskBlobStoreHandler.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("true", printed.toString().trim());
    }
}
