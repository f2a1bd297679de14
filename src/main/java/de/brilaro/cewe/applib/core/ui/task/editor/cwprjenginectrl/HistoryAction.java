/*
 * Lists the kinds of editor changes recorded in the history and gives each one a display text.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl;

import android.content.Context;

import de.brilaro.cewe.applib.core.R;

public enum HistoryAction {
    Z_UP, Z_DOWN,
    REMOVE_OBJECT, REMOVE_CONTENT, SET_CONTENT,
    TEXT_CHANGED, FONT_CHANGED, COLOR_CHANGED,
    SWAP_CONTENT, EFFECTS_CHANGED, BORDER_CHANGED, DRAWING_CHANGED,
    LOAD, ROTATE, MOVE, SCALE, INNERMATRIX_CHANGED, ADDRESS_CHANGED,
    ADD_PAGES, REMOVE_PAGES, SWAP_PAGES, REMOVE_SINGLE_PAGE, RESIZE_PAGE, SET_DEFAULT_STAMP,
    VIDEO_STORAGE_CHANGED, PROJECT_SETTINGS_CHANGED,
    QUANTITY_CHANGED,
    MULTIPLE_BACKGROUNDS_CHANGED;

    /**
     * Only PROJECT_SETTINGS_CHANGED maps to a string resource. Every other constant returns an
     * empty string, so callers get a non-null but empty text for those.
     */
    public String getDisplayedText(Context context) {
        switch (this){
            case PROJECT_SETTINGS_CHANGED:
                return context.getString(R.string.history_action_project_settings_changed);
            default:
                return "";
        }
    }
}
