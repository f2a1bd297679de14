package de.brilaro.cewe.applib.core.ui.task.editor;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilaro.wdg.RectF;
import com.brilaro.wdg.filter.FilterSettings;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.views.colorpicker.RecentColorController;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AdapterEffects;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.ProviderEffectsDefault;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.ViewBarFilePicker;
import de.brilaro.cewe.applib.core.ui.task.editor.menubars.effects.EffectsFactory;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProductPreviewEngine;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.generic.UIS_ShoppingcartGeneric;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.check.issues.base.AreaIssue;
import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.HtmlTextEditorPPM;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Id;

/**
 * The editor of a product with pages: the page shown by the engine controller (tap to select,
 * drag to move, pinch to scale), the page's name between buttons to the page before and after,
 * the photo bar to choose photos from, and a bar of tools: add the chosen photos (or an empty
 * photo area) or a text area, edit the selected text, swap two photos, apply an effect, delete,
 * undo, redo, and order (the project check, then the cart). Changes are saved automatically and
 * when the editor is left.
 */
public abstract class UIS_Editor<UICtrl extends UIController<?>, Activity extends WDYActivity, PrjDoc extends ProjectDocument>
		extends AbsUIS_Editor<UICtrl, Activity, PrjDoc>
{
	/** Shows the editor's help hints for every screen (developer console). */
	public static boolean DEBUG_DYNAMIC_HELP = false;

	private final RecentColorController mRecentColorController = new RecentColorController();
	private final RecentColorController mRecentBackgroundColorController = new RecentColorController();
	private final LinearLayout mRoot;
	private final TextView mPageName;
	private AbsPrjEngineCtrl<PrjDoc> mPrjEngineCtrl;
	private volatile boolean mNeedsSave;
	private String mSwapSource;
	private ViewBarFilePicker mPhotoBar;

	public UIS_Editor(UICtrl controller, String name, CWProject<PrjDoc> project, boolean initPreview, View... views)
			throws SwitchingException
	{
		super(controller, name, project, initPreview, views);
		if (getProject() == null)
		{
			throw new SwitchingException("no project to edit");
		}
		mPrjEngineCtrl = createPrjEngineCtrl(getProject());
		mRoot = new LinearLayout(getContext());
		mRoot.setOrientation(LinearLayout.VERTICAL);
		mRoot.addView(mPrjEngineCtrl.getView(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

		LinearLayout pages = new LinearLayout(getContext());
		pages.setGravity(Gravity.CENTER_VERTICAL);
		pages.addView(button(R.string.editor_page_prev, v -> mPrjEngineCtrl.gotoPrevPrjGrpId()));
		mPageName = new TextView(getContext());
		mPageName.setGravity(Gravity.CENTER);
		pages.addView(mPageName, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		pages.addView(button(R.string.editor_page_next, v -> mPrjEngineCtrl.gotoNextPrjGrpId()));
		mRoot.addView(pages);

		try
		{
			mPhotoBar = new ViewBarFilePicker(getController(), getController().getServicePermissions(), null);
			mRoot.addView(mPhotoBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					Math.round(96 * getContext().getResources().getDisplayMetrics().density)));
			// once its picker and slide are made, the bar shows the device's photo sources and slides into its place
			// (made closed, it would lie over the pages above it)
			de.brilaro.core.concurrent.Forked.fork(() -> {
				mPhotoBar.getFilePicker();
				mPhotoBar.isOpenOrOpening();
				main.run(() -> {
					mPhotoBar.getFilePicker().load(null);
					mPhotoBar.open();
				});
			});
		}
		catch (RuntimeException e)
		{
			LoggerFactory.getLogger(UIS_Editor.class).warn("no photo bar", e);
		}

		LinearLayout tools = new LinearLayout(getContext());
		tools.addView(button(R.string.editor_add_photo, v -> addPhotos(selectedInPhotoBar())));
		tools.addView(button(R.string.editor_add_text, v -> addArea(AreaType.Html)));
		tools.addView(button(R.string.button_edit, v -> editSelectedText()));
		tools.addView(button(R.string.editor_swap, v -> swapSelected()));
		tools.addView(button(R.string.editor_effects, v -> chooseEffect()));
		tools.addView(button(R.string.editor_contextmenu_delete, v -> deleteSelected()));
		tools.addView(button(R.string.editor_undo, v -> mPrjEngineCtrl.undo()));
		tools.addView(button(R.string.editor_redo, v -> mPrjEngineCtrl.redo()));
		addProductTools(tools);
		tools.addView(button(R.string.editor_order, v -> order(getProject())));
		HorizontalScrollView toolScroll = new HorizontalScrollView(getContext());
		toolScroll.addView(tools);
		mRoot.addView(toolScroll);
		addView(mRoot);

		mPrjEngineCtrl.setListener(new AbsPrjEngineCtrl.Listener()
		{
			@Override
			public void onGroupChanged(GroupId groupId)
			{
				main.run(() -> mPageName.setText(pageName(groupId)));
			}

			@Override
			public void onSelectionChanged(String areaId)
			{
			}

			@Override
			public void onChanged(HistoryAction action)
			{
				mNeedsSave = true;
				autoSaveIfNeeded();
			}
		});
		GroupId g = mPrjEngineCtrl.getCurrentPrjGrpId();
		mPageName.setText(pageName(g));
		getController().getActionbarConfigurator().clear().setTitle(getProject().getDisplayName())
				.setHierarchyUpAction(item -> mController.switchToPriorState(UIStates.UIDirection.Backward)).apply();
	}

	/** The engines of the product's pages. */
	protected abstract AbsPrjEngineCtrl<PrjDoc> createPrjEngineCtrl(CWProject<PrjDoc> project);

	/** The name of the page (group) shown between the page buttons. */
	protected String pageName(GroupId group)
	{
		return group == null ? "" : group.name();
	}

	/** Adds the product's own tools (before the order button). */
	protected void addProductTools(LinearLayout tools)
	{
	}

	protected Button button(int text, View.OnClickListener l)
	{
		Button b = new Button(getContext());
		b.setText(text);
		b.setOnClickListener(l);
		return b;
	}

	public AbsPrjEngineCtrl<PrjDoc> getPrjEngineCtrl()
	{
		return mPrjEngineCtrl;
	}

	public RecentColorController getRecentColorController()
	{
		return mRecentColorController;
	}

	public RecentColorController getRecentBackgroundColorController()
	{
		return mRecentBackgroundColorController;
	}

	private Area selected()
	{
		String id = mPrjEngineCtrl.getSelectedArea();
		return id == null || !getProject().getModel().get().hasArea(id) ? null : getProject().getModel().get().getArea(id);
	}

	/**
	 * Adds an empty photo or text area in the middle of the shown page (of the right page of a
	 * spread) and selects it.
	 */
	public String addArea(AreaType type)
	{
		GroupId g = mPrjEngineCtrl.getCurrentPrjGrpId();
		ProjectDocument doc = getProject().getModel().get();
		if (g == null)
		{
			return null;
		}
		RectF page = doc.getPlaneBounds(g, PlaneType.RightPageSafe);
		if (page == null)
		{
			page = doc.getPlaneBounds(g, PlaneType.SinglePageSafe);
		}
		if (page == null)
		{
			page = doc.getPlaneBounds(g, PlaneType.SinglePageCut);
		}
		float w = page.width() / 2f, h = type == AreaType.Html ? page.height() / 8f : page.height() / 3f;
		Area a = doc.addArea(g, SubGroupId.USER(), type);
		a.set(new RectF(page.centerX() - w / 2f, page.centerY() - h / 2f, page.centerX() + w / 2f, page.centerY() + h / 2f));
		if (type == AreaType.Html)
		{
			a.getAbstraction(AreaHtml.class).setEmpty(true);
		}
		mPrjEngineCtrl.dispatchUndoSnapshot(HistoryAction.SET_CONTENT);
		mPrjEngineCtrl.select(a.getId());
		return a.getId();
	}

	/** The photos chosen in the photo bar (none while it is not there). */
	private List<Id> selectedInPhotoBar()
	{
		List<Id> r = new ArrayList<>();
		if (mPhotoBar != null && mPhotoBar.getFilePicker() != null)
		{
			r.addAll(mPhotoBar.getFilePicker().getSelection().getSelectedFiles());
			mPhotoBar.getFilePicker().getSelection().deselectAll();
		}
		return r;
	}

	/**
	 * Puts the photos on the shown page: the first into the selected image area when that is
	 * empty, each other into a new image area; with no photos an empty image area is added.
	 */
	public void addPhotos(List<Id> photos)
	{
		if (photos.isEmpty())
		{
			addArea(AreaType.Image);
			return;
		}
		int i = 0;
		Area a = selected();
		AreaImage img = a == null ? null : a.getAbstraction(AreaImage.class);
		if (img != null && img.isEmpty())
		{
			setSelectedPhoto(photos.get(i++));
		}
		for (; i < photos.size(); i++)
		{
			addArea(AreaType.Image);
			setSelectedPhoto(photos.get(i));
		}
	}

	/** Puts the text into the selected text area; false when no text area is selected. */
	public boolean setSelectedText(String text)
	{
		Area a = selected();
		if (a == null || a.getAbstraction(AreaHtml.class) == null)
		{
			return false;
		}
		HtmlTextEditorPPM editor = HtmlTextEditorPPM.editHTML(a.getAbstraction(AreaHtml.class));
		editor.setText(text);
		editor.invalidate();
		// the user's text is no placeholder (a new or a layout's text area is marked empty until then)
		a.getAbstraction(AreaHtml.class).setEmpty(false);
		mPrjEngineCtrl.dispatchUndoSnapshot(HistoryAction.TEXT_CHANGED);
		return true;
	}

	private void editSelectedText()
	{
		Area a = selected();
		if (a == null || a.getAbstraction(AreaHtml.class) == null)
		{
			return;
		}
		final EditText edit = new EditText(getContext());
		String markup = a.getAbstraction(AreaHtml.class).getHtml();
		edit.setText(markup == null ? "" : android.text.Html.fromHtml(markup, android.text.Html.FROM_HTML_MODE_LEGACY).toString().trim());
		new AlertDialog.Builder(getContext()).setTitle(R.string.button_edit).setView(edit)
				.setPositiveButton(android.R.string.ok, (d, w) -> setSelectedText(edit.getText().toString()))
				.setNegativeButton(android.R.string.cancel, null).show();
	}

	/**
	 * Swaps the photos of two image areas: the first call marks the selected area, the second
	 * swaps it with the area selected then; true when photos were swapped.
	 */
	public boolean swapSelected()
	{
		Area a = selected();
		if (a == null || a.getAbstraction(AreaImage.class) == null)
		{
			mSwapSource = null;
			return false;
		}
		ProjectDocument doc = getProject().getModel().get();
		if (mSwapSource == null || mSwapSource.equals(a.getId()) || !doc.hasArea(mSwapSource))
		{
			mSwapSource = a.getId();
			return false;
		}
		AreaImage src = doc.getArea(mSwapSource).getAbstraction(AreaImage.class);
		AreaImage dst = a.getAbstraction(AreaImage.class);
		mSwapSource = null;
		if (src == null)
		{
			return false;
		}
		Id s = src.getImage(), d = dst.getImage();
		List<FilterSettings> se = src.getImageEffects(), de = dst.getImageEffects();
		src.setImage(d);
		src.setImageEffects(de);
		dst.setImage(s);
		dst.setImageEffects(se);
		UtilWDYPPM.resetMatrixSafely(src, mPrjEngineCtrl);
		UtilWDYPPM.resetMatrixSafely(dst, mPrjEngineCtrl);
		mPrjEngineCtrl.dispatchUndoSnapshot(HistoryAction.SWAP_CONTENT);
		return true;
	}

	/** Puts a photo into the selected image area, cropped to fill it; false without one. */
	public boolean setSelectedPhoto(Id photo)
	{
		Area a = selected();
		AreaImage img = a == null ? null : a.getAbstraction(AreaImage.class);
		if (img == null)
		{
			return false;
		}
		img.setImage(photo);
		UtilWDYPPM.resetMatrixSafely(img, mPrjEngineCtrl);
		mPrjEngineCtrl.dispatchUndoSnapshot(HistoryAction.SET_CONTENT);
		return true;
	}

	/** Adds the effect's settings to the selected photo; false without one. */
	public boolean applyEffect(de.brilaro.cewe.wdyppm.v1.EffectType type)
	{
		Area a = selected();
		AreaImage img = a == null ? null : a.getAbstraction(AreaImage.class);
		if (img == null || img.isEmpty())
		{
			return false;
		}
		List<FilterSettings> effects = img.getImageEffects() == null ? new ArrayList<>() : new ArrayList<>(img.getImageEffects());
		effects.add(EffectsFactory.createEffectProperties(type));
		img.setImageEffects(effects);
		mPrjEngineCtrl.dispatchUndoSnapshot(HistoryAction.EFFECTS_CHANGED);
		return true;
	}

	private void chooseEffect()
	{
		final AdapterEffects adapter = new AdapterEffects(getContext(), new ProviderEffectsDefault());
		new AlertDialog.Builder(getContext()).setTitle(R.string.editor_effects)
				.setAdapter(adapter, (d, which) -> applyEffect(adapter.getItem(which).getType())).show();
	}

	/**
	 * Deletes the selected area, or only its content when the area may not be removed; false when
	 * nothing is selected or both are fixed.
	 */
	public boolean deleteSelected()
	{
		Area a = selected();
		if (a == null)
		{
			return false;
		}
		Markers.MarkerSet<Markers.AreaRestrictionFlag> r = a.getMarkerHelper().getRestrictions();
		if (!r.has(Markers.AreaRestrictionFlag.FIXED_REMOVAL_AREA))
		{
			getProject().getModel().get().removeArea(a.getId());
			mPrjEngineCtrl.select(null);
			mPrjEngineCtrl.dispatchUndoSnapshot(HistoryAction.REMOVE_OBJECT);
			return true;
		}
		if (!r.has(Markers.AreaRestrictionFlag.FIXED_REMOVAL_CONTENT) && a.getAbstraction(AreaImage.class) != null)
		{
			a.getAbstraction(AreaImage.class).setImage(null);
			mPrjEngineCtrl.dispatchUndoSnapshot(HistoryAction.REMOVE_CONTENT);
			return true;
		}
		return false;
	}

	/** The device's back key does what the up button does. */
	@Override
	public boolean dispatchBackButtonClick()
	{
		mController.switchToPriorState(UIStates.UIDirection.Backward);
		return true;
	}

	@Override
	protected boolean needsSave()
	{
		return mNeedsSave;
	}

	@Override
	protected Result<None, DSErr> doSave(CWProject.SafeKind safeKind) throws InterruptedException
	{
		// cleared before the save: a change made while a forked save runs (a photo put into the area just added)
		// asks for the next save
		mNeedsSave = false;
		Result<None, DSErr> r = getProject().save(safeKind);
		if (!r.isOk())
		{
			mNeedsSave = true;
		}
		return r;
	}

	@Override
	protected IProductPreviewEngine getProductPreviewEngine()
	{
		return mPrjEngineCtrl.getProductPreviewEngine();
	}

	@Override
	protected CWProject getProjectManager()
	{
		return getProject();
	}

	/** Shows the page of the first issue and selects its area. */
	@Override
	protected void onIssuesAction(List<Issue> issues)
	{
		for (Issue i : issues)
		{
			if (i.getGroupId() != null)
			{
				mPrjEngineCtrl.gotoPrjGrpId(i.getGroupId());
				if (i instanceof AreaIssue && ((AreaIssue) i).getArea() != null)
				{
					mPrjEngineCtrl.select(((AreaIssue) i).getArea().getId());
				}
				return;
			}
		}
	}

	@Override
	protected AbsUserInterfaceState createUIS_Shoppingcart() throws SwitchingException
	{
		return new UIS_ShoppingcartGeneric(getController());
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		mRoot.measure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		mRoot.layout(left, top, right, bottom);
	}

	@Override
	protected void release()
	{
		super.release();
		mPrjEngineCtrl.destroy();
	}
}
