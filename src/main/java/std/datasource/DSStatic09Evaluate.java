package std.datasource;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import std.Result;
import std.datasource.abstractions.dao.Field;
import std.datasource.abstractions.ds.DSQuery;

/**
 * Link of the static facade {@link DS}: runs a query over a list of entries in memory.
 */
class DSStatic09Evaluate extends DSStatic08Copy {

    /**
     * @return the entries the filter of the query takes, in the order of its sorting, with the
     * fields of its projection
     */
    public static List<DTO> evaluate(List<DTO> entries, DSQuery.Query query) {
        List<DTO> res = new ArrayList<>();
        for (DTO dto : entries) {
            if (matches(dto, query.getFilter())) {
                res.add(dto);
            }
        }
        List<DSQuery.SortDirective> sorting = query.getSorting().getDirectives();
        if (!sorting.isEmpty()) {
            res.sort(comparator(sorting));
        }
        List<Class<? extends Field>> fields = query.getProjection().getProjections();
        if (!fields.isEmpty()) {
            List<DTO> projected = new ArrayList<>(res.size());
            for (DTO dto : res) {
                DTOBuilder b = DTOBuilder.define(dto.getDataSourceId());
                for (Map.Entry<Class<? extends Field>, Result<? extends Field, DSErr>> e : dto.getInternalFields().entrySet()) {
                    if (fields.contains(e.getKey()) && e.getValue().isOk()) {
                        put(b, e.getKey(), e.getValue().get());
                    }
                }
                projected.add(b.create());
            }
            res = projected;
        }
        return res;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void put(DTOBuilder b, Class type, Field field) {
        b.put(type, field);
    }

    /**
     * @return whether the entry passes the filter; conditions are joined left to right
     */
    public static boolean matches(DTO dto, DSQuery.Filter filter) {
        boolean result = true;
        boolean first = true;
        for (DSQuery.FilterDirective<?, ?> d : filter.getDirectives()) {
            boolean m = matches(dto, d);
            if (first) {
                result = m;
                first = false;
            } else if (d.getConnector() == DSQuery.FilterConnector.Or) {
                result = result || m;
            } else {
                result = result && m;
            }
        }
        return result;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static boolean matches(DTO dto, DSQuery.FilterDirective<?, ?> d) {
        Result<? extends Field, DSErr> field = dto.getInternalFields().get(d.getType());
        if (field == null || field.hasErr()) {
            return false;
        }
        Object value = field.get().getValue();
        Object expected = d.getValue();
        switch (d.getComparator()) {
            case Equals:
                return Objects.equals(value, expected);
            case NotEquals:
                return !Objects.equals(value, expected);
            default:
                if (!(value instanceof Comparable) || expected == null) {
                    return false;
                }
                int c = ((Comparable) value).compareTo(expected);
                switch (d.getComparator()) {
                    case Greater:
                        return c > 0;
                    case GreaterEquals:
                        return c >= 0;
                    case Less:
                        return c < 0;
                    default:
                        return c <= 0;
                }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparator<DTO> comparator(List<DSQuery.SortDirective> sorting) {
        return (a, b) -> {
            for (DSQuery.SortDirective s : sorting) {
                Object va = value(a, s.getType());
                Object vb = value(b, s.getType());
                int c;
                if (va == null || vb == null) {
                    c = va == null ? (vb == null ? 0 : 1) : -1;
                } else if (va instanceof Comparable) {
                    c = ((Comparable) va).compareTo(vb);
                    if (!s.isAscending()) {
                        c = -c;
                    }
                } else {
                    c = 0;
                }
                if (c != 0) {
                    return c;
                }
            }
            return 0;
        };
    }

    private static Object value(DTO dto, Class<? extends Field> type) {
        Result<? extends Field, DSErr> field = dto.getInternalFields().get(type);
        return field == null || field.hasErr() ? null : field.get().getValue();
    }
}
