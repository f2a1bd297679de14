package de.brilaro.cewe.applib.core.ui.task.editor.menubars;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.views.ViewIconTextFixedWidth;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaAbstraction;
import de.brilaro.cewe.wdyppm.v1.AreaBorder;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;

/**
 * The bar of buttons shown for the selected area of a kind (text, photo ...): the kind's own
 * buttons, and the shared ones that switch the border, bring the area forward or back, and remove
 * it. Each change goes into the editor's undo history.
 */
public abstract class AbsMenuBar<T extends AreaAbstraction> extends LinearLayout {

	/** Width of a button, in dp. */
	static final int BUTTON_WIDTH_DP = 72;
	/** Width of the border the border button gives, in 1/10 mm. */
	static final float DEFAULT_BORDER_WIDTH = 10;

	protected final UIS_Editor mEditor;
	protected final UIController<?> mController;
	protected final CWProject<? extends ProjectDocument> mProject;
	protected T mSelectedArea;
	protected ViewIconTextFixedWidth mBtnRemove;
	private ViewIconTextFixedWidth mBtnBorder;
	private ViewIconTextFixedWidth mBtnUp;
	private ViewIconTextFixedWidth mBtnDown;

	public AbsMenuBar(UIS_Editor editor, CWProject<? extends ProjectDocument> project) {
		super(editor.getContext());
		mEditor = editor;
		mController = editor.getController();
		mProject = project;
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setBackgroundColor(0xE0212121);
	}

	/** Opens the editing of the selected area's content (e.g. a text's editor). */
	protected abstract void edit();

	/** Shows the bar for the area (its content), or for none. */
	public void setSelectedArea(T area) {
		mSelectedArea = area;
		updateButtons();
	}

	protected ViewIconTextFixedWidth addButton(int iconRes, int textRes) {
		ViewIconTextFixedWidth b = new ViewIconTextFixedWidth(getContext(), iconRes, textRes,
				UIProperties.dipToPix(BUTTON_WIDTH_DP));
		addView(b);
		return b;
	}

	private Area area() {
		return mSelectedArea == null ? null : mSelectedArea.getArea();
	}

	private void changed(HistoryAction action) {
		mEditor.getPrjEngineCtrl().dispatchUndoSnapshot(action);
		updateButtons();
	}

	/** A button that gives the area a thin border, or takes it away. */
	protected void addButtonAreaBorder() {
		mBtnBorder = addButton(R.drawable.uis_editor_effects_fix, R.string.editor_border);
		mBtnBorder.setOnClickListener(v -> {
			AreaBorder b = area() == null ? null : area().getAbstraction(AreaBorder.class);
			if (b != null) {
				b.setWidth(b.getWidth() > 0 ? 0 : DEFAULT_BORDER_WIDTH);
				if (b.getWidth() > 0 && (b.getColor() >>> 24) == 0) {
					b.setColor(0xFF000000);
				}
				changed(HistoryAction.BORDER_CHANGED);
			}
		});
	}

	/** A button that brings the area one step to the front. */
	protected void addButtonAreaUp() {
		mBtnUp = addButton(R.drawable.ic_navigate_next_white_48dp, R.string.editor_area_up);
		mBtnUp.setOnClickListener(v -> {
			if (area() != null) {
				area().setZ(area().getZ() + 1);
				changed(HistoryAction.Z_UP);
			}
		});
	}

	/** A button that puts the area one step to the back. */
	protected void addButtonAreaDown() {
		mBtnDown = addButton(R.drawable.ic_navigate_next_white_48dp, R.string.editor_area_down);
		mBtnDown.setOnClickListener(v -> {
			if (area() != null) {
				area().setZ(area().getZ() - 1);
				changed(HistoryAction.Z_DOWN);
			}
		});
	}

	/** A button that removes the area from its page. */
	protected void addButtonRemArea() {
		mBtnRemove = addButton(R.drawable.ic_remove, R.string.editor_contextmenu_delete);
		mBtnRemove.setOnClickListener(v -> {
			Area a = area();
			if (a != null && a.getParentDocument() != null) {
				a.getParentDocument().removeArea(a.getId());
				mSelectedArea = null;
				mEditor.getPrjEngineCtrl().select(null);
				changed(HistoryAction.REMOVE_OBJECT);
			}
		});
	}

	protected void setBtnRemoveText(int textRes) {
		if (mBtnRemove != null) {
			mBtnRemove.setText(textRes);
		}
	}

	/** Shows the shared buttons the selected area's restrictions allow. */
	protected void updateButtons() {
		Area a = area();
		Markers.MarkerSet<Markers.AreaRestrictionFlag> r = a == null ? null : a.getMarkerHelper().getRestrictions();
		show(mBtnBorder, r != null && !r.has(Markers.AreaRestrictionFlag.FIXED_BORDER));
		show(mBtnUp, r != null && !r.has(Markers.AreaRestrictionFlag.FIXED_Z));
		show(mBtnDown, r != null && !r.has(Markers.AreaRestrictionFlag.FIXED_Z));
		show(mBtnRemove, r != null && !r.has(Markers.AreaRestrictionFlag.FIXED_REMOVAL_AREA));
	}

	private static void show(View v, boolean visible) {
		if (v != null) {
			v.setVisibility(visible ? VISIBLE : GONE);
		}
	}
}
