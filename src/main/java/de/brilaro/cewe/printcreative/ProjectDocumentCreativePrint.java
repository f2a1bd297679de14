/*
 * Models a poster project document whose article ids live in a list of per-group print
 * declarations (PrintCreativeMeta) rather than in one document-wide id, so the inherited single-id
 * accessors reject writes and reads. Group-keyed methods find entries by scanning the list and
 * comparing GroupId references with ==. Group renames and removals update this list alongside the
 * base document's own group data. The list also feeds copying, hashing and equality, and it may
 * stay null until the first per-group article id is set.
 */
package de.brilaro.cewe.printcreative;

import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.core.lang.HashCalculator;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@Root(name = "poster")
public class ProjectDocumentCreativePrint extends ProjectDocument {
    /**
     * Holds at most one declaration per group by convention; getCreativePrintsDeclarations rejects
     * duplicates, and null means no declarations yet.
     */
    @ElementList(entry = "pages")
    List<PrintCreativeMeta> pages;

    public static ProjectDocumentCreativePrint createEmpty() {
        ProjectDocumentCreativePrint result = new ProjectDocumentCreativePrint();
        return result;
    }

    /**
     * Produces a copy whose list holds new PrintCreativeMeta objects built from the originals, so
     * editing the copy's entries leaves the source untouched; a null source list stays null.
     */
    public static ProjectDocumentCreativePrint createCopy(ProjectDocumentCreativePrint other) {
        ProjectDocumentCreativePrint poster = new ProjectDocumentCreativePrint();
        poster = createCopyInternal(other, poster);
        if (other.pages != null) {
            poster.pages = new ArrayList<>();
            for (PrintCreativeMeta p : other.pages) {
                poster.pages.add(new PrintCreativeMeta(p));
            }
        }
        return poster;
    }

    @Override
    public void setArticleId(String pArticleId) {
        throw new ValidationException("not supported by this document - use the per-group declaration");
    }

    /**
     * Takes the first declaration's id; with several groups the others are ignored.
     */
    @Override
    public int getArticleIdAsInt() {
        return pages.get(0).getArticleId();
    }

    @Override
    public String getArticleId() {
        throw new ValidationException("not supported by this document - use the per-group declaration");
    }

    /**
     * Updates the first declaration whose group is the same GroupId instance; otherwise appends a
     * new declaration, creating the list on first use.
     */
    void setArticleId(GroupId pSource, int pArticleId) {
        if (pages == null) {
            pages = new ArrayList<>();
        }
        for (PrintCreativeMeta pg : pages) {
            if (pg.getGroupId() == pSource) {
                pg.setArticleId(pArticleId);
                return;
            }
        }
        PrintCreativeMeta m = new PrintCreativeMeta(pSource, pArticleId, 1);
        pages.add(m);

    }

    /**
     * The target check comes before any mutation, so a clash leaves both the list and the base
     * document unchanged; every matching declaration is renamed, then the base class renames its
     * own group.
     */
    @Override
    public void changeGroupId(GroupId pSource, GroupId pTarget) throws ValidationException {

        if (this.hasGroup(pTarget)) {
            throw new ValidationException("another group with the id " + pTarget + " already exists");
        }

        if (pages == null) {
            throw new ValidationException("no pages thus no " + pSource);
        }
        for (PrintCreativeMeta pc : pages) {
            if (pc.getGroupId() == pSource) {
                pc.setGroupId(pTarget);
            }
        }

        super.changeGroupId(pSource, pTarget);
    }

    int getArticleId(GroupId pSpec) throws ValidationException {
        if (pages == null) {
            throw new ValidationException("no pages thus no " + pSpec);
        }
        for (PrintCreativeMeta pc : pages) {
            if (pc.getGroupId() == pSpec) {
                return pc.getArticleId();
            }
        }
        throw new ValidationException("no page found for " + pSpec);
    }

    /**
     * Builds a map ordered by GroupId's natural ordering, and throws on the second entry for a
     * group instead of silently keeping one; an empty map is returned when the list is null.
     */
    public Map<GroupId, PrintCreativeMeta> getCreativePrintsDeclarations() {
        if (pages == null) {
            return new TreeMap<GroupId, PrintCreativeMeta>();
        }
        Map<GroupId, PrintCreativeMeta> result = new TreeMap<GroupId, PrintCreativeMeta>();
        for (PrintCreativeMeta n : pages) {
            if (result.containsKey(n.getGroupId())) {
                throw new ValidationException(
                        "multiple prints are referring to the same group " + n.getGroupId());
            }
            result.put(n.getGroupId(), n);
        }
        return result;
    }

    public PrintCreativeMeta getPrintMeta(GroupId pGroup) {
        if (pages == null) {
            return null;
        }
        for (PrintCreativeMeta m : pages) {
            if (m.getGroupId() == pGroup) {
                return m;
            }
        }
        return null;
    }

    /**
     * Only the first matching declaration is removed; returning right after the removal keeps the
     * loop from iterating a modified list.
     */
    @Override
    public void removeGroup(GroupId pGid, boolean pDeep) {
        super.removeGroup(pGid, pDeep);
        if (pages == null) {
            return;
        }
        for (PrintCreativeMeta n : pages) {
            if (n.getGroupId() == pGid) {
                pages.remove(n);
                return;
            }
        }
    }

    @Override
    public void hash(HashCalculator pCalculator) {
        // Base state is hashed first, then each declaration in list order, so reordering
        // declarations changes the hash.
        super.hash(pCalculator);
        if (pages != null) {
            for (PrintCreativeMeta n : pages) {
                pCalculator.update(n);
            }
        }
    }

    public void set(ProjectDocumentCreativePrint pPoster) {
        super.set(pPoster);
        // Assigns the other document's list itself rather than copying it, so both documents then
        // share one list and edits through either show in both, unlike createCopy.
        this.pages = pPoster.pages;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        // The getClass comparison makes instances of different subclasses unequal even with the
        // same pages.
        if (o == null || getClass() != o.getClass()) { return false; }
        if (!super.equals(o)) { return false; }

        ProjectDocumentCreativePrint that = (ProjectDocumentCreativePrint) o;

        return pages != null ? pages.equals(that.pages) : that.pages == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (pages != null ? pages.hashCode() : 0);
        return result;
    }
}
