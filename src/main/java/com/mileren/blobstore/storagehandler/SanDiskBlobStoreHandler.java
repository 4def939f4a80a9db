/*
 * Adapts the blob-store storage handler contract to SanDisk ZetaScale through FDFManager.
 * Single-key add, get, replace and remove turn the id's string form into key bytes and route DATA
 * and SYNC entries to one of several containers by id hash, while METADATA, SYNC_OVERFLOW and
 * ADMIN entries go to container 0. Bulk requests are grouped per container, turned into
 * FDFObjectOp lists, and run either inside one ZetaScale transaction on the calling thread or in
 * parallel on a shared pool without a transaction. Results are put back into request order through
 * a map seeded with a placeholder. Setters must run before initialize, which loads the
 * error-message table and builds the pool and the manager; close shuts both down.
 */
package com.mileren.blobstore.storagehandler;

import com.mileren.blobstore.config.Constants;
import com.mileren.blobstore.config.DurabilityLevel;
import com.mileren.blobstore.config.WriteMode;
import com.mileren.datasource.DataIterator;
import com.mileren.server.blobstore.BlobStoreAddBulkOperationResult;
import com.mileren.server.blobstore.BlobStoreBulkOperationRequest;
import com.mileren.server.blobstore.BlobStoreBulkOperationResult;
import com.mileren.server.blobstore.BlobStoreBulkOperationType;
import com.mileren.server.blobstore.BlobStoreConfig;
import com.mileren.server.blobstore.BlobStoreException;
import com.mileren.server.blobstore.BlobStoreGetBulkOperationResult;
import com.mileren.server.blobstore.BlobStoreObjectType;
import com.mileren.server.blobstore.BlobStoreRemoveBulkOperationResult;
import com.mileren.server.blobstore.BlobStoreReplaceBulkOperationResult;
import com.mileren.server.blobstore.BlobStoreStorageHandler;
import com.j_spaces.core.cache.offHeap.recovery.BlobStoreRecoveryHelper;
import com.sandisk.fdf.FDFClient;
import com.sandisk.fdf.FDFTransaction;
import com.sandisk.fdf.exception.FDFContainerException;
import com.sandisk.fdf.type.FDFObjectOp;
import com.sandisk.fdf.type.FDFObjectOpType;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class SanDiskBlobStoreHandler extends BlobStoreStorageHandler {

    private final static Logger logger = Logger.getLogger("com.mileren.blobstore.storagehandler");

    /**
     * Set by initialize and read by every store call; volatile so a manager published by
     * initialize is visible to other threads.
     */
    private volatile FDFManager fdfManager = null;

    /**
     * Maps ZetaScale return codes, written as decimal strings, to message text; it is static, so
     * every instance shares one table and each initialize replaces it.
     */
    private static Properties fdfErrors;

    /**
     * Container counts handed to FDFManager.getInstance and to the DATA and SYNC iterators; hash
     * routing itself uses the sizes of the container lists the manager returns.
     */
    private final int blobStoreNumberOfDataContainers = 10;
    private final int blobStoreNumberOfSyncContainers = 8;

    //properties
    private String blobStoreVolumeDir;
    private String blobStoreDevices;
    private Integer blobStoreCapacityGB;
    /**
     * Holds bytes, not megabytes: the setter multiplies by 1024 * 1024 and getProperties divides
     * back.
     */
    private Integer blobStoreCacheSizeMB;
    private Boolean blobStoreEnableAdmin;
    private Integer blobStoreStatsInterval;
    private String blobStoreLogFlushDir;
    private DurabilityLevel blobStoreDurabilityLevel;
    private WriteMode blobStoreWriteMode;
    private String blobStoreDevicesMappingDir;
    /**
     * Not copied into the properties table; it is passed to FDFManager.getInstance as its own
     * argument.
     */
    private boolean blobStoreCentralStorage;

    /**
     * Passed unchanged to FDFManager.getInstance next to the common properties.
     */
    private Properties nonCommonProperties;
    /**
     * Built by injectProperties during initialize; null before that, which getProperties
     * tolerates.
     */
    private Properties properties;
    /**
     * When true, each bulk result's key must match its request id or the bulk fails with an
     * exception.
     */
    private static boolean compareIds = true;

    /**
     * Placeholder stored for each request before its result arrives; a request still mapped to it
     * after a bulk means no result was recorded for it.
     */
    private static final BlobStoreBulkOperationResult nullIndicator = new BlobStoreAddBulkOperationResult(null, null);

    /**
     * Pool sizes come from system properties, falling back to the defaults when a property is
     * unset or not an integer.
     */
    private final int blobStoreBulkMinThreads = Integer.getInteger(Constants.BLOBSTORE_BULK_POOL_MIN_THREADS, Constants.BLOBSTORE_BULK_POOL_MIN_THREADS_DEFAULT);
    private final int blobStoreBulkMaxThreads = Integer.getInteger(Constants.BLOBSTORE_BULK_POOL_MAX_THREADS, Constants.BLOBSTORE_BULK_POOL_MAX_THREADS_DEFAULT);

    /**
     * Created in initialize and used only by non-transactional bulks.
     */
    private ExecutorService bulkThreadPool = null;
    /**
     * Handed to FDFManager at initialize and exposed through getProperties under the
     * recovery-helper property name.
     */
    private SanDiskBlobStoreRecoveryHelper blobStoreRecoveryHelper;

    /**
     * Must run after all setters, since injectProperties and the FDFManager call read the fields
     * they fill. The error table loads first so later failures can be described; any load failure,
     * including a missing resource whose null stream makes load throw, becomes a
     * BlobStoreException before any pool or manager exists.
     */
    @Override
    public void initialize(BlobStoreConfig blobStoreConfig) {

        fdfErrors = new Properties();

        //container name defaults
        String spaceName = blobStoreConfig.getSpaceName().replace(":", "-");

        //load errors
        try {
            InputStream resourceAsStream = getClass().getClassLoader().getResourceAsStream("fdf-errors.properties");

            fdfErrors.load(resourceAsStream);
            resourceAsStream.close();
        } catch (Exception e) {
            throw new BlobStoreException("Failed to load fdf-errors.properties", e);
        }

        // Because the queue is unbounded, tasks wait in the queue once the minimum number of
        // threads is busy, rather than new threads being started up to the maximum.
        bulkThreadPool = new ThreadPoolExecutor(blobStoreBulkMinThreads, blobStoreBulkMaxThreads, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

        //ZS properties
        properties = injectProperties();
        properties.putAll(properties);

        logger.info("SanDisk ZetaScale version: " + FDFClient.getVersion());

        // Receives the space name with each ':' replaced by '-', so "space:1" becomes "space-1",
        // plus the warm-start and central-storage flags and the recovery helper; the returned
        // manager serves all later calls.
        fdfManager = FDFManager.getInstance(
                spaceName, properties, nonCommonProperties,
                blobStoreNumberOfDataContainers, blobStoreNumberOfSyncContainers, blobStoreConfig.isWarmStart(), blobStoreCentralStorage, blobStoreRecoveryHelper);
        logger.info("BlobStore Storage Handler [ " + getClass().getName() + " ] initialized on space: " + spaceName);
    }

    /**
     * @return properties used for initialization.
     */
    @Override
    public Properties getProperties() {
        // Works on a copy so the stored table keeps bytes; the cache size is turned back into
        // megabytes, and a capacity in megabytes is added under a new key while the gigabyte key
        // stays. Example: setter values of 256 MB and 100 GB give blobStoreCacheSizeMB "256",
        // blobStoreCapacityGB "100" and blobStoreCapacityMB "102400".
        Properties configProperties = new Properties();
        if (properties != null) {
            configProperties.putAll(properties);
        }
        if (configProperties.getProperty("blobStoreCacheSizeMB") != null) {
            int cacheSizeInMB = Integer.parseInt(configProperties.getProperty("blobStoreCacheSizeMB"))/1024/1024;
            configProperties.setProperty("blobStoreCacheSizeMB", String.valueOf(cacheSizeInMB));
        }
        if (configProperties.getProperty("blobStoreCapacityGB") != null) {
            int blobStoreCapacityInMB = Integer.parseInt(configProperties.getProperty("blobStoreCapacityGB"))*1024;
            configProperties.setProperty("blobStoreCapacityMB", String.valueOf(blobStoreCapacityInMB));
        }
        // Stored as an object, not a string, so callers must read it with get rather than
        // getProperty.
        configProperties.put(BlobStoreRecoveryHelper.BLOB_STORE_RECOVERY_HELPER_PROPERTY_NAME, blobStoreRecoveryHelper);

        return configProperties;
    }

    /**
     * Stores a sequential blob based on the given key and object type
     *
     * @param id         The key
     * @param data       The serialized SpaceEntry object
     * @param objectType Enum representing the object being stored (DATA and etc.).
     * @return always <p>-1</p> (integer) - that will be ignored, position in SanDisk ZetaScale will be decided for each container
     * separately, the key will be used for getting the object back.
     */
    @Override
    public Object add(Serializable id, Serializable data, BlobStoreObjectType objectType) {
        // DATA and SYNC ids are spread by hash and every other type goes to container 0. The key
        // is the id's toString bytes in the platform charset, the same conversion that get,
        // replace and remove use, so they find what add wrote; data must be a byte array or the
        // cast throws.
        int containerNumber = (objectType != BlobStoreObjectType.METADATA && objectType != BlobStoreObjectType.SYNC_OVERFLOW && objectType != BlobStoreObjectType.ADMIN) ? getContainerNumberFromId(id, objectType) : 0;
        //for META container always '0' container
        int ret = fdfManager.write(id.toString().getBytes(), (byte[]) data, 1, containerNumber, objectType);
        // Add passes mode 1 to write where replace passes 2; any return code other than 1 becomes
        // a BlobStoreException.
        handleOutputCodes(ret, id);
        // No position exists in this store; callers find the blob again by its key alone.
        return -1;
    }

    /**
     * Reads the blob at the given position for a specific type of object
     *
     * @param id         The key
     * @param position   not in use, will be ignored
     * @param objectType Enum representing the object being stored (DATA and etc.).
     * @return A serialized blob stored in the SanDisk ZetaScale API
     */
    @Override
    public Serializable get(Serializable id, Object position, BlobStoreObjectType objectType) {
        // Same routing and key bytes as add, so a read reaches the container the write chose.
        int containerNumber = (objectType != BlobStoreObjectType.METADATA && objectType != BlobStoreObjectType.SYNC_OVERFLOW && objectType != BlobStoreObjectType.ADMIN) ? getContainerNumberFromId(id, objectType) : 0;
        //for META container always '0' container
        byte[] data = fdfManager.read(id.toString().getBytes(), containerNumber, objectType);
        // A null array and an empty array from the manager both come back as null, so an empty
        // stored blob reads as missing.
        if (data != null && data.length > 0) {
            return data;
        }

        return null;
    }

    /**
     * Replaces a serialized blob at the given position for a specific type of object
     *
     * @param id         The key
     * @param data       The new serialized blob which will replace the existing blob
     * @param position   not in use, will be ignored
     * @param objectType Enum representing the object being stored (DATA and etc.).
     * @return <p>-1</p> (integer) - that will be ignored, position in SanDisk ZetaScale will be decided for each container
     * separately, the key will be used for getting the object back.
     */
    @Override
    public Object replace(Serializable id, Serializable data, Object position, BlobStoreObjectType objectType) {
        // Same routing and key conversion as add; data must be a byte array.
        int containerNumber = (objectType != BlobStoreObjectType.METADATA && objectType != BlobStoreObjectType.SYNC_OVERFLOW && objectType != BlobStoreObjectType.ADMIN) ? getContainerNumberFromId(id, objectType) : 0;
        //for META container always '0' container
        int ret = fdfManager.write(id.toString().getBytes(), (byte[]) data, 2, containerNumber, objectType);
        // Codes other than 1 throw; for example code 12 is reported as a key that does not exist.
        handleOutputCodes(ret, id);
        return -1;
    }

    /**
     * Routes like add, discards the manager's delete result and always returns null, so removing a
     * missing key raises no error here.
     */
    @Override
    public Serializable remove(Serializable id, Object position, BlobStoreObjectType objectType) {
        int containerNumber = (objectType != BlobStoreObjectType.METADATA && objectType != BlobStoreObjectType.SYNC_OVERFLOW && objectType != BlobStoreObjectType.ADMIN) ? getContainerNumberFromId(id, objectType) : 0;
        //for META container always '0' container
        fdfManager.delete(id.toString().getBytes(), containerNumber, objectType);
        return null;
    }

    /**
     * DATA and SYNC get a manager iterator across their configured container counts (10 and 8),
     * while SYNC_OVERFLOW, METADATA and ADMIN each read their single container through
     * FDFContainerIterator; any other type yields null.
     */
    public DataIterator<BlobStoreGetBulkOperationResult> iterator(BlobStoreObjectType objectType) {
        DataIterator<BlobStoreGetBulkOperationResult> dataIterator = null;
        switch (objectType) {
            case DATA:
                dataIterator = fdfManager.getIterator(objectType,blobStoreNumberOfDataContainers);
                break;
            case SYNC:
                dataIterator = fdfManager.getIterator(objectType, blobStoreNumberOfSyncContainers);
                break;
            case SYNC_OVERFLOW:
                dataIterator = new FDFContainerIterator(fdfManager, objectType);
                break;
            case METADATA:
                dataIterator = new FDFContainerIterator(fdfManager, objectType);
                break;
            case ADMIN:
                dataIterator = new FDFContainerIterator(fdfManager, objectType);
                break;
        }
        return dataIterator;
    }

    /**
     * METADATA is rejected outright. Transactional bulks run on the caller's thread inside one
     * ZetaScale transaction; the others fan out per container to the pool, and what one container
     * wrote stays written if another fails.
     */
    public List<BlobStoreBulkOperationResult> executeBulk(List<BlobStoreBulkOperationRequest> operations, BlobStoreObjectType objectType, boolean transactional) {
        if (objectType.equals(BlobStoreObjectType.METADATA))
            throw new UnsupportedOperationException();

        if (!transactional) {
            return executeNonTransactionalBulk(operations, objectType);
        }
        return executeBulk(operations, objectType);
    }

    /**
     * Commits only after every container's bulk has run and every request has a result; any
     * exception aborts the transaction and is rethrown wrapped in a BlobStoreException.
     */
    private List<BlobStoreBulkOperationResult> executeBulk(List<BlobStoreBulkOperationRequest> operations, BlobStoreObjectType objectType) {
        int numOfContainers = 0;

        if (objectType.equals(BlobStoreObjectType.DATA))
            numOfContainers = fdfManager.getDataContainers().size();

        if (objectType.equals(BlobStoreObjectType.SYNC))
            numOfContainers = fdfManager.getSyncContainers().size();

        if (objectType.equals(BlobStoreObjectType.SYNC_OVERFLOW) || objectType.equals(BlobStoreObjectType.ADMIN))
            numOfContainers = 1;

        List<List<BlobStoreBulkOperationRequest>> containersOps = new ArrayList<List<BlobStoreBulkOperationRequest>>();
        Map<BlobStoreBulkOperationRequest, BlobStoreBulkOperationResult> idRequestsMap = new HashMap<BlobStoreBulkOperationRequest, BlobStoreBulkOperationResult>();
        List<BlobStoreBulkOperationResult> results = new LinkedList<BlobStoreBulkOperationResult>();

        // Pre-filled with nulls so setOperationsPerContainer can set buckets by index; a slot
        // still null later means no request hashed to that container.
        for (int i = 0; i < numOfContainers; i++) {
            containersOps.add(null);
        }

        // Started before grouping so that a failure in any later step, grouping included, lands in
        // the catch and aborts it.
        FDFTransaction txn = fdfManager.startTransaction();

        try {
            setOperationsPerContainer(operations, containersOps, idRequestsMap, objectType);

            List<FDFObjectOp> fdfObjectOps = null;
            // Containers run one after another on this thread; for single-container types only
            // index 0 exists.
            for (int i = 0; i < numOfContainers; i++) {
                if (containersOps.get(i) != null) {
                    List<BlobStoreBulkOperationRequest> containerOps = containersOps.get(i);
                    fdfObjectOps = convertToFDFObjectOps(containerOps);

                    // Exactly one of these branches matches objectType; the next step reads each
                    // op's return code and key back from the same list after bulkOp.
                    if (objectType.equals(BlobStoreObjectType.DATA))
                        fdfManager.getDataContainers().get(i).bulkOp(fdfObjectOps);

                    if (objectType.equals(BlobStoreObjectType.SYNC))
                        fdfManager.getSyncContainers().get(i).bulkOp(fdfObjectOps);

                    if (objectType.equals(BlobStoreObjectType.SYNC_OVERFLOW))
                        fdfManager.getGsSyncOverflowContainer().bulkOp(fdfObjectOps);

                    if (objectType.equals(BlobStoreObjectType.ADMIN))
                        fdfManager.getGsAdminContainer().bulkOp(fdfObjectOps);

                    // Passing the transaction makes the first failed op abort and throw instead of
                    // being recorded in a result.
                    convertToBlobStoreAndPutResults(fdfObjectOps, idRequestsMap, containerOps, txn);
                }
            }

            // Rebuilds results in the caller's request order, not in container order.
            gatherResultsFromOperations(operations, idRequestsMap, results);
        } catch (Exception e) {
            fdfManager.abortTransaction(txn);
            throw new BlobStoreException(e);
        }

        fdfManager.commitTransaction(txn);
        return results;
    }

    /**
     * Walks requests in their given order and appends each one's result, so requests A and B in
     * container 3 and C in container 1 come back as A, B, C. A request whose entry still equals
     * the placeholder had no result recorded, and the whole bulk fails.
     */
    private void gatherResultsFromOperations(List<BlobStoreBulkOperationRequest> operations, Map<BlobStoreBulkOperationRequest, BlobStoreBulkOperationResult> idRequestsMap, List<BlobStoreBulkOperationResult> results) {
        for (BlobStoreBulkOperationRequest request : operations) {
            BlobStoreBulkOperationResult res = idRequestsMap.get(request);
            if (nullIndicator.equals(res)) {
                throw new BlobStoreException("Inconsistent results returned from ZetaScale. object id [ " + request.getId() + " ]");
            } else {
                results.add(res);
            }
        }
    }

    /**
     * The map is concurrent because pool tasks write results from several threads at once. No
     * transaction wraps the work, so containers whose bulk already ran stay written when another
     * container's task fails.
     */
    private List<BlobStoreBulkOperationResult> executeNonTransactionalBulk(List<BlobStoreBulkOperationRequest> operations, BlobStoreObjectType objectType) {
        List<List<BlobStoreBulkOperationRequest>> containersOps = new ArrayList<List<BlobStoreBulkOperationRequest>>();
        Map<BlobStoreBulkOperationRequest, BlobStoreBulkOperationResult> idRequestsMap = new ConcurrentHashMap<BlobStoreBulkOperationRequest, BlobStoreBulkOperationResult>();
        List<BlobStoreBulkOperationResult> results = new LinkedList<BlobStoreBulkOperationResult>();

        int numOfContainers = 0;
        if (objectType.equals(BlobStoreObjectType.DATA))
            numOfContainers = fdfManager.getDataContainers().size();

        if (objectType.equals(BlobStoreObjectType.SYNC))
            numOfContainers = fdfManager.getSyncContainers().size();

        if (objectType.equals(BlobStoreObjectType.SYNC_OVERFLOW) || objectType.equals(BlobStoreObjectType.ADMIN))
            numOfContainers = 1;

        for (int i = 0; i < numOfContainers; i++) {
            containersOps.add(null);
        }

        try {
            setOperationsPerContainer(operations, containersOps, idRequestsMap, objectType);

            List<Future<?>> futures = new ArrayList<Future<?>>();

            for (int i = 0; i < numOfContainers; i++) {
                if (containersOps.get(i) != null) {
                    List<BlobStoreBulkOperationRequest> containerOps = containersOps.get(i);
                    // Each container with requests gets its own task; tasks share only the result
                    // map, and each task writes only the keys of its own requests.
                    futures.add(bulkThreadPool.submit(new BlobStoreContainerBulkOperationTask(fdfManager, containerOps, idRequestsMap, i, objectType)));
                }
            }

            // Waiting on every future in turn means results are gathered only after all tasks have
            // finished; a task's exception arrives wrapped in an ExecutionException and is
            // rethrown as a BlobStoreException.
            for (Future<?> future : futures) {
                try {
                    future.get();
                } catch (Exception e) {
                    throw new BlobStoreException(e);
                }
            }

            gatherResultsFromOperations(operations, idRequestsMap, results);
            return results;
        } catch (Exception e) {
            throw new BlobStoreException(e);
        }
    }

    /**
     * Buckets requests by target container, keeping their order within each bucket, and seeds the
     * result map with the placeholder. Example: with 10 DATA containers, an id whose hashCode is
     * -23 lands in bucket 3 and one whose hashCode is 47 lands in bucket 7.
     */
    private void setOperationsPerContainer(List<BlobStoreBulkOperationRequest> operations, List<List<BlobStoreBulkOperationRequest>> containersOps, Map<BlobStoreBulkOperationRequest, BlobStoreBulkOperationResult> idRequestsMap, BlobStoreObjectType objectType) {
        for (int i = 0; i < operations.size(); i++) {
            int containerIndex = (objectType != BlobStoreObjectType.METADATA && objectType != BlobStoreObjectType.SYNC_OVERFLOW && objectType != BlobStoreObjectType.ADMIN) ? getContainerNumberFromId(operations.get(i).getId(), objectType) : 0;
            //META, admin and overflow operations always go to container 0
            if (containersOps.get(containerIndex) == null) {
                containersOps.set(containerIndex, new LinkedList<BlobStoreBulkOperationRequest>());
                System.out.println();
            }
            containersOps.get(containerIndex).add(operations.get(i));

            // put returns the earlier value, so a request equal to one already seen is rejected as
            // a duplicate rather than sharing a single result.
            BlobStoreBulkOperationResult res = idRequestsMap.put(operations.get(i), nullIndicator);
            if (res != null || nullIndicator.equals(res)) {
                throw new BlobStoreException("Internal SanDiskBlobStoreHandler error");
            }
        }
    }


    /**
     * Pool shutdown lets queued tasks finish without waiting for them; the null checks make close
     * callable before initialize or after a failed one.
     */
    public void close() {
        if (bulkThreadPool != null)
            bulkThreadPool.shutdown();

        if (fdfManager != null) {
            fdfManager.shutdown();
            logger.finest("ZetaScale Manager is shutdown");
        }
    }

    //private implementation
    private void convertToBlobStoreAndPutResults(List<FDFObjectOp> fdfObjectOps, Map<BlobStoreBulkOperationRequest, BlobStoreBulkOperationResult> opsIdsMap, List<BlobStoreBulkOperationRequest> containerOps, FDFTransaction transactional) {
        // i walks containerOps alongside fdfObjectOps, which relies on convertToFDFObjectOps
        // having produced one op per request in the same order. Op types are matched by comparing
        // ordinals, pairing the two enums by declared position; an op matching none of the three
        // branches records nothing, so its placeholder remains.
        int i = 0;
        for (FDFObjectOp fdfObjectOp : fdfObjectOps) {
            BlobStoreException exception = null;
            // Return code 1 is success. Otherwise, inside a transaction the method aborts and
            // throws at once; without one, the failure is stored in the result and the loop goes
            // on. Example: request "42" with code 1 records an add result for "42" with no
            // exception.
            if (fdfObjectOp.getOptType().ordinal() == BlobStoreBulkOperationType.ADD.ordinal()) {
                if (!(fdfObjectOp.getRetCode() == 1)) {
                    exception = new BlobStoreException("ADD Operation failed, error: " + fdfErrors.getProperty(String.valueOf(fdfObjectOp.getRetCode())));
                    if (transactional != null) {
                        fdfManager.abortTransaction(transactional);
                        throw exception;
                    }
                }
                String reqId = containerOps.get(i).getId().toString();

                // Key bytes are decoded with the platform charset, matching how they were encoded,
                // and must equal the request id; a mismatch throws even outside a transaction.
                if (compareIds) {
                    String fdfResId = new String(fdfObjectOp.getKey());
                    if (!reqId.equals(fdfResId)) {
                        throw new BlobStoreException("The BlobStore request Id is not mach to ZetaScale response Id");
                    }
                }

                // Keyed by the request object itself, which replaces its placeholder.
                opsIdsMap.put(containerOps.get(i), new BlobStoreAddBulkOperationResult(reqId, exception));
            } else if (fdfObjectOp.getOptType().ordinal() == BlobStoreBulkOperationType.REMOVE.ordinal()) {
                if (!(fdfObjectOp.getRetCode() == 1)) {
                    exception = new BlobStoreException("REMOVE Operation failed, error: " + fdfErrors.getProperty(String.valueOf(fdfObjectOp.getRetCode())));
                    if (transactional != null) {
                        fdfManager.abortTransaction(transactional);
                        throw exception;
                    }
                }
                String reqId = containerOps.get(i).getId().toString();

                if (compareIds) {
                    String fdfResId = new String(fdfObjectOp.getKey());
                    if (!reqId.equals(fdfResId)) {
                        throw new BlobStoreException("The BlobStore request Id is not mach to ZetaScale response Id");
                    }
                }

                opsIdsMap.put(containerOps.get(i), new BlobStoreRemoveBulkOperationResult(reqId, exception));
            } else if (fdfObjectOp.getOptType().ordinal() == BlobStoreBulkOperationType.REPLACE.ordinal()) {
                if (!(fdfObjectOp.getRetCode() == 1)) {
                    exception = new BlobStoreException("REPLACE Operation failed, error: " + fdfErrors.getProperty(String.valueOf(fdfObjectOp.getRetCode())));
                    if (transactional != null) {
                        fdfManager.abortTransaction(transactional);
                        throw exception;
                    }
                }
                String reqId = containerOps.get(i).getId().toString();

                if (compareIds) {
                    String fdfResId = new String(fdfObjectOp.getKey());
                    if (!reqId.equals(fdfResId)) {
                        throw new BlobStoreException("The BlobStore request Id is not mach to ZetaScale response Id");
                    }
                }

                opsIdsMap.put(containerOps.get(i), new BlobStoreReplaceBulkOperationResult(reqId, exception));
            }

            // Advanced for every op, matched or not, so the two lists stay aligned.
            i++;
        }
    }

    /**
     * ADD and REPLACE carry the request data cast to byte[], while REMOVE and GET carry only the
     * key; a request of any other type adds no op.
     */
    private List<FDFObjectOp> convertToFDFObjectOps(List<BlobStoreBulkOperationRequest> containerOps) {
        int containerOpsSize = containerOps.size();
        List<FDFObjectOp> fdfOps = new ArrayList<FDFObjectOp>();
        for (int i = 0; i < containerOpsSize; i++) {
            if (containerOps.get(i).getOpType().equals(BlobStoreBulkOperationType.ADD))
                fdfOps.add(new FDFObjectOp(convertToFDFObjectOpType(containerOps.get(i).getOpType()),
                        containerOps.get(i).getId().toString().getBytes(), (byte[]) containerOps.get(i).getData()));

            else if (containerOps.get(i).getOpType().equals(BlobStoreBulkOperationType.REMOVE))
                fdfOps.add(new FDFObjectOp(convertToFDFObjectOpType(containerOps.get(i).getOpType()),
                        containerOps.get(i).getId().toString().getBytes()));

            else if (containerOps.get(i).getOpType().equals(BlobStoreBulkOperationType.REPLACE))
                fdfOps.add(new FDFObjectOp(convertToFDFObjectOpType(containerOps.get(i).getOpType()),
                        containerOps.get(i).getId().toString().getBytes(), (byte[]) containerOps.get(i).getData()));

            else if (containerOps.get(i).getOpType().equals(BlobStoreBulkOperationType.GET))
                fdfOps.add(new FDFObjectOp(convertToFDFObjectOpType(containerOps.get(i).getOpType()),
                        containerOps.get(i).getId().toString().getBytes()));
        }
        return fdfOps;
    }

    /**
     * Returns null for any type outside the four handled.
     */
    private FDFObjectOpType convertToFDFObjectOpType(BlobStoreBulkOperationType blobStoreBulkOperationType) {
        if (blobStoreBulkOperationType.equals(BlobStoreBulkOperationType.ADD))
            return FDFObjectOpType.ADD;

        else if (blobStoreBulkOperationType.equals(BlobStoreBulkOperationType.REMOVE))
            return FDFObjectOpType.REMOVE;

        else if (blobStoreBulkOperationType.equals(BlobStoreBulkOperationType.REPLACE))
            return FDFObjectOpType.REPLACE;

        else if (blobStoreBulkOperationType.equals(BlobStoreBulkOperationType.GET))
            return FDFObjectOpType.GET;

        return null;
    }

    /**
     * The index is the id's hashCode modulo the container count, made non-negative: hashCode -7
     * with 8 SYNC containers gives -7 % 8 = -7, then 7. Taking abs after the modulo keeps the
     * result below the count even for Integer.MIN_VALUE. For types other than DATA and SYNC the
     * count stays 0 and the modulo throws ArithmeticException, so callers send METADATA,
     * SYNC_OVERFLOW and ADMIN straight to container 0.
     */
    private int getContainerNumberFromId(Serializable id, BlobStoreObjectType objectType) {

        int numOfContainers = 0;

        if (objectType.equals(BlobStoreObjectType.DATA))
            numOfContainers = fdfManager.getDataContainers().size();

        if (objectType.equals(BlobStoreObjectType.SYNC))
            numOfContainers = fdfManager.getSyncContainers().size();

        return Math.abs(id.hashCode() % numOfContainers);
    }

    /**
     * Code 1 returns normally. Codes 2, 8, 12 and 13 get a specific message and all others a
     * generic one, each prefixed by the table text for that code, or by "null" if the table lacks
     * it.
     */
    private void handleOutputCodes(int code, Serializable id) {
        if (code == 1) {
            return;
        } else if (code == 2) {
            throw new BlobStoreException(fdfErrors.getProperty(String.valueOf(code)) + " ZetaScale FAILURE.");
        } else if (code == 8) {
            throw new BlobStoreException(fdfErrors.getProperty(String.valueOf(code)) + " container [ " + "TODO:fix this exception msg" + "] does not exist.");
        } else if (code == 13) {
            throw new BlobStoreException(fdfErrors.getProperty(String.valueOf(code)) + " object with key [ " + id + " ] already exist.");
        } else if (code == 12) {
            throw new BlobStoreException(fdfErrors.getProperty(String.valueOf(code)) + " object with key [ " + id + " ] does not exist.");
        } else {
            throw new BlobStoreException(fdfErrors.getProperty(String.valueOf(code)) + " ZetaScale ERROR - object key [ " + id + " ].");
        }
    }


    public void setBlobStoreVolumeDir(String blobStoreVolumeDir) {
        this.blobStoreVolumeDir = blobStoreVolumeDir;
    }

    public void setBlobStoreDevices(String blobStoreDevices) {
        this.blobStoreDevices = blobStoreDevices;
    }

    public String getBlobStoreDevices() {
        return blobStoreDevices;
    }

    public void setBlobStoreCapacityGB(Integer blobStoreCapacityGB) {
        this.blobStoreCapacityGB = blobStoreCapacityGB;
    }

    /**
     * Stores bytes: 256 becomes 268435456, which injectProperties writes out and getProperties
     * converts back to 256.
     */
    public void setBlobStoreCacheSizeMB(Integer blobStoreCacheSizeMB) {
        //stored in bytes
        this.blobStoreCacheSizeMB = blobStoreCacheSizeMB * 1024 * 1024;
    }

    public void setBlobStoreEnableAdmin(Boolean blobStoreEnableAdmin) {
        this.blobStoreEnableAdmin = blobStoreEnableAdmin;
    }

    public void setBlobStoreStatsInterval(Integer blobStoreStatsInterval) {
        this.blobStoreStatsInterval = blobStoreStatsInterval;
    }

    public void setBlobStoreDurabilityLevel(DurabilityLevel blobStoreDurabilityLevel) {
        this.blobStoreDurabilityLevel = blobStoreDurabilityLevel;
    }

    public void setNonCommonProperties(Properties nonCommonProperties) {
        this.nonCommonProperties = nonCommonProperties;
    }

    public void setBlobStoreLogFlushDir(String blobStoreLogFlushDir) {
        this.blobStoreLogFlushDir = blobStoreLogFlushDir;
    }

    public void setBlobStoreWriteMode(WriteMode blobStoreWriteMode) {
        this.blobStoreWriteMode = blobStoreWriteMode;
    }

    public void setBlobStoreDevicesMappingDir(String blobStoreDevicesMappingDir) {
        this.blobStoreDevicesMappingDir = blobStoreDevicesMappingDir;
    }

    public String getBlobStoreDevicesMappingDir() {
        return blobStoreDevicesMappingDir;
    }


    public void setBlobStoreCentralStorage(boolean blobStoreCentralStorage) {
        this.blobStoreCentralStorage = blobStoreCentralStorage;
    }


    public boolean isBlobStoreCentralStorage() {
        return blobStoreCentralStorage;
    }

    /**
     * Must be set before initialize, which hands it to FDFManager.
     */
    public void setBlobStoreRecoveryHelper(SanDiskBlobStoreRecoveryHelper blobStoreRecoveryHelper) {
        this.blobStoreRecoveryHelper = blobStoreRecoveryHelper;
    }

    /**
     * Copies only non-null settings into a fresh table as strings, with enums written by name();
     * central storage, the non-common properties and the recovery helper reach FDFManager
     * separately.
     */
    private Properties injectProperties() {
        Properties properties = new Properties();

        if (blobStoreDevices != null) {
            properties.setProperty("blobStoreDevices", blobStoreDevices);
        }

        if (blobStoreVolumeDir != null) {
            properties.setProperty("blobStoreVolumeDir", blobStoreVolumeDir);
        }

        if (blobStoreCapacityGB != null) {
            properties.setProperty("blobStoreCapacityGB", String.valueOf(blobStoreCapacityGB));
        }

        if (blobStoreCacheSizeMB != null) {
            properties.setProperty("blobStoreCacheSizeMB", String.valueOf(blobStoreCacheSizeMB));
        }

        if (blobStoreEnableAdmin != null) {
            properties.setProperty("blobStoreEnableAdmin", String.valueOf(blobStoreEnableAdmin));
        }

        if (blobStoreStatsInterval != null) {
            properties.setProperty("blobStoreStatsInterval", String.valueOf(blobStoreStatsInterval));
        }

        if (blobStoreLogFlushDir != null) {
            properties.setProperty("blobStoreLogFlushDir", blobStoreLogFlushDir);
        }

        if (blobStoreDurabilityLevel != null) {
            properties.setProperty("blobStoreDurabilityLevel", blobStoreDurabilityLevel.name());
        }

        if (blobStoreWriteMode != null) {
            properties.setProperty("blobStoreWriteMode", blobStoreWriteMode.name());
        }

        if (blobStoreDevicesMappingDir != null) {
            properties.setProperty("blobStoreDevicesMappingDir", blobStoreDevicesMappingDir);
        }

        return properties;
    }


    /**
     * Runs one container's share of a non-transactional bulk on a pool thread. As an inner class
     * it uses the handler's conversion methods and error table, and it writes results straight
     * into the shared concurrent map.
     */
    private class BlobStoreContainerBulkOperationTask implements Runnable {
        private final FDFManager fdfManager;
        private final List<BlobStoreBulkOperationRequest> containerOps;
        private final int containerIndex;
        private final Map<BlobStoreBulkOperationRequest, BlobStoreBulkOperationResult> idRequestsMap;
        private final BlobStoreObjectType objectType;


        public BlobStoreContainerBulkOperationTask(FDFManager fdfManager, List<BlobStoreBulkOperationRequest> containerOps, Map<BlobStoreBulkOperationRequest, BlobStoreBulkOperationResult> idRequestsMap, int containerIndex, BlobStoreObjectType objectType) {
            this.fdfManager = fdfManager;
            this.containerOps = containerOps;
            this.containerIndex = containerIndex;
            this.idRequestsMap = idRequestsMap;
            this.objectType = objectType;
        }


        public void run() {
            // Renames the pool thread to include its id, so the work can be told apart in logs and
            // thread dumps.
            Thread.currentThread().setName("GS-Execute Bulk Pool#" + Thread.currentThread().getId());

            List<FDFObjectOp> fdfObjectOps = convertToFDFObjectOps(containerOps);

            try {
                if (objectType.equals(BlobStoreObjectType.DATA))
                    fdfManager.getDataContainers().get(containerIndex).bulkOp(fdfObjectOps);

                if (objectType.equals(BlobStoreObjectType.SYNC))
                    fdfManager.getSyncContainers().get(containerIndex).bulkOp(fdfObjectOps);

                if (objectType.equals(BlobStoreObjectType.SYNC_OVERFLOW))
                    fdfManager.getGsSyncOverflowContainer().bulkOp(fdfObjectOps);

                if (objectType.equals(BlobStoreObjectType.ADMIN))
                    fdfManager.getGsAdminContainer().bulkOp(fdfObjectOps);
            } catch (FDFContainerException e) {
                // Container failures are wrapped unchecked so run can throw them; the future then
                // reports them to executeNonTransactionalBulk.
                throw new BlobStoreException(e);
            }

            // No transaction here, so a failed op becomes a result carrying its exception rather
            // than stopping the bulk.
            convertToBlobStoreAndPutResults(fdfObjectOps, idRequestsMap, containerOps, null);
        }
    }


    public static void main(String[] args) {
        BlobStoreObjectType o = BlobStoreObjectType.ADMIN;
        BlobStoreObjectType o1 = BlobStoreObjectType.ADMIN;

        System.out.println(o.equals(o1));

    }


}
