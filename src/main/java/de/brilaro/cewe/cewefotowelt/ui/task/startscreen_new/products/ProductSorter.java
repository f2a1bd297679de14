package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Orders products by a string-array resource of their names, one order for summer and one for
 * winter (October to December, when calendars and gifts come first). Values the array does not
 * name follow in their own order.
 */
public class ProductSorter<T extends Enum<T>> {

    public List<T> getSortedProducts(ViewContext viewContext, int summerOrderRes, int winterOrderRes, T[] values) {
        int month = Calendar.getInstance().get(Calendar.MONTH);
        boolean winter = month >= Calendar.OCTOBER;
        String[] order = viewContext.getContext().getResources().getStringArray(winter ? winterOrderRes : summerOrderRes);
        return sort(order, values);
    }

    static <T extends Enum<T>> List<T> sort(String[] order, T[] values) {
        List<T> sorted = new ArrayList<>();
        for (String name : order) {
            for (T value : values) {
                if (value.name().equals(name.trim()) && !sorted.contains(value)) {
                    sorted.add(value);
                }
            }
        }
        for (T value : Arrays.asList(values)) {
            if (!sorted.contains(value)) {
                sorted.add(value);
            }
        }
        return sorted;
    }
}
