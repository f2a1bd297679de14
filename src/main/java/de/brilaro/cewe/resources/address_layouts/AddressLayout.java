/*
 * Loads address layout definitions from a data source and combines them into a Layout for a layout
 * name, ISO code and partner number. The readers parse the field definitions file, the countries
 * file and a layouts file of a given name. readLayout applies the field definitions and the
 * country's overrides to the chosen layout's rows. The nested Cache unpacks a ZIP of these files
 * under its base path in one transaction, stores a timestamp file next to them and keeps loaded
 * layouts in memory. Its locks are taken in the order entries, then timestamp, then basepath.
 */
package de.brilaro.cewe.resources.address_layouts;

import de.brilaro.cewe.resources.address_layouts.xml.Country;
import de.brilaro.cewe.resources.address_layouts.xml.Field;
import de.brilaro.cewe.resources.address_layouts.xml.Layout;
import de.brilaro.cewe.resources.address_layouts.xml.Layouts;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.SimpleCondition;
import de.brilaro.core.io.UtilIO;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import std.Err;
import std.Lang;
import std.Result;
import std.annotations.NotInMain;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DSHandle;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * Utility um eine Adressvorlage und relevantes zu laden. Das Cache kümmert sich darum, eine Adressvorlage und andere relevante Dateien, welche im Verlauf benötigt werden oder benötigt werden können
 * auf dem schnellen und lokalen Speicher zu halten, indem es die hierzu nötigen Adress-Vorlagen Dateien speichert.
 *
 */
public class AddressLayout {

    protected static final String FIELD_DEFINITIONS_FILE = "field-definitions.xml";
    protected static final String LAYOUTS_PREFIX = "address-layouts-";
    protected static final String DEFAULT_LAYOUTS_FILE = LAYOUTS_PREFIX + "default" + ".xml";
    protected static final String COUNTRIES_FILE = LAYOUTS_PREFIX + "INT" + ".xml";

    public AddressLayout() {
    }

    // Aus der fields.xml
    public static Field.Fields readFields(DSHandle handle, Id basepath, @NotNull String iso_code, @Nullable int partner) throws IOException, InterruptedException {
        // Gibt aktuell noch keinen Unterschied zwischen partner- und ländergefilterten Feldern
        // > wird weggelassen und einfach isocode für "globale" Änderungen verwendet
        Field.Fields fields = readFields(handle, basepath);
        Interrupt.check();
        if (fields == null)
            throw new FileNotFoundException("fields definitions file not found");

        Country.Countries countryRows;
        countryRows = readCountries(handle, basepath);
        Interrupt.check();

        if (countryRows == null)
            throw new FileNotFoundException("country defs file not found");

        Country countryLabels = countryRows.getCountry(iso_code);
        for (Field field : fields.getFields()) {
            // The same country object is applied to each field in turn, so all fields see the same
            // country-specific overrides.
            field.overrideWith(countryLabels);
        }
        return fields;
    }

    @NotInMain
    public static Layout readLayout(DSHandle ds, Id basePath, @NotNull String layout_name, @NotNull String iso_code, @Nullable int partner) throws IOException, InterruptedException {
        Layouts defaultLayouts;
        // The default set is loaded first and must exist even when a more specific file is later
        // found, because it then serves as the fallback for getLayout.
        defaultLayouts = readLayouts(ds, basePath, DEFAULT_LAYOUTS_FILE);
        Interrupt.check();
        if (defaultLayouts == null)
            throw new FileNotFoundException("default layouts not found");

        Field.Fields fields = readFields(ds, basePath);
        Interrupt.check();
        if (fields == null)
            throw new FileNotFoundException("fields definitions file not found");

        Country.Countries country_rows = readCountries(ds, basePath);
        Interrupt.check();
        if (country_rows == null)
            throw new FileNotFoundException("country defs file not found");

        Layouts layouts = null;
        // Only readLayouts reports a missing file as null, so these null checks are what move the
        // lookup on to the next, less specific file.
        if (partner != 0) {
            layouts = readLayouts(ds, basePath, String.format("%s%d.xml", LAYOUTS_PREFIX, partner));
            Interrupt.check();
        }

        if (layouts == null) {
            layouts = readLayouts(ds, basePath, String.format("%s%s.xml", LAYOUTS_PREFIX, iso_code));
            Interrupt.check();
        }

        // When no specific file exists, the defaults become the main set and the fallback is
        // cleared, so the default set is not passed to itself as its own fallback.
        if (layouts == null) {
            layouts = defaultLayouts;
            defaultLayouts = null;
        }


        Layout layout = layouts.getLayout(layout_name, defaultLayouts);
        if (layout == null)
            throw new FileNotFoundException(String.format("Layout '%s' not found", layout_name));

        // Row redefinition needs both the field definitions and the country entry, so all three
        // files are loaded before this step.
        layout.redefineRows(fields, country_rows.getCountry(iso_code));
        Interrupt.check();

        return layout;
    }

    /**
     * Reads the layouts file name under basePath. Returns null only when the data source reports
     * ResourceNotFound. A parse error inside the read callback becomes an error Result, which
     * assertOk turns into a throw caught below.
     */
    public static Layouts readLayouts(DSHandle ds, Id basePath, String name) throws IOException, InterruptedException {

        try {


            Id id = Id.createChild(basePath, name);
            // The existence check runs before reading so that a missing file can be told apart
            // from a broken one.
            Result result = DS.get(ds, id);
            if (result.hasErr()) {
                // eine fehlende Datei ist kein Fehler, sondern liefert null
                if (!Lang.matchTrace((Err) result.getErr(),
                        Lang.unmatched(err -> false),
                        Lang.is(DSErr.class, DSErr.DSErrType.ResourceNotFound, resourceNotFound -> true))) {
                    throw new IOException(((DSErr) result.getErr()).asException());
                }
                return null;
            }

            return DS.read(ds, id, (InputStream stream) -> {
                Layouts layouts1 = new Layouts();
                try {
                    layouts1.readFromSteam(stream);
                    return Result.ok(layouts1);
                } catch (Exception e) {
                    return Result.err(DSErr.auto(e));
                }
            }).assertOk().get();
        }catch (Throwable e){
            // Interrupt.check runs first so that a pending interrupt on this thread wins. An
            // interrupt found anywhere in the cause chain is then rethrown as InterruptedException
            // rather than wrapped in an IOException.
            Interrupt.check();
            if(Interrupt.traceContainsInterrupt(e)){
                throw new InterruptedException();
            }
            throw new IOException(e);
        }
    }

    /**
     * Unlike readLayouts, a missing countries file is not treated as null here. It fails through
     * assertOk and leaves as an IOException.
     */
    public static Country.Countries readCountries(DSHandle ds, Id basePath) throws IOException, InterruptedException {


        try{
            Id id = Id.createChild(basePath, COUNTRIES_FILE);
            return DS.read(ds, id, (InputStream stream) -> {
                try {
                    Country.Countries countryRows = new XMLUnmarshaller().unmarshal(XMLHelper.load(stream).getDocumentElement(), Country.Countries.class);
                    return Result.ok(countryRows);
                } catch (Exception e) {
                    return Result.err(DSErr.auto(e));
                }

            }).assertOk().get();
        } catch (Throwable e) {
            Interrupt.check();
            if(Interrupt.traceContainsInterrupt(e)){
                throw new InterruptedException();
            }
            throw new IOException(e);
        }

    }

    /**
     * Missing or unparsable field definitions end the same way as in readCountries, as an
     * IOException or an InterruptedException.
     */
    public static Field.Fields readFields(DSHandle ds, Id basePath) throws IOException, InterruptedException {

        try {
            Id id = Id.createChild(basePath, FIELD_DEFINITIONS_FILE);
            return DS.read(ds, id, (InputStream stream) -> {
                try {
                    Field.Fields fields = new XMLUnmarshaller().unmarshal(XMLHelper.load(stream).getDocumentElement(), Field.Fields.class);
                    return Result.ok(fields);
                } catch (Exception e) {
                    return Result.err(DSErr.auto(e));
                }
            }).assertOk().get();

        }catch (Throwable e){
            Interrupt.check();
            if(Interrupt.traceContainsInterrupt(e)){
                throw new InterruptedException();
            }
            throw new IOException(e);
        }
    }

    /**
     * Hält die entpackten Adress-Vorlagen Dateien samt Zeitstempel unter basepath und die bereits geladenen Layouts im Speicher.
     */
    public static class Cache {
        // bereits geladene Layouts im RAM
        TreeSet<Entry> entries = new TreeSet<>();

        /**
         * Holds the on-disk timestamp. A value of 0 means it is not known yet, and
         * getOnDiskTimestamp blocks while it is 0. A value of -1 means there is no usable
         * timestamp, because it is missing, unreadable or cleared. Its monitor is also used for
         * wait and notifyAll.
         */
        AtomicLong timestamp = new AtomicLong(0);


        DataSource datasource;
        Id basepath;

        public Cache(DataSource datasource, Id basepath) {
            this.datasource = datasource;
            this.basepath = basepath;

            // The forked task takes the timestamp monitor before it signals. Because the
            // constructor waits for that signal, any later getOnDiskTimestamp call blocks until
            // the initial read has stored a value.
            SimpleCondition condition = new SimpleCondition();
            Forked.fork(() -> {
                synchronized (timestamp) {
                    condition.signal();
                    try {
                        timestamp.set(readTimestamp());
                    } catch (Exception e) {
                        // A failed read, including a missing timestamp file, is stored as -1
                        // rather than 0, so waiting readers are released instead of blocking
                        // forever.
                        timestamp.set(-1);
                    }
                    timestamp.notifyAll();
                }
            });

            try {
                condition.await();
            } catch (InterruptedException e) {
                // If interrupted while waiting, the constructor restores the interrupt flag and
                // returns before the forked read is known to hold the monitor.
                Thread.currentThread().interrupt();
            }
        }

        @NotNull
        protected Id getTimestampId() {
            return Id.createChild(basepath, "timestamp");
        }

        /**
         * Writes the value as 8 bytes through DataOutputStream inside the caller's transaction.
         * Interrupt.check in finally runs even after a write failure, so an interrupt can replace
         * the IOException.
         */
        protected synchronized void writeTimestamp(DataSourceTransaction transaction, long value) throws IOException, InterruptedException {
            synchronized (basepath) {
                try {
                    DS.write(transaction, getTimestampId(), stream -> {
                        DataOutputStream writer = new DataOutputStream(stream);
                        writer.writeLong(value);
                        return Result.none();
                    }).assertOk();

                } catch (Throwable e) {
                    throw new IOException(e);
                }finally {
                    Interrupt.check();
                }
            }
        }

        /**
         * Reads the 8-byte value written by writeTimestamp. A ResourceNotFound anywhere in the
         * failure trace becomes FileNotFoundException, and any other failure becomes IOException.
         */
        protected synchronized long readTimestamp() throws IOException, InterruptedException {
            AtomicLong al = new AtomicLong(-1);
            synchronized (basepath) {
                try {
                    DS.read(datasource, getTimestampId(), stream -> {
                        DataInputStream reader = new DataInputStream(stream);
                        al.set(reader.readLong());
                        return Result.none();
                    }).assertOk();


                } catch (Throwable e) {

                    if(Lang.matchTrace(e, Lang.unmatched(err -> false), Lang.is(DSErr.class, DSErr.DSErrType.ResourceNotFound, err-> {
                        return true;
                    }))){
                        throw new FileNotFoundException();
                    }else {
                        throw new IOException(e);
                    }

                }finally {
                    Interrupt.check();
                }
            }
            return al.get();
        }

        /**
         * Writes the timestamp file first and updates memory only after that succeeds, then wakes
         * waiting readers.
         */
        protected void setOnDiskTimestamp(DataSourceTransaction transaction, long value) throws IOException, InterruptedException {
            synchronized (timestamp) {
                writeTimestamp(transaction, value);
                timestamp.set(value);
                timestamp.notifyAll();
            }
        }

        public long getOnDiskTimestamp() throws InterruptedException {
            synchronized (timestamp) {
                // Loops instead of waiting once, because notifyAll may happen while the value is
                // still 0.
                while (timestamp.get() == 0) {
                    timestamp.wait();
                }
                return timestamp.get();
            }
        }

        /**
         * Drops the cached layouts, deletes the whole base path and marks the timestamp as -1.
         * Waiters are released and see that there is no data.
         */
        public void clearOnDisk() throws IOException {
            synchronized (entries) {
                entries.clear();
                synchronized (timestamp) {
                    synchronized (basepath) {
                        try {
                            DS.delete(datasource, basepath).assertOk(); // deletes all childrens including timestamp
                        } catch (Throwable e) {
                            throw new IOException(e);
                        }
                    }
                    timestamp.set(-1);
                    timestamp.notifyAll();
                }
            }
        }

        /**
         * Replaces everything under basepath with the ZIP's files in one transaction and records
         * timestamp as the new on-disk timestamp. The timestamp parameter shadows the field, which
         * is therefore always accessed as this.timestamp here. The monitors stay held for the
         * whole import, so other timestamp and cache calls wait until it ends.
         */
        public void streamZIPToDisk(InputStream zipIn, long timestamp) throws IOException, InterruptedException {
            synchronized (entries) {
                entries.clear();
                synchronized (this.timestamp) {
                    // The previous value is kept so that a failed import can restore it below.
                    long previous = this.timestamp.get();
                    synchronized (basepath) {
                        try {
                            DS.executeTransaction(datasource, DataSource.IsolationLevel.Default, transaction -> {
                                try {
                                    this.timestamp.set(0);
                                    DS.delete(transaction, basepath).assertOk(); // deletes all childrens including timestamp

                                    ZipInputStream zip = new ZipInputStream(zipIn);
                                    ZipEntry entry = null;
                                    // getNextEntry moves the stream to the next entry, and
                                    // UtilIO.transfer then copies only that entry's bytes into the
                                    // target file.
                                    while ((entry = zip.getNextEntry()) != null) {
                                        if(entry.isDirectory())
                                            continue;
                                        try {
                                            // Names containing a ".." segment are rejected, so
                                            // entries cannot map outside basepath.
                                            if (hasParentSegment(entry.getName()))
                                                throw new IOException("invalid zip entry name: " + entry.getName());
                                            Id file = Id.createChild(basepath.toPath().concate(Path.parse(entry.getName()).asNullable()).toId("cw"));
                                            DS.write(transaction, file, stream -> {
                                                try {
                                                    UtilIO.transfer(zip, stream);
                                                } catch (Exception e) {
                                                    return Result.err(DSErr.auto(e));
                                                }
                                                return Result.none();
                                            }).assertOk();
                                        } catch (Throwable e) {
                                            // A failure on any single entry ends the whole
                                            // transaction with an error, rather than skipping that
                                            // entry.
                                            return Result.err(DSErr.auto(e));
                                        }
                                    }
                                    // The timestamp is written last, only after every entry has
                                    // been stored.
                                    setOnDiskTimestamp(transaction, timestamp);
                                    return Result.none();
                                } catch (Throwable e) {
                                    return Result.err(DSErr.auto(e));
                                }
                            }).assertOk();
                        } catch (Throwable e) {
                            // Restores the value saved before the import, because the transaction
                            // set it to 0 and readers would otherwise wait forever.
                            this.timestamp.set(previous);
                            this.timestamp.notifyAll();
                            if (Interrupt.traceContainsInterrupt(e)) {
                                throw new InterruptedException();
                            } else {
                                throw new IOException(e);
                            }
                        }

                    }
                }
            }
        }

        /**
         * Splits on both slash and backslash and trims each segment. "a/../b.xml" gives true,
         * "a/..b.xml" gives false, and "a\ .. \b" gives true because the trimmed segment is "..".
         */
        private static boolean hasParentSegment(String name) {
            for (String segment : name.split("[/\\\\]")) {
                if (segment.trim().equals("..")) {
                    return true;
                }
            }
            return false;
        }

        public void clear() {
            synchronized (entries) {
                entries.clear();
            }
        }

        /**
         * liest die Field-Definitionen aus den datas und wendet die Länderangaben für {iso_code} an
         */
        public Field.Fields loadFields(String iso_code, @Nullable int partner) throws IOException, InterruptedException {
            return readFields(datasource, basepath, iso_code, partner);

        }

        /**
         * Lädt eine Address-Layout Vorlage (ab)
         *
         * @param layout_name Name des Layouts
         * @param iso_code    Country ISOCode
         * @return erzeugtes layout
         * @throws IOException ist geworfen, wenn ein (merkwürdiger) Fehler aufgetreten ist (Layout nicht gefunden, kein Default definierbar etc.)
         */
        public Layout getLayout(String layout_name, String iso_code, @Nullable int partner) throws IOException, InterruptedException {

            // A new Entry serves both as the lookup key and, when no equal key is stored yet, as
            // the placeholder that gets inserted.
            Entry entry = new Entry(layout_name, iso_code, partner);
            synchronized (entries) {
                // floor returns the greatest entry not greater than the key. Only a compareTo
                // result of 0 means the same name, ISO code and partner, and only then is the
                // cached entry reused.
                Entry cached = entries.floor(entry);
                if (cached == null || cached.compareTo(entry) != 0) {
                    entries.add(entry);
                } else {
                    entry = cached;
                }
            }

            // Loading happens under the entry's own lock, not under entries. Concurrent calls for
            // the same key wait for one load, while different keys can load at the same time. If
            // readLayout throws, the layout stays null and the next call retries.
            synchronized (entry) {
                if (entry.getLayout() == null) {
                    entry.setLayout(readLayout(datasource, basepath, layout_name, iso_code, partner));
                }
                return entry.getLayout();
            }
        }


        /**
         * Cache key and holder for one loaded layout. The layout is set only after the key is in
         * the set, so it takes no part in ordering.
         */
        protected static class Entry implements Comparable<Entry> {
            Layout layout;
            String layout_name;
            String isocode;
            int partner;

            public Entry(String layout_name, String isocode, int partner) {
                this.layout_name = layout_name;
                this.isocode = isocode;
                this.partner = partner;
            }

            public Layout getLayout() {
                return layout;
            }

            public void setLayout(Layout layout) {
                this.layout = layout;
            }

            /**
             * Orders by layout name, then ISO code, then partner. ("A", "DE", 0) against ("A",
             * "DE", 5) gives 0 - 5 = -5, so the entry with partner 0 sorts first.
             */
            @Override
            public int compareTo(@NotNull Entry entry) {
                int result = layout_name.compareTo(entry.layout_name);
                if (result != 0) return result;
                result = isocode.compareTo(entry.isocode);
                if (result != 0) return result;
                result = partner - entry.partner;
                if (result != 0) return result;
                return 0;
            }
        }


    }
}
