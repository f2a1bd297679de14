package de.brilaro.core.concurrent;

import de.brilaro.core.collections.Collections;
import de.brilaro.core.lang.ProgressCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

public class ForkedCollector<E> {
    /**
     * Upper bound of suppliers queried in parallel by collect(). It stays at 16 when not running
     * on Android.
     */
    static int NUM_CHECK_THREADS = 16;

    static {
        try {
            // Looked up by reflection, so the class also loads where Android classes are absent.
            // ClassNotFoundException lands in the catch below.
            Class<?> SDK = Class.forName("android.os.Build$VERSION");
            // Set before SDK_INT is read, so if that read fails on Android the limit stays at 4.
            NUM_CHECK_THREADS = 4;
            int SDK_INT = (Integer) SDK.getDeclaredField("SDK_INT").get(SDK);
            if (SDK_INT >= 21) { // Android 5.0
                NUM_CHECK_THREADS = 8;
            }
            if (SDK_INT >= 23) { // Android MM
                NUM_CHECK_THREADS = 16;
            }
        } catch (Exception e) {
            // not running on android
        }
    }

    public interface Supplier<T> {
        T supply() throws InterruptedException;
    }

    public interface CollectionSupplier<T> {
        Collection<T> supply() throws InterruptedException;
    }

    /**
     * Items added directly. They appear first in the result of collect().
     */
    private List<E> mSyncValues = new ArrayList<>();
    // queried in parallel by collect()
    private List<CollectionSupplier<E>> mCollectionSuppliers = new ArrayList<>();

    /**
     * The method #{@link #add(Object)} is synchron and will directly add the item
     *
     * @param e Item to add
     */
    public boolean add(E e) {
        return mSyncValues.add(e);
    }

    /**
     * The method #{@link #addAll(Collection)} is synchron and will directly add the collection
     *
     * @param collection Item to add
     */
    public boolean addAll(Collection<E> collection) {
        return mSyncValues.addAll(collection);
    }

    /**
     * The method #{@link #addSupplier(Supplier)} is asynchron and might be called multiple threads in parallel to
     * receive an value at any time. A null value will be ignored, whereas a thrown {@link InterruptedException} will
     * close the process of collection.
     *
     * @param supplier The supplier needs to be thread save
     */
    public void addSupplier(final Supplier<E> supplier) {
        mCollectionSuppliers.add(() -> {
            E supplierResult = supplier.supply();
            // A null list is replaced by an empty one, so collect() can always addAll the result.
            List<E> supplierList = Collections.asList(supplierResult);
            if (supplierList == null) {
                supplierList = new ArrayList<>();
            }
            return supplierList;
        });
    }

    /**
     * The method #{@link #addCollectionSupplier(CollectionSupplier)} is asynchron and will be called
     * multiple threads in parallel to receive all items. A thrown {@link InterruptedException} will close the
     * process of collection. All items in the list will added to the internal result.
     *
     * @param supplier The supplier needs to be thread save
     */
    public void addCollectionSupplier(CollectionSupplier<E> supplier) {
        mCollectionSuppliers.add(supplier);
    }

    /**
     * The callback.onSupplied() will be check from two params: A list of the complete result and a list of the
     * partial result, which was only collected from the current thread.
     */

    protected void notifyCallbacks(Collection<E> completeResults,
                                   Collection<E> partialResults,
                                   float progress,
                                   @Nullable ProgressCallback<Float> progressCallback,
                                   @Nullable CollectorCallback<E> callback) throws InterruptedException {
        if (callback != null) {
            // Copies are handed out because the shared list keeps growing under other threads
            // after the callback returns.
            List<E> completeList = new ArrayList<>(completeResults); // make a copy !
            List<E> partialList = new ArrayList<>(partialResults); // make a copy !
            callback.onSupplied(completeList, partialList);
        }
        if (progressCallback != null) {
            progressCallback.notifyProgress(progress);
            // Lets the progress callback abort: the thrown InterruptedException makes Forked stop
            // starting further suppliers.
            if (progressCallback.isInterrupted()) {
                throw new InterruptedException();
            }
        }
    }

    /**
     * Run the collection process in multiple threads and collect all results
     *
     * @param progressCallback Optional callback to get progress information
     * @param callback         Callback to inform about results
     * @return all collected items
     */
    public List<E> collect(@Nullable ProgressCallback<Float> progressCallback, @Nullable CollectorCallback<E> callback) throws InterruptedException {
        List<E> list = new ArrayList<>();
        list.addAll(mSyncValues);

        // Initial report with progress 0; here the complete and the partial results are both the
        // direct values.
        notifyCallbacks(list, mSyncValues, 0, progressCallback, callback);

        final List<E> collectedElements = list;
        final Object lock = new Object();
        List<Forked.Job> loadJobs = new ArrayList<>();
        // Counts merged suppliers. Progress is done / total, for example 3 of 4 gives 0.75.
        final AtomicInteger checkCount = new AtomicInteger();

        for (CollectionSupplier<E> collectionSupplier : mCollectionSuppliers) {
            loadJobs.add(() -> {
                // supply() runs outside the lock, so suppliers work in parallel and only the merge
                // is serialized.
                Collection<E> result = collectionSupplier.supply();
                synchronized (lock) {
                    collectedElements.addAll(result);
                    // Callbacks run while holding the lock, one at a time. A slow callback
                    // therefore delays the merge of every other supplier.
                    notifyCallbacks(collectedElements, result, checkCount.incrementAndGet() * 1F / loadJobs.size(), progressCallback, callback);
                }
            });
        }

        //run the jobs on at most NUM_CHECK_THREADS threads
        Forked.forked(loadJobs, NUM_CHECK_THREADS);

        // Supplier items follow completion order, not registration order.
        return collectedElements;
    }
}
