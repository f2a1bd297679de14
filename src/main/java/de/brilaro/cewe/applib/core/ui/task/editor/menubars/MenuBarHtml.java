/*
 * Builds the editor's context menu bar for a selected HTML text area. It lets the user edit the
 * text, pick a background colour, change the font and start signature drawing, and it adds the
 * base class's border, layer order and remove buttons. updateButtons shows or hides these buttons
 * for the area in mSelectedArea, which is inherited from the base class. Text edits, font and draw
 * requests and editor closing are handed to the MenuBarHtmlListener given through setListenerHtml.
 * This bar does not apply text changes itself.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.menubars;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.views.ViewIconTextFixedWidth;
import de.brilaro.android.views.colorpicker.RecentColorController;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.actions.PaintAction;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.draw.DrawController;
import de.brilaro.cewe.applib.core.ui.views.colorpicker.ViewColorTable;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.CWColor;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.HtmlTextEditorPPM;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;

import java.util.List;

class MenuBarHtml extends AbsMenuBar<AreaHtml> {
	/**
	 * Callbacks the bar uses to report its outcomes; onTextChanged receives the plain string typed
	 * in the edit dialog, not HTML.
	 */
	public interface MenuBarHtmlListener {
		void onEditorClosed();

		void onTextChanged(String text);

		void onChangeFontSettings(AreaHtml area);

		void onAreaDraw(AreaHtml area);
	}

	private ViewIconTextFixedWidth mBtnHandWriting;
	private ViewIconTextFixedWidth mBtnBackground;
	private ViewIconTextFixedWidth mBtnSignature;
	private ViewIconTextFixedWidth mBtnChangeFont;
	private MenuBarHtmlListener mListenerHtml;
	private RecentColorController mRecentColorController;

	/**
	 * The base constructor runs before initUI, so mEditor and the button helpers are ready when
	 * the buttons are added.
	 */
	public MenuBarHtml(UIS_Editor controller, CWProject<? extends ProjectDocument> project) {
		super(controller, project);
		mRecentColorController = controller.getRecentColorController();
		initUI();
	}

	@Override
	protected void edit() {
		showTextEditor();
	}

	protected void initUI() {
		// The multi-colour background list is fetched once here, and every later background dialog
		// reuses it.
		final CWMResources ewe = mEditor.getController().getCEWE().getModule(CWMResources.class);
		final List<CWColor> cwColors = ewe.getFactory().getBackgroundProvider().getMultiColorBackgrounds();

		mBtnBackground = addButton(R.drawable.ic_format_color_fill_white_48dp, R.string.pen_settings_color);
		mBtnBackground.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog starts from the background of the area selected at click time, not at
				// setup time.
				final int initialColor = mSelectedArea.getBackgroundColor();
				final ViewColorTable table = new ViewColorTable(mEditor.getController(), initialColor, cwColors,
						mEditor.getRecentBackgroundColorController());

				Dlg.buildContent(mEditor.getContext()).setContent(table)
						.disableScrollView()
						.setSizeSpec(DialogBuilderContent.SizeSpecDlg.contentMaxWidthHeight(UIProperties.dipToPix(600),
								UIProperties.dipToPix(600)))
						.setTitle(R.string.pb_choose_color)
						.addButton(TextRes.from(R.string.no_background),
								new de.brilaro.android.core.ui.dialogs.OnClickListener() {
							@Override
							public void onClick(Dialog dialog) {
								// "No background" stores Color.TRANSPARENT; the engine is
								// invalidated so the page is redrawn with the new fill.
								mSelectedArea.setBackgroundColor(Color.TRANSPARENT);
								mEditor.getPrjEngineCtrl().invalidate();
								dialog.dismiss();
							}
						}).addButtonOk(new de.brilaro.android.core.ui.dialogs.OnClickListener() {
							@Override
							public void onClick(Dialog dialog) {
								final CWColor color = table.getColor();
								mSelectedArea.setBackgroundColor(color.getColor());
								// The chosen colour goes into both the general recent list and the
								// background recent list, so it shows up in either picker next
								// time.
								mEditor.getRecentColorController().addColor(color.getColor());
								mEditor.getRecentBackgroundColorController().addColor(color.getColor());
								mEditor.getPrjEngineCtrl().invalidate();
								dialog.dismiss();
							}

						}).create().show();

			}
		});

		mBtnHandWriting = addButton(R.drawable.icon_content_keyboard, R.string.button_edit);
		mBtnHandWriting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTextEditor();
			}
		});
		mBtnChangeFont = addButton(R.drawable.icon_font_changefont, R.string.dlg_edit_font);
		mBtnChangeFont.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListenerHtml.onChangeFontSettings(mSelectedArea);
			}
		});
		mBtnSignature = addButton(R.drawable.icon_content_handwriting, R.string.pb_hint_emptytext_signature_2);
		mBtnSignature.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListenerHtml != null) {
					mListenerHtml.onAreaDraw(mSelectedArea);
				}
				mEditor.getCEWE().getModule(CWMAnalytics.class).getAnalytics()
						.eventPaint(PaintAction.TEXT);
			}
		});
		// The inherited buttons follow the custom ones, because buttons appear in the order they
		// are added.
		addButtonAreaBorder();
		addButtonAreaUp();
		addButtonAreaDown();
		addButtonRemArea();

		setBtnRemoveText(R.string.editor_contextmenu_delete);
	}

	@Override
	protected void updateButtons() {
		// With no area selected, the method returns early and the buttons keep their last state.
		if (mSelectedArea == null) {
			return;
		}
		super.updateButtons();

		boolean isDrawingSupported = DrawController.isDrawingSupported();

		// The edit button's label is set again on every update, replacing the label given in
		// initUI.
		mBtnHandWriting.setText(R.string.pb_hint_emptytext_signature_1);

		// Areas whose content is fixed but whose background may vary show only the background
		// button. Editing, removing and signature drawing are hidden, even if the device supports
		// drawing.
		if (mSelectedArea.getArea().getMarkerHelper().getRestrictions().has(Markers.AreaRestrictionFlag.FIXED_CONTENT_VARIABLE_BACKGROUND)) {
			mBtnHandWriting.setVisibility(View.GONE);
			mBtnBackground.setVisibility(View.VISIBLE);
			mBtnRemove.setVisibility(View.GONE);
			isDrawingSupported = false;
		} else {
			mBtnHandWriting.setVisibility(View.VISIBLE);
			mBtnBackground.setVisibility(View.GONE);
			mBtnRemove.setVisibility(View.VISIBLE);
		}
		if (isDrawingSupported) {
			mBtnSignature.setVisibility(View.VISIBLE);
		} else {
			mBtnSignature.setVisibility(View.GONE);
		}
		mBtnChangeFont.setVisibility(View.VISIBLE);
	}

	private void showTextEditor() {
		// The dialog is filled from the area selected when it opens.
		final AreaHtml editedArea = mSelectedArea;
		final EditText editText = new EditText(getContext());
		final DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
		editText.setLines(5);
		// The width is two thirds of the screen on phones and half elsewhere; for example, a 1080
		// px wide screen gives 720 px or 540 px.
		editText.setWidth(UIProperties.IsScreenSmarphone() ? metrics.widthPixels * 2 / 3 : metrics.widthPixels / 2);
		editText.setSingleLine(false);
		editText.setGravity(Gravity.TOP);
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
				| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		editText.setText(HtmlTextEditorPPM.editHTML(editedArea).getText());
		final Dialog create = Dlg.buildContent(getContext()).setContent(editText).setTitle(R.string.button_edit)
				.addButton(TextRes.from(R.string.cancel), new de.brilaro.android.core.ui.dialogs.OnClickListener() {
					@Override
					public void onClick(Dialog dialog) {
						dialog.dismiss();
					}
				}).addButton(TextRes.from(R.string.button_okay), new de.brilaro.android.core.ui.dialogs.OnClickListener() {

					@Override
					public void onClick(Dialog dialog) {
						// The text is reported and the buttons refreshed only when a listener is
						// set; the dialog is dismissed either way.
						if (mListenerHtml != null) {
							mListenerHtml.onTextChanged(editText.getText().toString());
							updateButtons();
						}
						dialog.dismiss();
					}
				}).setCancelable(false).create().show();
		// The dismiss listener runs after both Cancel and OK. It tells the listener the editor
		// closed, detaches the EditText from its dialog container and unregisters itself.
		create.setOnDismissListener(new Dialog.ListenerOnDismiss() {

			@Override
			public void onDismiss(Dialog soonToBeDismissedDialog, boolean canceled) {
				if (mListenerHtml != null) {
					mListenerHtml.onEditorClosed();
				}
				final ViewGroup parent = (ViewGroup) editText.getParent();
				parent.removeAllViews();
				soonToBeDismissedDialog.setOnDismissListener(null);
			}
		});

		// Posting delays focus and the soft keyboard until the EditText has been attached by the
		// shown dialog.
		editText.post(new Runnable() {
			@Override
			public void run() {
				editText.requestFocus();
				final InputMethodManager imm = (InputMethodManager) mController.getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);

				imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
			}

		});
	}

	public void setListenerHtml(MenuBarHtmlListener listenerHtml) {
		mListenerHtml = listenerHtml;
	}
}
