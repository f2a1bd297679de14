/*
 * Loads layout metadata and templates from a DataSource and shares them through manual reference
 * counts. LoadedLayouts hands out one cached Layouts per collection name, with null meaning the
 * default collection, and prefers instances registered through setLayouts. Several names yield a
 * LayoutsAggregate built over single ones. A Layouts starts reading its meta list on a background
 * thread when it is built, and its getters block until that read finishes. Holders call release
 * once per counted reference; a Layouts whose count drops to zero is removed from the cache by its
 * listener, and the wrapper classes release what they wrap.
 */
package de.brilaro.cewe.resources.internal;

import de.brilaro.cewe.resources.LayoutProvider;
import de.brilaro.cewe.resources.layout.LayoutMeta;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.core.log.Log;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import std.Err;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Id;

public class LayoutRefs {


    /**
     * Caches live Layouts instances plus collections registered by hand. All list and map access
     * happens under this object's lock.
     */
    static class LoadedLayouts {
        DataSource layoutsDataSource;
        ArrayList<Layouts> loadedLayouts = new ArrayList<>();
        Map<String, ILayouts> userRegisteredLayouts = new TreeMap<>();

        public LoadedLayouts(DataSource layoutsDataSource) {
            this.layoutsDataSource = layoutsDataSource;

        }

        /**
         * Returns a reference already counted for the caller, who must release it; an empty
         * argument list gives null. For one name, a registered instance wins, then a live cached
         * one; otherwise a new Layouts is built, counted once for the caller and cached.
         */
        public ILayouts loadLayouts(String... layoutCollections) {
            if (layoutCollections.length == 0) {
                return null;
            }
            if (layoutCollections.length == 1) {

                synchronized (this) {
                    // A null name selects the default collection, matched only by cached instances
                    // whose collection is also null.
                    if (layoutCollections[0] == null) {
                        for (Layouts l : loadedLayouts) {
                            // tryRef fails for an instance whose count has already reached zero,
                            // so an instance about to be removed by its listener is skipped rather
                            // than revived. A successful tryRef on the wrong collection is undone
                            // right away.
                            if (l.tryRef()) {
                                if (l.layoutCollection == null) {
                                    return l;
                                } else {
                                    l.release();
                                }

                            }
                        }
                    } else {

                        //try to locate already manual load layouts - if yes, we do have it our access already
                        {
                            final ILayouts tmp = userRegisteredLayouts.get(layoutCollections[0]);
                            if (tmp != null) {
                                // Registered instances are stored without a count of their own, so
                                // the caller's reference is added here.
                                tmp.addRef();
                                return tmp;
                            }
                        }

                        //try to locate a cache layout instance
                        for (Layouts l : loadedLayouts) {
                            if (l.tryRef()) {
                                if (layoutCollections[0].equals(l.layoutCollection)) {
                                    return l;
                                } else {
                                    l.release();
                                }

                            }
                        }
                    }

                    //the listener removes the instance from the cache once its count drops to zero
                    Layouts ret = new Layouts(layoutsDataSource, layoutCollections[0], (l) -> {
                        synchronized (this) {
                            loadedLayouts.remove(l);
                        }
                    });
                    // The new instance starts at zero, so this makes the count 1, which belongs to
                    // the caller. Cached instances hold no count of their own, so releasing this
                    // one to zero triggers removal.
                    ret.addRef();

                    loadedLayouts.add(ret);

                    //additionally this return is also addRefed

                    return ret;
                }
            }

            //just aggregate them all
            ILayouts[] refs = new ILayouts[layoutCollections.length];
            // Each recursive call is a one-name call returning a counted reference. A repeated
            // name yields the same instance twice, counted twice.
            for (int i = 0; i < refs.length; i++) {
                refs[i] = loadLayouts(layoutCollections[i]);
            }

            LayoutsAggregate ret = new LayoutsAggregate(refs);
            //release the single-refs
            for (int i = 0; i < refs.length; i++) {
                // The aggregate's constructor took its own reference to each part, so the
                // temporary ones from the loop are given back. For example, a freshly built part
                // at count 1 goes to 2 in the constructor and back to 1 here.
                refs[i].release();
            }
            // The aggregate itself starts at zero; this count is the caller's.
            ret.addRef();
            return ret;
        }

        /**
         * Registers an instance for a name, or unregisters it when given null. It takes no
         * reference; loadLayouts adds one when handing the instance out, and registered entries
         * take precedence over cached ones.
         */
        synchronized void setLayouts(String layoutCollection, ILayouts layouts) {
            if (layouts == null) {
                userRegisteredLayouts.remove(layoutCollection);
            } else {
                userRegisteredLayouts.put(layoutCollection, layouts);
            }

        }
    }


    /**
     * Wraps one ILayouts behind its own count so a filter holder can drop it independently. The
     * wrapped instance gets a single reference in the constructor and gets it back when this count
     * falls to zero.
     */
    static class LayoutsDelegate implements ILayouts, LayoutProvider.LayoutFilterRef {

        AtomicInteger refCount = new AtomicInteger();
        ILayouts layouts;

        public LayoutsDelegate(ILayouts ref) {
            layouts = ref;
            ref.addRef();
        }

        @Override
        public LayoutMeta[] getMetas() throws InterruptedException {
            return layouts.getMetas();
        }

        @Override
        public Template getTemplate(String layoutId) throws Exception {
            return layouts.getTemplate(layoutId);
        }

        @Override
        public Exception getError() throws InterruptedException {
            return layouts.getError();
        }

        @Override
        public void addRef() {
            refCount.incrementAndGet();
        }

        @Override
        public void release() {
            // Only the step down to zero releases the wrapped instance, and only once.
            if (refCount.decrementAndGet() == 0) {
                if (layouts != null) {
                    layouts.release();
                    layouts = null;
                }
            }
        }

        protected void finalize() throws Throwable {
            super.finalize();
            // Runs release once more at collection, so a holder that kept one count without
            // releasing it still lets go of the wrapped instance.
            release();
        }

        @Override
        public void drop() {
            release();
        }
    }

    /**
     * Presents several ILayouts as one: metas are merged and sorted, and templates are looked up
     * in array order. It holds one reference per part from construction until its own count
     * reaches zero.
     */
    static class LayoutsAggregate implements ILayouts {

        ILayouts[] layouts;
        LayoutMeta[] delegateLayouts;
        AtomicInteger refcount = new AtomicInteger();
        AtomicBoolean loaded =new AtomicBoolean();
        Exception error;

        public LayoutsAggregate(ILayouts[] refs) {
            layouts = refs;
            for (ILayouts ref : refs) {
                ref.addRef();
            }
        }

        @Override
        public LayoutMeta[] getMetas() throws InterruptedException {
            // The merged array is built once under the loaded flag's lock and reused afterwards.
            synchronized (loaded) {
                if (!loaded.get()) {
                    ArrayList<LayoutMeta> tmp = new ArrayList<>();
                    for (ILayouts l : layouts) {
                        LayoutMeta[] metas = l.getMetas();
                        // A part whose metas are null failed to load. Its error is kept and an
                        // empty array is returned without marking the aggregate loaded, so a later
                        // call builds the list again.
                        if (metas == null) {
                            error = l.getError();
                            return new LayoutMeta[0];
                        }
                        tmp.addAll(Arrays.asList(metas));
                    }

                    delegateLayouts = tmp.toArray(new LayoutMeta[tmp.size()]);
                    // Sorting the combined list by area count matches the order each single
                    // Layouts uses.
                    Arrays.sort(delegateLayouts, LayoutMeta.compareByAreaCount());
                    loaded.set(true);
                }
            }

            return delegateLayouts;
        }

        @Override
        public Template getTemplate(String layoutId) throws Exception {
            // The first part that knows the id wins, so for an id present in two collections the
            // name passed earlier to loadLayouts decides.
            for (ILayouts l : layouts) {
                Template t = l.getTemplate(layoutId);
                if (t != null) {
                    return t;
                }
            }

            return null;
        }

        @Override
        public Exception getError() throws InterruptedException {
            return error;
        }

        @Override
        public void addRef() {
            refcount.incrementAndGet();
        }

        @Override
        public synchronized void release() {
            int i = refcount.decrementAndGet();
            // At zero or below, each part is released once. The array is then nulled so further
            // calls release nothing.
            if (i <= 0) {
                if (layouts != null) {
                    for (ILayouts a : layouts) {
                        a.release();
                    }
                }

                layouts = null;
            }
        }

        @Override
        protected void finalize() throws Throwable {

            release();
            super.finalize();
        }
    }

    public static interface ILayouts {
        LayoutMeta[] getMetas() throws InterruptedException;

        Template getTemplate(String layoutId) throws Exception;

        Exception getError() throws InterruptedException;

        void addRef();

        void release();
    }

    /**
     * Holds one collection's metas and templates. Templates are read on first request and kept in
     * cache, whose keys are filled with every known layout id (with null values) when the metas
     * load.
     */
    static class Layouts implements ILayouts {
        DataSource resources;
        String layoutCollection;
        LayoutMeta[] layoutMetas;
        AtomicBoolean loaded = new AtomicBoolean();
        AtomicInteger refCount = new AtomicInteger();
        Exception error;
        onCountZero onCountZero;
        TreeMap<String, Template> cache = new TreeMap<>();

        public Layouts(DataSource ds, String layoutCollection, onCountZero listener) {

            this.layoutCollection = layoutCollection;
            onCountZero = listener;
            this.resources = ds;
            load();
        }

        /**
         * Reads the meta file on a new thread so construction does not wait. The default
         * collection and named collections live under different paths.
         */
        private void load() {
            new Thread(() -> {
                final Id lm;
                if (layoutCollection == null) {
                    lm = Id.create("cw", "cw", "layout_metas.lm");
                } else {
                    lm = Id.create("cw", "layoutCollections", "elements", layoutCollection, "layoutMetas.lm");
                }
                Result<LayoutMeta[], DSErr> res = DS.read(resources, lm, (stream) -> {
                    try (DataInputStream din = new DataInputStream(stream)) {
                        return Result.ok(LayoutMeta.File.load(din));
                    } catch (Throwable t) {
                        return Result.err(DSErr.auto(t));
                    }
                });
                // On success, each meta is tagged with this collection, which getFile checks, and
                // its id is entered in cache with no template yet. The array is then sorted by
                // area count.
                if (res.isOk()) {
                    layoutMetas = res.get();
                    for (LayoutMeta lme : layoutMetas) {
                        lme.setLayoutCollection(layoutCollection);
                        cache.put(lme.getLayoutId(), null);
                    }
                    Arrays.sort(layoutMetas, LayoutMeta.compareByAreaCount());
                } else {
                    // On failure, layoutMetas stays null and error holds the cause for getError.
                    error = res.getErr().asException();
                    Log.e(getClass(), "Failed to load layouts", error);
                }
                // The flag is set and notified under its monitor, so a getter that just found it
                // false and is about to wait cannot miss the wake-up.
                synchronized (loaded) {
                    loaded.set(true);
                    loaded.notifyAll();
                }

            }).start();

        }


        @Override
        public LayoutMeta[] getMetas() throws InterruptedException {
            // Blocks until load has finished. If loading failed, the result is null.
            synchronized (loaded) {
                while (!loaded.get()) {
                    loaded.wait();
                }
            }
            return layoutMetas;
        }

        /**
         * Maps a meta to its template file, mirroring the two path shapes in load. It returns null
         * for a meta whose collection reference differs from this one; metas tagged by load carry
         * this same String, so they pass.
         */
        public Id getFile(LayoutMeta meta) {
            if (meta.getLayoutCollection() != layoutCollection) {
                return null;
            }
            if (layoutCollection == null) {
                return Id.create("cw", "cw", "layouts", meta.getLayoutId());
            } else {
                return Id.create("cw", "layoutCollections", "elements", layoutCollection, meta.getLayoutId());
            }
        }

        @Override
        public Template getTemplate(String layoutId) throws Err.ErrException, InterruptedException {
            synchronized (loaded) {
                while (!loaded.get()) {
                    loaded.wait();
                }
            }

            // Ids not in cache are unknown to this collection, which lets an aggregate move on to
            // its next part.
            synchronized (cache) {
                if (!cache.containsKey(layoutId)) {
                    return null;
                }
            }

            // A null here means the id is known but its template has not been read yet.
            Template t = cache.get(layoutId);
            if (t != null) {
                return t;
            }


            // Reads and unmarshals the template XML, stores it in cache and returns it. A read or
            // parse failure is thrown as the DSErr's exception instead of returning null.
            for (LayoutMeta lme : getMetas()) {
                if (layoutId.equals(lme.getLayoutId())) {
                    Id id = getFile(lme);
                    Result<Template, DSErr> res = DS.read(resources, id, (stream) -> {
                        try {
                            return Result.ok(new XMLUnmarshaller().unmarshal(XMLHelper.load(stream).getDocumentElement(), Template.class));
                        } catch (Exception e) {
                            return Result.err(DSErr.auto(e));
                        }
                    });

                    if (res.isOk()) {
                        synchronized (cache) {
                            cache.put(layoutId, res.get());
                        }
                        return res.get();
                    } else {
                        throw res.getErr().asException();
                    }
                }
            }

            return null;

        }

        @Override
        public Exception getError() throws InterruptedException {
            synchronized (loaded) {
                while (!loaded.get()) {
                    loaded.wait();
                }
            }

            return error;
        }

        @Override
        public synchronized void addRef() {
            refCount.getAndIncrement();
        }

        /**
         * For example, a count of 0 becomes 1 and is put back to 0, and false is returned.
         */
        public synchronized boolean tryRef() {
            //only take a reference while the instance is still alive
            if (refCount.getAndIncrement() <= 0) {
                refCount.decrementAndGet();
                return false;
            }

            return true;
        }

        @Override
        public void release() {
            int i;

            synchronized (this) {
                i = refCount.decrementAndGet();
            }

            // The listener runs after the instance lock is released. This keeps the thread from
            // holding that lock while waiting for the LoadedLayouts lock, which loadLayouts takes
            // before calling tryRef.
            if (i == 0) {
                if (onCountZero != null) {
                    onCountZero.onCountZero(this);
                }
            }
        }

        interface onCountZero {
            void onCountZero(Layouts l);
        }
    }
}
