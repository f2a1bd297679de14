package de.brilaro.cewe.applib.print.ui.task.c_editprints;

import android.content.Context;
import android.widget.LinearLayout;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.views.ViewChooseOption;

import java.util.ArrayList;
import java.util.List;

/**
 * The content of the "add format" dialog: one radio option per print format, of which one is
 * checked. Formats already shown in the editor cannot be chosen.
 */
public class ViewAddFormat extends LinearLayout {

    public interface OnGroupClickedListener {
        void onGroupClicked(String formatId);
    }

    private final List<PrintType> mFormats;
    private final List<ViewChooseOption> mOptions = new ArrayList<>();
    private int mChecked = -1;

    public ViewAddFormat(Context context, List<PrintType> formats, UIS_EditPrint.ProviderFormatViewAvailability availability) {
        super(context);
        setOrientation(VERTICAL);
        mFormats = formats;
        for (int i = 0; i < formats.size(); i++) {
            final int index = i;
            boolean available = availability.isViewWithFormatIdAvailable(formats.get(i).getId());
            ViewChooseOption option = new ViewChooseOption(context);
            option.setOptionTitle(formats.get(i).getName(), available);
            option.getRadioButton().setEnabled(available);
            option.getRadioButton().setOnClickListener(v -> check(index));
            option.setPadding(0, UIProperties.GetPadding(), 0, UIProperties.GetPadding());
            mOptions.add(option);
            addView(option);
        }
    }

    private void check(int index) {
        mChecked = index;
        for (int i = 0; i < mOptions.size(); i++) {
            mOptions.get(i).getRadioButton().setChecked(i == index);
        }
    }

    /**
     * @return the id of the checked format, or null if none is checked
     */
    public String getCheckedFormatId() {
        return mChecked < 0 ? null : mFormats.get(mChecked).getId();
    }

    public void checkFirstAvailable() {
        for (int i = 0; i < mOptions.size(); i++) {
            if (mOptions.get(i).getRadioButton().isEnabled()) {
                check(i);
                return;
            }
        }
    }

    public void checkRadioButtonForFormatId(String formatId) {
        for (int i = 0; i < mFormats.size(); i++) {
            if (mFormats.get(i).getId().equals(formatId)) {
                check(i);
                return;
            }
        }
    }
}
