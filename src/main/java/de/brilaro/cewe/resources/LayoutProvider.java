package de.brilaro.cewe.resources;

import de.brilaro.cewe.resources.internal.LayoutRefs;
import de.brilaro.cewe.resources.layout.FilterEnum;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.cewe.xtci.EntityNotFoundException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Page templates (layouts) of the resource set, selected by filters on their properties. The
 * "ByFilter" variants take every filter as given; the others keep article-category filters only
 * for the categories that have templates of their own. A LayoutFilterRef names the layout
 * collections to search besides the built-in ones and keeps them loaded until dropped.
 */
public interface LayoutProvider {

    /**
     * A property must have the value.
     */
    class Filter {
        private final FilterEnum type;
        private final String value;

        public Filter(FilterEnum type, String value) {
            this.type = type;
            this.value = value;
        }

        public FilterEnum getType() {
            return type;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return type + "=" + value;
        }
    }

    /**
     * A numeric property must lie within min and max (both included).
     */
    class FilterBetween extends Filter {
        private final int min;
        private final int max;

        public FilterBetween(FilterEnum type, int min, int max) {
            super(type, null);
            this.min = min;
            this.max = max;
        }

        public int getMin() {
            return min;
        }

        public int getMax() {
            return max;
        }

        @Override
        public String toString() {
            return getType() + " in [" + min + "," + max + "]";
        }
    }

    /**
     * A property must have one of the values.
     */
    class FilterOR extends Filter {
        private final List<String> values;

        public FilterOR(FilterEnum type, String... values) {
            super(type, null);
            this.values = Collections.unmodifiableList(new ArrayList<>(Arrays.asList(values)));
        }

        public List<String> getValues() {
            return values;
        }

        @Override
        public String toString() {
            return getType() + " in " + values;
        }
    }

    /**
     * Loaded layout collections; drop() releases them.
     */
    interface LayoutFilterRef {
        void drop();
    }

    int getTemplateCountByFilter(List<Filter> filters) throws EntityNotFoundException;

    int getTemplateCount(List<Filter> filters) throws EntityNotFoundException;

    List<Template> getTemplates(List<Filter> filters) throws EntityNotFoundException;

    List<Template> getTemplates(List<Filter> filters, LayoutFilterRef ref) throws EntityNotFoundException;

    List<Template> getTemplatesByFilter(List<Filter> filters) throws EntityNotFoundException;

    List<Template> getTemplatesByFilter(List<Filter> filters, LayoutFilterRef ref) throws EntityNotFoundException;

    List<String> getTemplateIds(List<Filter> filters) throws EntityNotFoundException;

    List<String> getTemplateIdsByFilter(List<Filter> filters) throws EntityNotFoundException;

    List<String> getTemplateIdsByFilter(List<Filter> filters, LayoutFilterRef ref) throws EntityNotFoundException;

    Template getTemplateById(String templateId) throws EntityNotFoundException;

    Template getTemplateById(String templateId, LayoutFilterRef ref) throws EntityNotFoundException;

    List<String> getSubCategories(List<Filter> filter) throws EntityNotFoundException;

    List<String> getSubCategories(List<Filter> filter, LayoutFilterRef ref) throws EntityNotFoundException;

    List<Integer> getLayoutPhotosPerPageCombinations(List<Filter> templateFilterList) throws EntityNotFoundException;

    List<Integer> getLayoutPhotosPerPageCombinations(List<Filter> templateFilterList, LayoutFilterRef ref)
            throws EntityNotFoundException;

    LayoutFilterRef loadLayoutFilters(String... optLayoutNames);

    LayoutFilterRef loadLayoutFilters();

    void setLayouts(String name, LayoutRefs.ILayouts layouts);
}
