package de.brilaro.cewe.resources.layout;

import de.brilaro.cewe.resources.LayoutProvider;
import de.brilaro.cewe.xtci.model.InnerElementString;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * What a layout filter needs to know of one template without reading its XML: the template id,
 * the collection it came from and its filter values (article categories, page types, sub
 * categories, the number of image and text areas). Stored for a whole collection in a
 * "layoutMetas.lm" file ({@link File}).
 */
public class LayoutMeta {

    /**
     * A test on one meta, made from layout filters by {@link #compileFilters(List)}.
     */
    public interface Predicate {
        boolean matches(LayoutMeta meta);
    }

    private String layoutId;
    private String layoutCollection;
    private final Map<FilterEnum, String[]> metas = new EnumMap<>(FilterEnum.class);

    LayoutMeta() {
    }

    public LayoutMeta(Template template) {
        layoutId = template.getId();
        Filter f = template.getFilter();
        if (f != null) {
            metas.put(FilterEnum.ArticleCategory, values(f.getArticleCategories()));
            metas.put(FilterEnum.PageType, values(f.getPageTypes()));
            metas.put(FilterEnum.SubCategory, values(f.getSubCategories()));
        }
        Layout l = template.getLayout();
        int images = l == null || l.getImageAreas() == null ? 0 : l.getImageAreas().size();
        int texts = l == null ? 0 : (l.getTextAreas() == null ? 0 : l.getTextAreas().size())
                + (l.getFreeTextAreas() == null ? 0 : l.getFreeTextAreas().size());
        metas.put(FilterEnum.ImageAreas, new String[]{Integer.toString(images)});
        metas.put(FilterEnum.TextAreas, new String[]{Integer.toString(texts)});
    }

    private static String[] values(List<InnerElementString> l) {
        String[] r = new String[l.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = l.get(i).getValue();
        }
        return r;
    }

    public String getLayoutId() {
        return layoutId;
    }

    public String getLayoutCollection() {
        return layoutCollection;
    }

    public void setLayoutCollection(String layoutCollection) {
        this.layoutCollection = layoutCollection;
    }

    /**
     * The values of one property, or null when the template does not say.
     */
    public String[] getMetas(FilterEnum type) {
        return metas.get(type);
    }

    /**
     * The number of a meta value; 0 for a value that is no number.
     */
    public static int parseInteger(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    private int areaCount() {
        String[] i = metas.get(FilterEnum.ImageAreas);
        String[] t = metas.get(FilterEnum.TextAreas);
        return (i == null || i.length == 0 ? 0 : parseInteger(i[0])) + (t == null || t.length == 0 ? 0 : parseInteger(t[0]));
    }

    /**
     * Orders by the number of image and text areas, then by layout id.
     */
    public static Comparator<LayoutMeta> compareByAreaCount() {
        return new Comparator<LayoutMeta>() {
            @Override
            public int compare(LayoutMeta a, LayoutMeta b) {
                int c = Integer.compare(a.areaCount(), b.areaCount());
                if (c != 0) {
                    return c;
                }
                return String.valueOf(a.layoutId).compareTo(String.valueOf(b.layoutId));
            }
        };
    }

    /**
     * A test that all filters hold: a plain filter needs its value among the meta's values, an OR
     * filter one of its values, a range filter a number within min and max.
     */
    public static Predicate compileFilters(final List<? extends LayoutProvider.Filter> filters) {
        return new Predicate() {
            @Override
            public boolean matches(LayoutMeta meta) {
                for (LayoutProvider.Filter f : filters) {
                    String[] have = meta.getMetas(f.getType());
                    if (have == null) {
                        return false;
                    }
                    boolean ok = false;
                    for (String v : have) {
                        if (f instanceof LayoutProvider.FilterBetween) {
                            LayoutProvider.FilterBetween b = (LayoutProvider.FilterBetween) f;
                            int n = parseInteger(v);
                            ok = n >= b.getMin() && n <= b.getMax();
                        } else if (f instanceof LayoutProvider.FilterOR) {
                            ok = ((LayoutProvider.FilterOR) f).getValues().contains(v);
                        } else {
                            ok = v != null && v.equals(f.getValue());
                        }
                        if (ok) {
                            break;
                        }
                    }
                    if (!ok) {
                        return false;
                    }
                }
                return true;
            }
        };
    }

    public static LayoutMeta[] filterByPredicate(LayoutMeta[] metas, Predicate predicate) {
        List<LayoutMeta> r = new ArrayList<>();
        for (LayoutMeta m : metas) {
            if (predicate.matches(m)) {
                r.add(m);
            }
        }
        return r.toArray(new LayoutMeta[r.size()]);
    }

    /**
     * The binary "layoutMetas.lm" format: a version byte, the number of metas, then per meta the
     * layout id and for each property present its id and values.
     */
    public static final class File {
        private static final int VERSION = 1;

        private File() {
        }

        public static void store(DataOutputStream out, LayoutMeta[] metas) throws IOException {
            out.writeByte(VERSION);
            out.writeInt(metas.length);
            for (LayoutMeta m : metas) {
                out.writeUTF(m.layoutId);
                out.writeInt(m.metas.size());
                for (Map.Entry<FilterEnum, String[]> e : m.metas.entrySet()) {
                    out.writeInt(e.getKey().getId());
                    out.writeInt(e.getValue().length);
                    for (String v : e.getValue()) {
                        out.writeUTF(v == null ? "" : v);
                    }
                }
            }
        }

        public static LayoutMeta[] load(DataInputStream in) throws IOException {
            int version = in.readUnsignedByte();
            if (version != VERSION) {
                throw new IOException("unknown layout meta version " + version);
            }
            int n = in.readInt();
            LayoutMeta[] r = new LayoutMeta[n];
            for (int i = 0; i < n; i++) {
                LayoutMeta m = new LayoutMeta();
                m.layoutId = in.readUTF();
                int props = in.readInt();
                for (int p = 0; p < props; p++) {
                    FilterEnum type = FilterEnum.fromId(in.readInt());
                    String[] values = new String[in.readInt()];
                    for (int v = 0; v < values.length; v++) {
                        values[v] = in.readUTF();
                    }
                    if (type != null) {
                        m.metas.put(type, values);
                    }
                }
                r[i] = m;
            }
            return r;
        }
    }
}
