/*
 * Finds and unmarshals a design style XML somewhere under a data source directory, and keeps a
 * compact binary "meta.inf" file beside it. The style can be filtered or sorted from that file
 * without parsing the XML again. The path from the recursive directory search leads to a
 * DesignStyleV2, which writeMetaInfoFile turns into a DesignStyleMetaV1 and serializes.
 * updateMetaInfoFile replaces the file with a given meta object, and readMetaInfoFile deserializes
 * it back. Each meta operation maps a data source error to InterruptedException when an interrupt
 * is found in its trace, and to IOException otherwise.
 */
package de.brilaro.cewe.resources.designstyle.V2.dlp;

import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2;
import de.brilaro.cewe.resources.designstyle.V2.model.OrientationEnum;
import de.brilaro.cewe.resources.dlp.DLCManager.DesignStyleMeta;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.ds.onlineassets.DataSourceOnlineAssetsTransaction.PreviewOrientation;
import de.brilaro.xml.serializer.reflection.CustomUnmarshalling;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Document;

import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DSHandle;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;

public class UtilDesignStyleDLP {
    /**
     * Wraps the recursive search: a null result means no parsable XML was found anywhere under the
     * root, and it is reported as FileNotFoundException.
     */
    public static DesignStyleV2 parseDesignStyleXML(final DSHandle dshandle, final Id styleRootId) throws
            InterruptedException, CustomUnmarshalling.UnmarshallingException, IOException {
        DesignStyleV2 style = recParseDesignStyleXML(dshandle, styleRootId);
        if (style == null)
            throw new FileNotFoundException("no style xml found in " + styleRootId.toString());
        return style;
    }

    /**
     * Depth-first search that returns the first style found, in the order DS.list yields entries.
     * A subdirectory is searched fully before the next sibling is looked at, and null means
     * nothing was found in this subtree.
     */
    private static DesignStyleV2 recParseDesignStyleXML(final DSHandle dshandle, final Id styleRootId) throws
            CustomUnmarshalling.UnmarshallingException, IOException, InterruptedException {
        // Runs at every recursion level, so a directory that cannot be fetched aborts the whole
        // search instead of being skipped.
        if (!DS.get(dshandle, styleRootId).isOk())
            throw new FileNotFoundException(String.format("no style-xml for '%s'", styleRootId.toString()));

        Result<List<DTO>, DSErr> result = DS.list(dshandle, styleRootId);
        // A failed listing is treated like an empty directory: the method falls through to return
        // null.
        if (result.isOk()) {
            for (DTO entry : result.get()) {
                switch (entry.get(DTEntryType.class).get()) {
                    case Directory:
                        // A null from the subtree is not final; the loop goes on with the
                        // remaining siblings.
                        DesignStyleV2 tmpStyle = recParseDesignStyleXML(dshandle, entry.get(DTId.class).get());
                        if (tmpStyle != null)
                            return tmpStyle;
                        break;
                    case Regular:
                        // Case-sensitive suffix test on the last path segment without a dot, so
                        // any name ending in those three letters qualifies.
                        if (entry.get(DTId.class).get().getLastSegment().endsWith("xml")) {
                            // Loading happens inside the read callback, and any parse exception is
                            // turned into a DSErr rather than thrown.
                            Result<Document, DSErr> stream = DS.read(dshandle, entry.get(DTId.class).get(), inputStream -> {
                                try {
                                    return Result.ok(XMLHelper.load(inputStream));
                                } catch (Exception e) {
                                    return Result.err(DSErr.auto(e));
                                }
                            });
                            // An XML file that cannot be loaded is skipped and the search
                            // continues with the next entry.
                            if (!stream.hasErr()) {
                                XMLUnmarshaller xmlu = new XMLUnmarshaller();
                                try {
                                    // The first file that loads is final: if unmarshalling fails,
                                    // the whole search aborts with UnmarshallingException instead
                                    // of trying other XML files.
                                    return xmlu.unmarshal(stream.get().getDocumentElement(), DesignStyleV2.class);
                                } catch (Exception e) {
                                    throw new CustomUnmarshalling.UnmarshallingException(e);
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return null; //entry not found
    }


    /**
     * Fixed child name shared by the write, update and read methods, so all three address the same
     * file for a style directory.
     */
    public static Id makeMetaInfoFileId(Id styleDir) {
        return Id.createChild(styleDir, "meta.inf");
    }

    /**
     * The timestamp is stored as the meta's score. On success, the same object that was serialized
     * is returned.
     */
    public static DesignStyleMeta writeMetaInfoFile(DSHandle dsh, Id styleDirId, DesignStyleV2 style, Map<PreviewOrientation, List<Id>> previews, boolean visible, List<Integer> supportedArticles, long timestamp)
            throws IOException, InterruptedException {
        Id id = makeMetaInfoFileId(styleDirId);
        DesignStyleMeta dsMeta;
        dsMeta = new DesignStyleMetaV1(style, previews, visible, supportedArticles, timestamp);
        final DesignStyleMeta tmpFDSMeta = dsMeta;
        Result<None, DSErr> result = DS.write(dsh, id, outputStream -> {
            try {
                tmpFDSMeta.write(outputStream);
                return Result.none();
            } catch (IOException e) {
                return Result.err(DSErr.auto(e));
            }
        });

        if (result.isOk()) {
            return dsMeta;
        } else {
            // An interrupt found in the error's trace is rethrown as InterruptedException so
            // cancellation reaches the caller. Any other failure is wrapped in IOException.
            if (Interrupt.traceContainsInterrupt(result.getErr().asException())) {
                throw new InterruptedException();
            } else {
                throw new IOException(result.getErr().asException());
            }
        }
    } // writeMetaInfoFile


    /**
     * Delete-then-write: if the delete succeeds but the write fails, the directory is left with no
     * meta file at all. Returns the object that was passed in.
     */
    public static DesignStyleMeta updateMetaInfoFile(DSHandle dsh, Id styleDirId, DesignStyleMeta designStyleMeta)
            throws IOException, InterruptedException {
        Id id = makeMetaInfoFileId(styleDirId);
        // A failed delete aborts before writing, so the old file is left as it was.
        Result<None, DSErr> deleteRs =  DS.delete(dsh, id);
        if(deleteRs.hasErr()) {
            if (Interrupt.traceContainsInterrupt(deleteRs.getErr().asException())) {
                throw new InterruptedException();
            } else {
                throw new IOException(deleteRs.getErr().asException());
            }
        }

        Result<None, DSErr> result = DS.write(dsh, id, outputStream -> {
            try {
                designStyleMeta.write(outputStream);
                return Result.none();
            } catch (IOException e) {
                return Result.err(DSErr.auto(e));
            }
        });
        if (result.isOk()) {
            return designStyleMeta;
        } else {
            if (Interrupt.traceContainsInterrupt(result.getErr().asException())) {
                throw new InterruptedException();
            } else {
                throw new IOException(result.getErr().asException());
            }
        }
    } // updateMetaInfoFile



    /**
     * Reads with the version check on. A VersionMismatchException thrown inside the callback
     * becomes a DSErr and reaches the caller inside a new IOException, not as the mismatch type
     * itself.
     */
    public static DesignStyleMeta readMetaInfoFile(DSHandle dsh, Id styleDirId)
            throws IOException, InterruptedException {
        Id id = makeMetaInfoFileId(styleDirId);
        Result<DesignStyleMeta, DSErr> dsMetaRs;
        dsMetaRs = DS.read(dsh, id, ins -> {
            try {
                DesignStyleMetaV1 dsMeta = new DesignStyleMetaV1();
                dsMeta.read(ins, true);
                return Result.ok(dsMeta);
            } catch (Exception e) {
                return Result.err(DSErr.auto(e));
            }
        });

        if (dsMetaRs.isOk()) {
            return dsMetaRs.get();
        } else {
            if (Interrupt.traceContainsInterrupt(dsMetaRs.getErr().asException())) {
                throw new InterruptedException();
            } else {
                throw new IOException(dsMetaRs.getErr().asException());
            }
        }
    } // readMetaInfoFile


    /**
     * Contains auxiliary information for a design style that can be used to filter/sort without the need to actually
     * access the design style file / parse the XML.
     */
    public static class DesignStyleMetaV1 implements DesignStyleMeta {
        /**
         * Thrown by read when the leading byte differs from version.
         */
        public static class VersionMismatchException extends IOException {
            public VersionMismatchException() {
            }
        } // VersionMismatchException

        /**
         * Written as the first byte of every serialized meta; read compares against it only when
         * checkVersion is true.
         */
        public final static byte version = 1;
        String designElementId;
        String name;
        String description;
        /**
         * TreeMap keeps the orientation keys in enum order, so write emits layout collections
         * sorted by ordinal.
         */
        Map<OrientationEnum, String[]> layoutCollections = new TreeMap<>();
        String[] fonts = new String[0];
        String[] backgrounds = new String[0];
        String[] cliparts = new String[0];
        String[] passepartouts = new String[0];
        /**
         * HashMap iteration order decides the order of preview entries in the stream; read does
         * not depend on that order.
         */
        Map<PreviewOrientation, List<Id>> stylePreviews = new HashMap<>();
        boolean visible = true;
        List<Integer> supportedArticles = new ArrayList<>();
        /**
         * Filled from the timestamp argument of writeMetaInfoFile.
         */
        long score;

        public DesignStyleMetaV1() {
        }

        /**
         * The previews map is kept by reference, not copied. supportedArticles is an unmodifiable
         * view, so later changes to the caller's list still show through it.
         */
        public DesignStyleMetaV1(DesignStyleV2 style, Map<PreviewOrientation, List<Id>> stylePreviews, boolean visible, List<Integer> supportedArticles, long score) {
            setDesignElementId(style.getDesignElementId());
            setName(style.getDisplayName());
            setDescription(style.getDescription());

            fonts = style.gatherRequiredFonts();
            backgrounds = style.gatherRequiredBackgrounds();
            cliparts = style.gatherRequiredCliparts();
            passepartouts = style.gatherRequiredPassepartouts();

            this.stylePreviews = stylePreviews;

            OrientationEnum[] orientations = OrientationEnum.values();
            for (OrientationEnum oe : orientations) {
                // Every OrientationEnum constant becomes a key here, so write records one layout
                // entry per constant.
                setLayoutCollections(oe, style.gatherRequiredLayoutCollections(oe));
            }

            this.visible = visible;
            this.supportedArticles = Collections.unmodifiableList(supportedArticles);
            this.score = score;

        } // DesignStyleMetaV1()

        @Override
        public Map<PreviewOrientation, List<Id>> getStylePreviews() {
            return stylePreviews;
        }

        @Override
        public void setStylePreviews(Map<PreviewOrientation, List<Id>> stylePreviews){
            this.stylePreviews = stylePreviews;
        }

        @Override
        public List<Integer> getSupportedArticles() {
            return supportedArticles;
        }

        @Override
        public boolean isVisible() {
            return visible;
        }

        @Override
        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        @Override
        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        @Override
        public String[] getLayoutCollections(OrientationEnum oe) {
            // An orientation with no entry yields an empty array instead of null, so callers can
            // iterate without a check.
            String[] s = layoutCollections.get(oe);
            return s != null ? s : new String[0];
        }

        @Override
        public String[] getFonts() {
            return fonts;
        }

        @Override
        public String[] getBackgrounds() {
            return backgrounds;
        }

        @Override
        public String[] getCliparts() {
            return cliparts;
        }

        @Override
        public String[] getPassepartouts() {
            return passepartouts;
        }

        public void setLayoutCollections(OrientationEnum oe, String[] lcs) {
            layoutCollections.put(oe, lcs);
        }

        public void setDesignElementId(String id) {
            designElementId = id;
        }

        @Override
        public long getScore() {
            return score;
        }

        @Override
        public String getDesignElementId() {
            return designElementId;
        }

        /**
         * Stores all needed information in a compact way directly in an output stream
         */
        @Override
        public void write(OutputStream stream) throws IOException {
            DataOutputStream dos = new DataOutputStream(stream);
            dos.writeByte(version);
            // writeUTF needs a non-null string and at most 65535 encoded bytes. The id, name,
            // description and every later string must meet this, or the write throws.
            dos.writeUTF(designElementId);
            dos.writeUTF(name);
            dos.writeUTF(description);
            // Every count in this format is one byte. Font, background, clipart, passepartout and
            // article counts are read back unsigned and hold at most 255 entries; the others are
            // read back signed and hold at most 127. The field order here must match read() exactly.
            dos.writeByte(layoutCollections.size());
            for (Map.Entry<OrientationEnum, String[]> e : layoutCollections.entrySet()) {
                // Stored as an ordinal, and read maps it back through values()[b]. Reordering or
                // removing enum constants therefore changes or breaks the meaning of existing
                // files.
                dos.writeByte(e.getKey().ordinal());
                String[] lcs = e.getValue();
                // Array lengths are shorts and are read back signed, so each layout array holds at
                // most 32767 names.
                dos.writeShort(lcs.length);
                for (String lc : lcs)
                    dos.writeUTF(lc);
            }
            // writeCount throws when a list is too long. Fields already emitted stay in the
            // stream, so the output is left partial.
            writeCount(dos, fonts.length);
            for (String f : fonts)
                dos.writeUTF(f);
            writeCount(dos, backgrounds.length);
            for (String bg : backgrounds)
                dos.writeUTF(bg);
            writeCount(dos, cliparts.length);
            for (String ca : cliparts)
                dos.writeUTF(ca);
            writeCount(dos, passepartouts.length);
            for (String pp : passepartouts)
                dos.writeUTF(pp);
            dos.writeByte(stylePreviews.size());
            for (Map.Entry<PreviewOrientation, List<Id>> stylePreview : stylePreviews.entrySet()) {
                // The key is written with toString and restored with
                // PreviewOrientation.fromString, so the two must round-trip.
                dos.writeUTF(stylePreview.getKey().toString());
                List<Id> previewIds = stylePreview.getValue();
                dos.writeShort(previewIds.size());
                for (Id previewId : previewIds) {
                    // Each Id is stored as text, and read restores it with Id.parse(...).get(), so
                    // toString output must be parseable.
                    dos.writeUTF(previewId.toString());
                }
            }
            dos.writeBoolean(visible);
            writeCount(dos, supportedArticles.size());
            for (Integer art : supportedArticles)
                dos.writeInt(art);

            // Last field. A stream that ends before these eight bytes makes readLong throw
            // EOFException.
            dos.writeLong(score);

        } //write()

        /**
         * With checkVersion false, no version byte is consumed, so the stream must start directly
         * at the designElementId string.
         */
        public void read(InputStream stream, boolean checkVersion) throws IOException {
            DataInputStream dis = new DataInputStream(stream);
            if (checkVersion) {
                byte v = dis.readByte();
                if (v != version)
                    throw new VersionMismatchException();
            }
            designElementId = dis.readUTF();
            name = dis.readUTF();
            description = dis.readUTF();
            // Clears the state first so that read works on an object that already holds data; the
            // arrays below are replaced rather than merged.
            layoutCollections.clear();

            int sz = dis.readByte();
            for (int i = 0; i < sz; ++i) {
                byte b = dis.readByte();
                // An ordinal that has no matching constant throws ArrayIndexOutOfBoundsException.
                OrientationEnum oe = OrientationEnum.values()[b];
                short s = dis.readShort();
                String[] lcs = new String[s];
                for (short j = 0; j < s; j++)
                    lcs[j] = dis.readUTF();
                layoutCollections.put(oe, lcs);
            }
            // Unsigned read gives 0..255, matching the limit enforced by writeCount.
            sz = dis.readUnsignedByte();
            fonts = new String[sz];
            for (short j = 0; j < sz; j++)
                fonts[j] = dis.readUTF();

            sz = dis.readUnsignedByte();
            backgrounds = new String[sz];
            for (short j = 0; j < sz; j++)
                backgrounds[j] = dis.readUTF();

            sz = dis.readUnsignedByte();
            cliparts = new String[sz];
            for (short j = 0; j < sz; j++)
                cliparts[j] = dis.readUTF();

            sz = dis.readUnsignedByte();
            passepartouts = new String[sz];
            for (short j = 0; j < sz; j++)
                passepartouts[j] = dis.readUTF();

            stylePreviews.clear();
            sz = dis.readByte();
            for (byte i = 0; i < sz; i++) {
                String id = dis.readUTF();
                PreviewOrientation orientation = PreviewOrientation.fromString(id);

                short innerSz = dis.readShort();
                List<Id> previewIds = new ArrayList<>();
                for (short j = 0; j < innerSz; j++) {
                    String previewIdAsString = dis.readUTF();
                    previewIds.add(Id.parse(previewIdAsString).get());
                }
                // If an orientation appears twice in the stream, the later list replaces the
                // earlier one.
                stylePreviews.put(orientation, previewIds);
            }

            visible = dis.readBoolean();

            // Example: three articles are stored as the count byte 3 followed by three 4-byte
            // ints, 13 bytes in all. The list is rebuilt as a fresh mutable ArrayList.
            sz = dis.readUnsignedByte();
            supportedArticles = new ArrayList<>();
            for (short j = 0; j < sz; j++)
                supportedArticles.add(dis.readInt());

            score = dis.readLong();

        } // read()

        /**
         * Lengths from arrays and lists are never negative, so only the upper bound needs
         * checking. For example, 300 fonts throw here, before any font name is written.
         */
        private static void writeCount(DataOutputStream dos, int n) throws IOException {
            if (n > 255)
                throw new IOException("count does not fit in one byte: " + n);
            dos.writeByte(n);
        }

    } // DesignStyleMetaV1


} // UtilDesignStyleDLP
