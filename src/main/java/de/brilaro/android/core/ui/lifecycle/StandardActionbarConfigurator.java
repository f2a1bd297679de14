package de.brilaro.android.core.ui.lifecycle;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * Fluent set-up of the action bar of the current state: title, hierarchy-up action, a menu with
 * actions, a custom view and an action mode. Nothing shows until {@link #apply()}.
 */
public class StandardActionbarConfigurator {

    /** Called when an action of the action bar is clicked. */
    public interface OnMenuItemClicked {
        void onMenuItemClicked(MenuItem menuItem);
    }

    public interface ListenerOnCreateOptionsMenu {
        void onCreateOptionsMenu(Menu menu);
    }

    public interface ListenerOnCreateActionMode {
        void onCreateActionMode(ActionMode mode, Menu menu);
    }

    public interface ListenerOnDestroyActionMode {
        void onDestroyActionMode(ActionMode mode);
    }

    private final UIController<?> mController;

    private CharSequence                    mTitle;
    private OnMenuItemClicked               mUpAction;
    private int                             mMenuRes;
    private final Map<Integer, OnMenuItemClicked> mActions = new HashMap<>();
    private View                            mCustomView;
    private ListenerOnCreateOptionsMenu     mListenerOnCreateOptionsMenu;
    private ListenerOnCreateActionMode      mListenerOnCreateActionMode;
    private ListenerOnDestroyActionMode     mListenerOnDestroyActionMode;
    private int                             mActionModeMenuRes;
    private CharSequence                    mTitleActionMode;
    private ActionMode                      mActionMode;
    private OnMenuItemClicked               mNextAction;
    private static final int                NEXT_ITEM_ID = View.generateViewId();

    public StandardActionbarConfigurator(UIController<?> controller) {
        mController = controller;
    }

    /** Forgets title, up action, menu, actions and custom view (not yet applied). */
    public StandardActionbarConfigurator clear() {
        mTitle = null;
        mUpAction = null;
        mMenuRes = 0;
        mActions.clear();
        mCustomView = null;
        mListenerOnCreateOptionsMenu = null;
        mNextAction = null;
        return this;
    }

    public StandardActionbarConfigurator setTitle(CharSequence title) {
        mTitle = title;
        return this;
    }

    /** Shows the up arrow; a click on it runs the action. */
    public StandardActionbarConfigurator setHierarchyUpAction(OnMenuItemClicked action) {
        mUpAction = action;
        return this;
    }

    /** Like {@link #setHierarchyUpAction(CharSequence, OnMenuItemClicked)} with the title's string resource. */
    public StandardActionbarConfigurator setHierarchyUpAction(int titleRes, OnMenuItemClicked action) {
        return setHierarchyUpAction(mController.getContext().getString(titleRes), action);
    }

    public StandardActionbarConfigurator setHierarchyUpAction(CharSequence title, OnMenuItemClicked action) {
        mTitle = title;
        mUpAction = action;
        return this;
    }

    public StandardActionbarConfigurator setActionbarMenu(int menuRes) {
        mMenuRes = menuRes;
        return this;
    }

    /** Runs the action when the menu item with this id is clicked (menu or action mode). */
    public StandardActionbarConfigurator addAction(int itemId, OnMenuItemClicked action) {
        mActions.put(itemId, action);
        return this;
    }

    /** Shows a "next" action in the action bar; a click on it runs the action. */
    public StandardActionbarConfigurator showNext(OnMenuItemClicked action) {
        mNextAction = action;
        return this;
    }

    public StandardActionbarConfigurator setCustomView(View view) {
        mCustomView = view;
        return this;
    }

    /** Whether the content is laid out below the toolbar (true) or underneath it. */
    public StandardActionbarConfigurator setRespectInLayout(boolean respect) {
        mController.getUIViewGroup().getToolBar().setRespectInLayout(respect);
        return this;
    }

    public StandardActionbarConfigurator setListenerOnCreateOptionsMenu(ListenerOnCreateOptionsMenu l) {
        mListenerOnCreateOptionsMenu = l;
        return this;
    }

    public StandardActionbarConfigurator setListenerOnCreateActionMode(ListenerOnCreateActionMode l) {
        mListenerOnCreateActionMode = l;
        return this;
    }

    public StandardActionbarConfigurator setListenerOnDestroyActionMode(ListenerOnDestroyActionMode l) {
        mListenerOnDestroyActionMode = l;
        return this;
    }

    public int getToolbarHeight() {
        return mController.getUIViewGroup().getToolBarHeight();
    }

    /** Shows the configuration in the action bar and rebuilds the options menu. */
    public StandardActionbarConfigurator apply() {
        AppCompatActivity activity = mController.getActivity();
        ActionBar bar = activity.getSupportActionBar();
        if (bar != null) {
            bar.setTitle(mTitle);
            bar.setDisplayShowTitleEnabled(mTitle != null && mCustomView == null);
            bar.setDisplayHomeAsUpEnabled(mUpAction != null);
            bar.setDisplayShowCustomEnabled(mCustomView != null);
            bar.setCustomView(mCustomView);
        }
        activity.invalidateOptionsMenu();
        return this;
    }

    /** Starts an action mode showing the menu resource. */
    public StandardActionbarConfigurator setActionMode(int menuRes) {
        int oldMenuRes = mActionModeMenuRes;
        mActionModeMenuRes = menuRes;
        if (mActionMode != null) {
            if (menuRes != oldMenuRes) {
                Menu menu = mActionMode.getMenu();
                menu.clear();
                mActionMode.getMenuInflater().inflate(mActionModeMenuRes, menu);
            }
            mActionMode.invalidate();
            return this;
        }
        mActionMode = mController.getActivity().startSupportActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(mActionModeMenuRes, menu);
                if (mTitleActionMode != null) {
                    mode.setTitle(mTitleActionMode);
                }
                if (mListenerOnCreateActionMode != null) {
                    mListenerOnCreateActionMode.onCreateActionMode(mode, menu);
                }
                mController.onActionModeChanged(true);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return runAction(item);
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                mActionMode = null;
                if (mListenerOnDestroyActionMode != null) {
                    mListenerOnDestroyActionMode.onDestroyActionMode(mode);
                }
                mController.onActionModeChanged(false);
            }
        });
        return this;
    }

    public StandardActionbarConfigurator setTitleActionMode(CharSequence title) {
        mTitleActionMode = title;
        if (mActionMode != null) {
            mActionMode.setTitle(title);
        }
        return this;
    }

    public void finishActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    boolean onCreateOptionsMenu(Menu menu) {
        if (mMenuRes != 0) {
            mController.getActivity().getMenuInflater().inflate(mMenuRes, menu);
        }
        if (mNextAction != null) {
            menu.add(Menu.NONE, NEXT_ITEM_ID, Menu.NONE, de.brilaro.android.core.R.string.button_next)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        if (mListenerOnCreateOptionsMenu != null) {
            mListenerOnCreateOptionsMenu.onCreateOptionsMenu(menu);
        }
        return true;
    }

    /** Runs the up action for android.R.id.home, else the action added for the item. */
    boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (mUpAction != null) {
                mUpAction.onMenuItemClicked(item);
                return true;
            }
            return false;
        }
        return runAction(item);
    }

    private boolean runAction(MenuItem item) {
        if (item.getItemId() == NEXT_ITEM_ID && mNextAction != null) {
            mNextAction.onMenuItemClicked(item);
            return true;
        }
        OnMenuItemClicked action = mActions.get(item.getItemId());
        if (action == null) {
            return false;
        }
        action.onMenuItemClicked(item);
        return true;
    }
}
