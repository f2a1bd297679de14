package de.brilaro.cewe.applib.calendar.ui.task.assistent;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.calendar.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.assistent.AbsUISAssistent;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.resources.Item;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import org.slf4j.LoggerFactory;

/**
 * The style step of the calendar assistant: the styles of the chosen format and paper as tiles
 * showing a preview of each; tapping a tile selects it and shows it large, and the button on the
 * large view takes the style on to the next step.
 */
public abstract class AbsUISAssistentStyleCAL extends AbsUISAssistent<UIController<?>, WDYActivity> {

    /** The style tiles. */
    protected StyleOptionsView mViewProjectOptions;
    /** The large view of a chosen style. */
    protected ZoomedStyleView mExpandedImageView;
    /**
     * The preview renderings under way; cancelled when the step is left. Made in createContentView,
     * which the super constructor calls before field initializers would run.
     */
    protected List<Future> mRenderFutures;

    public AbsUISAssistentStyleCAL(UIController controller, InfoAssistent settings) throws SwitchingException {
        super(controller, settings, false);
    }

    /** Whether the tiles stand in one row. */
    protected abstract boolean isSingleRow();

    /** The styles offered, null when there are none for the chosen format and paper. */
    protected abstract List<Item> getList() throws Exception;

    /** The caption of a style, 0 for none. */
    protected abstract int getStyleResIdCaption(String id);

    /** The preview of a style. */
    protected abstract Future<Drawable> getStyleDrawable(String id);

    /** The bundled picture of a style. */
    protected abstract int getStyleResIdImage(String id);

    @Override
    protected void createContentView() {
        if (mRenderFutures == null) {
            mRenderFutures = new ArrayList<>();
        }
        FrameLayout root = new FrameLayout(getContext());
        mViewProjectOptions = new StyleOptionsView();
        ScrollView scroll = new ScrollView(getContext());
        scroll.addView(mViewProjectOptions);
        root.addView(scroll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mExpandedImageView = new ZoomedStyleView();
        mExpandedImageView.setVisibility(View.GONE);
        root.addView(mExpandedImageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        List<Item> items = null;
        try {
            items = getList();
        } catch (Exception e) {
            LoggerFactory.getLogger(getClass()).warn("no calendar styles", e);
        }
        if (items != null) {
            for (Item item : items) {
                mViewProjectOptions.addStyle(item.getId());
            }
        }
        setContentView(root);
    }

    @Override
    public boolean dispatchBackButtonClick() {
        if (mExpandedImageView != null && mExpandedImageView.getVisibility() == View.VISIBLE) {
            mExpandedImageView.setVisibility(View.GONE);
            return true;
        }
        return super.dispatchBackButtonClick();
    }

    /**
     * Called when the step is left.
     */
    protected void onDisappear() {
    }

    @Override
    protected void release() {
        synchronized (mRenderFutures) {
            for (Future f : mRenderFutures) {
                f.cancel(true);
            }
            mRenderFutures.clear();
        }
        onDisappear();
        super.release();
    }

    /**
     * One style tile: its id and its preview.
     */
    public final class StyleOption {
        private final String mId;
        private Drawable mDrawable;
        final View mView;

        StyleOption(String id) {
            mId = id;
            Future<Drawable> f = getStyleDrawable(id);
            mDrawable = new ColorDrawable(0xFFCCCCCC);
            LinearLayout tile = new LinearLayout(getContext());
            tile.setOrientation(LinearLayout.VERTICAL);
            ImageView image = new ImageView(getContext());
            image.setImageDrawable(mDrawable);
            if (f != null) {
                synchronized (mRenderFutures) {
                    mRenderFutures.add(f);
                }
                new Thread(() -> {
                    try {
                        Drawable d = f.get();
                        if (d != null) {
                            image.post(() -> {
                                if (!f.isCancelled()) {
                                    mDrawable = d;
                                    image.setImageDrawable(d);
                                }
                            });
                        }
                    } catch (Exception e) {
                        if (!f.isCancelled()) {
                            LoggerFactory.getLogger(getClass()).warn("no preview of style {}", id, e);
                        }
                    }
                }).start();
            }
            image.setAdjustViewBounds(true);
            tile.addView(image, new LinearLayout.LayoutParams(dip(140), dip(140)));
            TextView caption = new TextView(getContext());
            int res = getStyleResIdCaption(id);
            caption.setText(res != 0 ? getContext().getString(res) : id);
            caption.setGravity(Gravity.CENTER);
            tile.addView(caption);
            tile.setTag(id);
            mView = tile;
        }

        public String getId() {
            return mId;
        }

        /** The preview shown large. */
        public Drawable getBigDrawable() {
            return mDrawable;
        }
    }

    private int dip(int v) {
        return (int) (v * getContext().getResources().getDisplayMetrics().density);
    }

    /**
     * The tiles of the styles; tapping one selects it and goes on ({@link #nextView}).
     */
    public final class StyleOptionsView extends GridLayout {
        private final List<StyleOption> mOptions = new ArrayList<>();
        private StyleOption mSelected;

        StyleOptionsView() {
            super(AbsUISAssistentStyleCAL.this.getContext());
            if (isSingleRow()) {
                setOrientation(VERTICAL);
                setRowCount(1);
            } else {
                setColumnCount(2);
            }
        }

        void addStyle(String id) {
            StyleOption o = new StyleOption(id);
            mOptions.add(o);
            o.mView.setOnClickListener(v -> {
                mSelected = o;
                nextView(v);
            });
            addView(o.mView);
        }

        public List<StyleOption> getOptions() {
            return mOptions;
        }

        /** The id of the selected style, null before one is chosen. */
        public String getSelectedInformation() {
            return mSelected == null ? null : mSelected.getId();
        }

        public StyleOption getSelectedItem() {
            return mSelected;
        }
    }

    /**
     * A style shown large with a button that takes it.
     */
    public final class ZoomedStyleView extends FrameLayout {
        private final ImageView mImage;
        private final Button mAction;

        ZoomedStyleView() {
            super(AbsUISAssistentStyleCAL.this.getContext());
            setBackgroundColor(0xEE000000);
            mImage = new ImageView(getContext());
            mImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            addView(mImage, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mAction = new Button(getContext());
            mAction.setText(R.string.assistant_style_take);
            addView(mAction, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
            setOnClickListener(v -> setVisibility(GONE));
        }

        /** Shows the drawable large over the tiles. */
        public void zoomImageFromThumb(View thumb, Drawable drawable) {
            mImage.setImageDrawable(drawable);
            setVisibility(VISIBLE);
            bringToFront();
        }

        public void setOnClickActionButton(View.OnClickListener listener) {
            mAction.setOnClickListener(listener);
        }
    }
}
