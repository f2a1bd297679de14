package de.brilaro.cewe.applib.core.ui.task.developercfg;

import android.content.Context;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.core.collections.TypedMap;

/**
 * The developer console's editor of the configuration file: one field per key; saving writes the changed values
 * (an empty field removes the value).
 */
public class ViewDeveloperConfigEditor extends ScrollView {

    private final TypedMap              mMap;
    private final Map<String, EditText> mFields = new LinkedHashMap<>();

    public ViewDeveloperConfigEditor(Context context, TypedMap map) {
        super(context);
        mMap = map;
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        int p = UIProperties.GetPadding();
        list.setPadding(p, p, p, p);
        List<String> keys = new ArrayList<>(map.keys());
        java.util.Collections.sort(keys);
        for (String key : keys) {
            TextView label = new TextView(context);
            label.setText(key);
            list.addView(label);
            EditText field = new EditText(context);
            field.setText(map.get(key));
            list.addView(field);
            mFields.put(key, field);
        }
        addView(list);
    }

    /**
     * Takes the fields' values into the map and writes it.
     *
     * @return the number of changed keys
     */
    public int save() throws IOException {
        int changed = 0;
        for (Map.Entry<String, EditText> e : mFields.entrySet()) {
            String value = e.getValue().getText().toString();
            String old = mMap.get(e.getKey());
            String now = value.isEmpty() ? null : value;
            if (now == null ? old != null : !now.equals(old)) {
                mMap.put(e.getKey(), now);
                changed++;
            }
        }
        mMap.commit();
        return changed;
    }

    /**
     * Shows the editor of the module's configuration as a dialog.
     */
    public static Dialog showAsDialog(Context context, CWMConfiguration configuration) {
        ViewDeveloperConfigEditor editor = new ViewDeveloperConfigEditor(context, configuration.getConfiguration());
        return Dlg.buildContent(context).setContent(editor).disableScrollView().setTitle("Configuration")
                .addButtonOk(d -> {
                    try {
                        int n = editor.save();
                        Toast.makeText(context, n + " values changed", Toast.LENGTH_SHORT).show();
                    } catch (IOException e) {
                        Toast.makeText(context, "cannot save: " + e, Toast.LENGTH_LONG).show();
                    }
                    d.dismiss();
                }).create().show();
    }
}
