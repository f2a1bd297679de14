package std.datasource.abstractions.ds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;
import std.Function;
import std.Optional;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.Field;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.cts.Capabilities;

/**
 * Runs queries on a data source. A query selects fields (projection), entries (filter) and their
 * order (sorting); queries are values with a JSON form.
 */
public interface DSQuery {

    Result<Capabilities, DSErr> getCapabilities();

    /**
     * Runs the query and hands the entries to fn; the iterator is valid only while fn runs.
     */
    <T> Result<T, DSErr> withEntries(Query query, Function<Result<T, DSErr>, Iterator<DTO>> fn);

    enum FilterComparator {
        Equals,
        NotEquals,
        Greater,
        GreaterEquals,
        Less,
        LessEquals
    }

    enum FilterConnector {
        And,
        Or
    }

    /**
     * The fields to fill in; no fields stands for all.
     */
    final class Projection {
        private final List<Class<? extends Field>> mFields;

        Projection(List<Class<? extends Field>> fields) {
            mFields = Collections.unmodifiableList(fields);
        }

        /**
         * @return the selected field types, empty for all
         */
        public List<Class<? extends Field>> getProjections() {
            return mFields;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Projection && mFields.equals(((Projection) o).mFields);
        }

        @Override
        public int hashCode() {
            return mFields.hashCode();
        }

        @Override
        public String toString() {
            return mFields.isEmpty() ? "*" : mFields.toString();
        }
    }

    final class ProjectionBuilder {
        private ProjectionBuilder() {
        }

        public static Projection all() {
            return new Projection(new ArrayList<>());
        }

        @SafeVarargs
        public static Projection select(Class<? extends Field>... fields) {
            List<Class<? extends Field>> list = new ArrayList<>();
            Collections.addAll(list, fields);
            return new Projection(list);
        }
    }

    /**
     * One condition: the field compared with a value, joined to the conditions before it by the
     * connector.
     */
    final class FilterDirective<T extends Field, V> {
        private final Class<T> mType;
        private final FilterComparator mComparator;
        private final V mValue;
        private final FilterConnector mConnector;

        FilterDirective(Class<T> type, FilterComparator comparator, V value, FilterConnector connector) {
            mType = type;
            mComparator = comparator;
            mValue = value;
            mConnector = connector;
        }

        public Class<T> getType() {
            return mType;
        }

        public FilterComparator getComparator() {
            return mComparator;
        }

        public V getValue() {
            return mValue;
        }

        public FilterConnector getConnector() {
            return mConnector;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof FilterDirective)) {
                return false;
            }
            FilterDirective<?, ?> d = (FilterDirective<?, ?>) o;
            return mType == d.mType && mComparator == d.mComparator && mConnector == d.mConnector
                    && Objects.equals(mValue, d.mValue);
        }

        @Override
        public int hashCode() {
            return Objects.hash(mType, mComparator, mValue, mConnector);
        }

        @Override
        public String toString() {
            return mConnector + " " + mType.getSimpleName() + " " + mComparator + " " + mValue;
        }
    }

    final class Filter {
        private final List<FilterDirective<?, ?>> mDirectives;

        Filter(List<FilterDirective<?, ?>> directives) {
            mDirectives = Collections.unmodifiableList(directives);
        }

        /**
         * @return the conditions, empty for no filter
         */
        public List<FilterDirective<?, ?>> getDirectives() {
            return mDirectives;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Filter && mDirectives.equals(((Filter) o).mDirectives);
        }

        @Override
        public int hashCode() {
            return mDirectives.hashCode();
        }

        @Override
        public String toString() {
            return mDirectives.toString();
        }
    }

    /**
     * Builds a filter: {@code FilterBuilder.declare().where(DTX.class).is(v).finish()}.
     */
    final class FilterBuilder {
        private final List<FilterDirective<?, ?>> mDirectives = new ArrayList<>();
        private FilterConnector mNextConnector = FilterConnector.And;

        private FilterBuilder() {
        }

        public static Filter none() {
            return new Filter(new ArrayList<>());
        }

        public static FilterBuilder declare() {
            return new FilterBuilder();
        }

        public <V, T extends Field<V>> Where<T, V> where(Class<T> type) {
            return new Where<>(this, type);
        }

        public FilterBuilder and() {
            mNextConnector = FilterConnector.And;
            return this;
        }

        public FilterBuilder or() {
            mNextConnector = FilterConnector.Or;
            return this;
        }

        public Filter finish() {
            return new Filter(new ArrayList<>(mDirectives));
        }

        <T extends Field, V> FilterBuilder add(Class<T> type, FilterComparator comparator, V value) {
            mDirectives.add(new FilterDirective<>(type, comparator, value, mNextConnector));
            mNextConnector = FilterConnector.And;
            return this;
        }

        public static final class Where<T extends Field, V> {
            private final FilterBuilder mBuilder;
            private final Class<T> mType;

            Where(FilterBuilder builder, Class<T> type) {
                mBuilder = builder;
                mType = type;
            }

            public FilterBuilder is(V value) {
                return mBuilder.add(mType, FilterComparator.Equals, value);
            }

            public FilterBuilder isNot(V value) {
                return mBuilder.add(mType, FilterComparator.NotEquals, value);
            }

            public FilterBuilder greater(V value) {
                return mBuilder.add(mType, FilterComparator.Greater, value);
            }

            public FilterBuilder greaterEquals(V value) {
                return mBuilder.add(mType, FilterComparator.GreaterEquals, value);
            }

            public FilterBuilder less(V value) {
                return mBuilder.add(mType, FilterComparator.Less, value);
            }

            public FilterBuilder lessEquals(V value) {
                return mBuilder.add(mType, FilterComparator.LessEquals, value);
            }
        }
    }

    final class SortDirective {
        private final Class<? extends Field> mType;
        private final boolean mAscending;

        SortDirective(Class<? extends Field> type, boolean ascending) {
            mType = type;
            mAscending = ascending;
        }

        public Class<? extends Field> getType() {
            return mType;
        }

        public boolean isAscending() {
            return mAscending;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof SortDirective && ((SortDirective) o).mType == mType
                    && ((SortDirective) o).mAscending == mAscending;
        }

        @Override
        public int hashCode() {
            return 31 * mType.hashCode() + (mAscending ? 1 : 0);
        }

        @Override
        public String toString() {
            return mType.getSimpleName() + (mAscending ? " asc" : " desc");
        }
    }

    final class Sorting {
        private final List<SortDirective> mDirectives;

        Sorting(List<SortDirective> directives) {
            mDirectives = Collections.unmodifiableList(directives);
        }

        /**
         * @return the sort keys, most significant first; empty for no order
         */
        public List<SortDirective> getDirectives() {
            return mDirectives;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Sorting && mDirectives.equals(((Sorting) o).mDirectives);
        }

        @Override
        public int hashCode() {
            return mDirectives.hashCode();
        }

        @Override
        public String toString() {
            return mDirectives.toString();
        }
    }

    final class SortingBuilder {
        private final List<SortDirective> mDirectives = new ArrayList<>();

        private SortingBuilder() {
        }

        public static Sorting none() {
            return new Sorting(new ArrayList<>());
        }

        public static SortingBuilder declare() {
            return new SortingBuilder();
        }

        public SortingBuilder asc(Class<? extends Field> type) {
            mDirectives.add(new SortDirective(type, true));
            return this;
        }

        public SortingBuilder desc(Class<? extends Field> type) {
            mDirectives.add(new SortDirective(type, false));
            return this;
        }

        public Sorting finish() {
            return new Sorting(new ArrayList<>(mDirectives));
        }
    }

    /**
     * A query: projection, filter, sorting and an optional page size.
     */
    final class Query {
        private final Projection mProjection;
        private final Filter mFilter;
        private final Sorting mSorting;
        private final Long mPageSize;

        private Query(Projection projection, Filter filter, Sorting sorting, Long pageSize) {
            mProjection = projection;
            mFilter = filter;
            mSorting = sorting;
            mPageSize = pageSize;
        }

        public static Query create(Projection projection, Filter filter, Sorting sorting) {
            return new Query(projection, filter, sorting, null);
        }

        public static Query create(Projection projection, Filter filter, Sorting sorting, long pageSize) {
            return new Query(projection, filter, sorting, pageSize);
        }

        public Projection getProjection() {
            return mProjection;
        }

        public Filter getFilter() {
            return mFilter;
        }

        public Sorting getSorting() {
            return mSorting;
        }

        /**
         * @return how many entries to read at once, if the query says so
         */
        public Optional<Long> getPageSize() {
            return Optional.some(mPageSize);
        }

        /**
         * @return the JSON form; none if a filter value has no JSON form
         */
        public Optional<JSONObject> toJson() {
            JSONObject json = new JSONObject();
            JSONArray projection = new JSONArray();
            for (Class<? extends Field> c : mProjection.getProjections()) {
                projection.put(c.getName());
            }
            json.put("projection", projection);
            JSONArray filter = new JSONArray();
            for (FilterDirective<?, ?> d : mFilter.getDirectives()) {
                JSONObject jd = new JSONObject();
                jd.put("field", d.getType().getName());
                jd.put("comparator", d.getComparator().name());
                jd.put("connector", d.getConnector().name());
                Optional<String> value = encodeValue(d.getValue());
                if (!value.isPresent() && d.getValue() != null) {
                    return Optional.none();
                }
                if (value.isPresent()) {
                    jd.put("value", value.get());
                }
                filter.put(jd);
            }
            json.put("filter", filter);
            JSONArray sorting = new JSONArray();
            for (SortDirective s : mSorting.getDirectives()) {
                JSONObject js = new JSONObject();
                js.put("field", s.getType().getName());
                js.put("asc", s.isAscending());
                sorting.put(js);
            }
            json.put("sorting", sorting);
            if (mPageSize != null) {
                json.put("pageSize", (long) mPageSize);
            }
            return Optional.some(json);
        }

        /**
         * @return the query of a JSON form made by {@link #toJson()}; none if it is none
         */
        @SuppressWarnings({"unchecked", "rawtypes"})
        public static Optional<Query> parse(JSONObject json) {
            try {
                List<Class<? extends Field>> fields = new ArrayList<>();
                JSONArray projection = json.getJSONArray("projection");
                for (int i = 0; i < projection.length(); i++) {
                    fields.add((Class<? extends Field>) Class.forName(projection.getString(i)));
                }
                List<FilterDirective<?, ?>> directives = new ArrayList<>();
                JSONArray filter = json.getJSONArray("filter");
                for (int i = 0; i < filter.length(); i++) {
                    JSONObject jd = filter.getJSONObject(i);
                    Object value = jd.has("value") ? decodeValue(jd.getString("value")) : null;
                    directives.add(new FilterDirective(Class.forName(jd.getString("field")),
                            FilterComparator.valueOf(jd.getString("comparator")), value,
                            FilterConnector.valueOf(jd.getString("connector"))));
                }
                List<SortDirective> sorts = new ArrayList<>();
                JSONArray sorting = json.getJSONArray("sorting");
                for (int i = 0; i < sorting.length(); i++) {
                    JSONObject js = sorting.getJSONObject(i);
                    sorts.add(new SortDirective((Class<? extends Field>) Class.forName(js.getString("field")), js.getBoolean("asc")));
                }
                Long pageSize = json.has("pageSize") ? json.getLong("pageSize") : null;
                return Optional.some(new Query(new Projection(fields), new Filter(directives), new Sorting(sorts), pageSize));
            } catch (Exception e) {
                return Optional.none();
            }
        }

        /**
         * @return the query of the text form ({@link #toString()}); none if it is none
         */
        public static Optional<Query> parse(String json) {
            try {
                return parse(new JSONObject(json));
            } catch (Exception e) {
                return Optional.none();
            }
        }

        private static Optional<String> encodeValue(Object v) {
            if (v instanceof Id) {
                return Optional.some("id:" + v);
            } else if (v instanceof Path) {
                return Optional.some("path:" + v);
            } else if (v instanceof String) {
                return Optional.some("str:" + v);
            } else if (v instanceof Long) {
                return Optional.some("long:" + v);
            } else if (v instanceof Integer) {
                return Optional.some("int:" + v);
            } else if (v instanceof Boolean) {
                return Optional.some("bool:" + v);
            } else if (v instanceof Enum) {
                return Optional.some("enum:" + ((Enum<?>) v).getDeclaringClass().getName() + ":" + ((Enum<?>) v).name());
            }
            return Optional.none();
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private static Object decodeValue(String s) throws ClassNotFoundException {
            int colon = s.indexOf(':');
            String kind = s.substring(0, colon);
            String text = s.substring(colon + 1);
            switch (kind) {
                case "id":
                    return Id.parse(text).get();
                case "path":
                    return Path.parse(text).get();
                case "str":
                    return text;
                case "long":
                    return Long.valueOf(text);
                case "int":
                    return Integer.valueOf(text);
                case "bool":
                    return Boolean.valueOf(text);
                case "enum":
                    int c = text.lastIndexOf(':');
                    return Enum.valueOf((Class) Class.forName(text.substring(0, c)), text.substring(c + 1));
                default:
                    throw new IllegalArgumentException("unknown value kind " + kind);
            }
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Query)) {
                return false;
            }
            Query q = (Query) o;
            return mProjection.equals(q.mProjection) && mFilter.equals(q.mFilter) && mSorting.equals(q.mSorting)
                    && Objects.equals(mPageSize, q.mPageSize);
        }

        @Override
        public int hashCode() {
            return Objects.hash(mProjection, mFilter, mSorting, mPageSize);
        }

        @Override
        public String toString() {
            Optional<JSONObject> json = toJson();
            return json.isPresent() ? json.get().toString()
                    : "Query{" + mProjection + ", " + mFilter + ", " + mSorting + "}";
        }
    }
}
