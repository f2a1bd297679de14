package de.brilaro.cewe.project;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import std.Optional;
import std.datasource.abstractions.dao.ImmutableDataTransfer;

/**
 * Transfer wrapper of the articles a project orders (article id and quantity), stored in JSON under
 * a caller-chosen key as an object holding a "list" array of {"articleId", "quantity"}.
 */
public class DTArticles extends ImmutableDataTransfer<DTArticles.CWArticles> {

    public DTArticles(CWArticles value) {
        super(value);
    }

    @Override
    public ImmutableDataTransfer<CWArticles> setValue(CWArticles value) {
        return new DTArticles(value);
    }

    /**
     * One article of a project with its quantity.
     */
    public static final class CWArticle implements Serializable {
        private final String mArticleId;
        private final int mQuantity;

        public CWArticle(String articleId, int quantity) {
            mArticleId = articleId;
            mQuantity = quantity;
        }

        public String getId() {
            return mArticleId;
        }

        public int getQuantity() {
            return mQuantity;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof CWArticle && ((CWArticle) o).mArticleId.equals(mArticleId) && ((CWArticle) o).mQuantity == mQuantity;
        }

        @Override
        public int hashCode() {
            return 31 * mArticleId.hashCode() + mQuantity;
        }

        @Override
        public String toString() {
            return mArticleId + "x" + mQuantity;
        }
    }

    public static final class CWArticles implements Serializable {
        private final List<CWArticle> mArticles;

        private CWArticles(List<CWArticle> articles) {
            mArticles = Collections.unmodifiableList(articles);
        }

        public static CWArticles empty() {
            return new CWArticles(new ArrayList<>(0));
        }

        /**
         * Each given article id once.
         */
        public static CWArticles create(String... articleIds) {
            List<CWArticle> l = new ArrayList<>();
            for (String id : articleIds) {
                l.add(new CWArticle(id, 1));
            }
            return new CWArticles(l);
        }

        public static CWArticles create(List<String> articleIds) {
            return create(articleIds.toArray(new String[0]));
        }

        /**
         * Sums the quantities of equal article ids, keeping the order of first appearance.
         */
        public static CWArticles merge(List<CWArticle> articles) {
            Map<String, Integer> sums = new LinkedHashMap<>();
            for (CWArticle a : articles) {
                sums.merge(a.getId(), a.getQuantity(), Integer::sum);
            }
            List<CWArticle> l = new ArrayList<>();
            for (Map.Entry<String, Integer> e : sums.entrySet()) {
                l.add(new CWArticle(e.getKey(), e.getValue()));
            }
            return new CWArticles(l);
        }

        public List<CWArticle> getArticles() {
            return mArticles;
        }

        public List<String> getArticleIds() {
            List<String> l = new ArrayList<>();
            for (CWArticle a : mArticles) {
                l.add(a.getId());
            }
            return l;
        }

        public boolean isEmpty() {
            return mArticles.isEmpty();
        }

        /**
         * None when the key is absent.
         */
        public static Optional<CWArticles> read(String key, JSONObject src) {
            JSONObject child = src.optJSONObject(key);
            if (child == null) {
                return Optional.none();
            }
            JSONArray array = child.getJSONArray("list");
            List<CWArticle> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                list.add(new CWArticle(o.getString("articleId"), o.optInt("quantity", 1)));
            }
            return Optional.some(new CWArticles(list));
        }

        public void write(String key, JSONObject dst) {
            JSONArray array = new JSONArray();
            for (CWArticle a : mArticles) {
                JSONObject o = new JSONObject();
                o.put("articleId", a.getId());
                o.put("quantity", a.getQuantity());
                array.put(o);
            }
            JSONObject child = new JSONObject();
            child.put("list", array);
            dst.put(key, child);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof CWArticles && ((CWArticles) o).mArticles.equals(mArticles);
        }

        @Override
        public int hashCode() {
            return mArticles.hashCode();
        }

        @Override
        public String toString() {
            return mArticles.toString();
        }
    }
}
