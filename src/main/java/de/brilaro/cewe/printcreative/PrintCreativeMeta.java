/*
 * Holds one creative page entry, mapped to an XML element named `creativepages` with three
 * attributes. The group id is kept as text and converted to and from `GroupId` on each access.
 * `hash`, `equals` and `hashCode` all cover the same three fields, so equal instances hash alike.
 */
package de.brilaro.cewe.printcreative;

import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Hashable;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

@Root(name = "creativepages")
public class PrintCreativeMeta implements Hashable {
    /**
     * Kept as a string so it can be serialized as a plain attribute. `getGroupId` parses it again
     * on every call.
     */
    @Attribute
    private String groupId;

    @Attribute
    private int articleId;

    @Attribute
    private int quantity;

    /**
     * Leaves `groupId` null and both numbers at zero.
     */
    PrintCreativeMeta() {
    }

    PrintCreativeMeta(final PrintCreativeMeta other) {
        this.groupId = other.groupId;
        this.articleId = other.articleId;
        this.quantity = other.quantity;
    }

    /**
     * A null `groupId` throws a `NullPointerException` here, because `toString` is called on it.
     */
    PrintCreativeMeta(GroupId groupId, int articleId, int quantity) {
        this.groupId = groupId.toString();
        this.articleId = articleId;
        this.quantity = quantity;
    }

    void setGroupId(GroupId gid) {
        this.groupId = gid.toString();
    }

    public void setArticleId(int articleId) {
        this.articleId = articleId;
    }

    public GroupId getGroupId() {
        return GroupId.fromString(groupId);
    }

    public int getArticleId() {
        return articleId;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /**
     * Feeds the fields in a fixed order: group id, article id, quantity. Reordering them would
     * change every computed hash.
     */
    @Override
    public void hash(HashCalculator calculator) {
        calculator.update(groupId);
        calculator.update(articleId);
        calculator.update(quantity);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final PrintCreativeMeta that = (PrintCreativeMeta) o;

        if (articleId != that.articleId) return false;
        if (quantity != that.quantity) return false;
        // The comparison is null-safe: two null group ids count as equal, and a null never equals
        // a non-null.
        if (groupId != null ? !groupId.equals(that.groupId) : that.groupId != null) return false;

        return true;
    }

    /**
     * For example, with a null group, articleId 5 and quantity 2: the result starts at 0, then
     * becomes 0*31+5 = 5, then 5*31+2 = 157.
     */
    @Override
    public int hashCode() {
        int result = groupId != null ? groupId.hashCode() : 0;
        result = 31 * result + articleId;
        result = 31 * result + quantity;
        return result;
    }
}
