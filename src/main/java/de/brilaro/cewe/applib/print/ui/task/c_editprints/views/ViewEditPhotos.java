/*
 * Shows a horizontal, sliding list of photos from mFileList, with left and right arrow buttons
 * centred vertically over it. The list gets two bitmap info providers: one that records load
 * errors per id in knownErrors, and one for print resolution built from the project, the selected
 * print types and the print map. When an id fails with a ResourceNotFound error, the error
 * provider also reports other ids from the same data source as failing. Arrow enablement and
 * visibility follow the list position through a slide listener. setModel fills the list and
 * selects an item, and destroy releases the list and its view.
 */
package de.brilaro.cewe.applib.print.ui.task.c_editprints.views;

import android.content.res.Configuration;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.datasourceviewgetter.IDataSourceViewGetter;
import de.brilaro.android.filelist.FileList;
import de.brilaro.android.filelistview.IViewFileList;
import de.brilaro.android.filelistview.ViewFileListBuilder;
import de.brilaro.android.filepicker.DTOContainer;
import de.brilaro.android.sourcemanager.BmpInfoProvider_Err;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.android.views.ViewVideo;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.ui.task.b_listprints.adapter.AdapterPrintPhotos;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.PrintType;
import de.brilaro.cewe.applib.print.view.BmpInfoProvider_PrintsResolution;
import de.brilaro.cewe.prints.CWProjectAbstractPrints;
import de.brilaro.cewe.prints.model.Print;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import std.Err;
import std.Lang;
import std.Optional;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSBlobLocator;

public class ViewEditPhotos extends ViewGroup {

	private final FileList mFileList = new FileList();
	private UIController mController;
	private IViewFileList<IViewFileList.ViewTypeSlideListHorz> mViewFileSelection;
	private ImageView mButtonLeft;
	private ImageView mButtonRight;
	private Map<Integer, ViewImage2> mRefreshes = new TreeMap<Integer, ViewImage2>();

	public ViewEditPhotos(UIController uiController, CWProjectAbstractPrints products,
			List<PrintType> productSelectedIds, HashMap<Long, Print> map, AdapterPrintPhotos.IUpdateIdListener listener) {
		super(uiController.getContext());

		this.mController = uiController;

		// Failed ids and their errors. The fail and fix callbacks write here and the similar-fails
		// lookup reads it, so every access locks the map.
		final Map<Id, Err> knownErrors = new TreeMap<Id, Err>();
		final BmpInfoProvider_Err infoProviderErr = new BmpInfoProvider_Err(uiController);
		infoProviderErr.setOnFail((id, err) -> {
			synchronized (knownErrors) {
				knownErrors.put(id, err);
			}
		});
		infoProviderErr.setOnFix((id, other) -> {
			synchronized (knownErrors) {
				knownErrors.remove(id);
			}
		});

		infoProviderErr.setSimialarFailsProvider(new BmpInfoProvider_Err.SimilarFailsProvider() {
			@Override
			public List<Id> getSimilarFails(Id id, Err err) {
				final List<Id> ret = new ArrayList<Id>();

				// True only when the error matches a DSErr of type ResourceNotFound; any other
				// error gives false.
				final Boolean isDSOffline = Lang.matchTrace(err, Lang.unmatched(i -> false),
						Lang.is(DSErr.class, DSErr.DSErrType.ResourceNotFound, i -> true));
				if (isDSOffline) {
					final ISourceManager.ISource iSource = SourceManager.get()
							.guessSourceByDataSourceId(id.getDataSourceId()).get();
					// True when a transaction can obtain a DSBlobLocator from the data source. In
					// that case only siblings that have already failed the same way are reported;
					// otherwise every sibling from that source is.
					final boolean canResolveAll = iSource.getDataSource().execute(DataSource.IsolationLevel.None,
							transaction -> transaction.getAbstraction(DSBlobLocator.class)).isOk();

					// Locks the file list so it does not change while being scanned.
					synchronized (mFileList) {
						final List<DTOContainer> files = mFileList.getFiles();
						for (int i = 0; i < files.size(); i++) {
							final DTOContainer c = files.get(i);
							final Id id2 = c.getId();

							if (id.equals(c.getId())) {
								// ignore me
							} else if (id.getDataSourceId().equals(c.getId().getDataSourceId())) {
								if (canResolveAll) {
									// only add elements which already failed with ResourceNotFound
									synchronized (knownErrors) {
										// Adds the sibling only if its recorded error matches
										// ResourceNotFound.
										Lang.matchTrace(knownErrors.get(id2), Lang.unmatched(e -> false),
												Lang.is(DSErr.class, DSErr.DSErrType.ResourceNotFound, e -> {
													ret.add(c.getId());
													return true;
												}));
									}
								} else {
									ret.add(id2);
								}

							} else {
								// skip this element, does not belong to the same data source
							}
						}
					}
				}

				return ret;
			}
		});

		final ViewFileListBuilder.FileListLayoutProperties properties = new ViewFileListBuilder.FileListLayoutProperties();
		properties.setBackgroundColor(Color.TRANSPARENT);

		// Builds the sliding list with the error provider and the print resolution provider on a
		// transparent background.
		mViewFileSelection = new ViewFileListBuilder<IViewFileList.ViewTypeSlideListHorz>(uiController.getContext(), mFileList)
				.setViewTypeSlideListHorz().addBitmapInfoProvider(infoProviderErr).setFileListLayoutProperties
						(properties)
				.addBitmapInfoProvider(new BmpInfoProvider_PrintsResolution(uiController, products, productSelectedIds
						, map))
				.build();
		mViewFileSelection.registerListener(new IDataSourceViewGetter.OnViewCreatedListener<View, View, View, ViewImage2, ViewVideo>() {
			@Override
			public void onCreatedViewImage(ViewImage2 viewImage2, int i, Optional<DTO> optional, boolean b) {
				// Each new image view gets a uniform margin of padding and starts unselected.
				viewImage2.setPadding(UIProperties.GetMargin(), UIProperties.GetMargin(), UIProperties.GetMargin(),
						UIProperties.GetMargin());
				viewImage2.setSelected(false);
			}

			@Override
			public void onReusingViewImage(ViewImage2 viewImage2, int i, Optional<DTO> optional, boolean b) {
				if (!b) {
					mRefreshes.put(i, viewImage2);
				}
				viewImage2.setSelected(false);
			}

			@Override
			public void onCreatedViewLoadingPage(View view, boolean b) {

			}

			@Override
			public void onCreatedViewRegular(View view, int i, DTO dto, boolean b) {

			}

			@Override
			public void onCreatedViewDirectory(View view, int i, DTO dto, boolean b) {

			}

			@Override
			public void onCreatedViewVideo(ViewVideo viewVideo, int i, DTO dto, boolean b) {

			}
		});

		mViewFileSelection.getView().setBackgroundResource(R.drawable.default_structured_background);
		addView(mViewFileSelection.getView());


		mButtonLeft = new ImageView(getContext());
		// Both arrows use the shared state drawable, with the pressed and disabled image at alpha
		// 60.
		mButtonLeft.setBackgroundDrawable(ViewChooseNumber
				.createStateDrawable(uiController.getContext(), R.drawable.ic_arrow_left_drop_circle_white_48dp, 60));
		mButtonLeft.setOnClickListener(v -> {

			mViewFileSelection.getViewType().selectPreviousChild(true);

		});
		mButtonRight = new ImageView(getContext());
		mButtonRight.setBackgroundDrawable(ViewChooseNumber.createStateDrawable(uiController.getContext(),
				R.drawable.ic_arrow_right_drop_circle_white_48dp, 60));
		mButtonRight.setOnClickListener(v -> mViewFileSelection.getViewType().selectNextChild(true));

		// After each slide change, the arrows are re-evaluated for the new position.
		mViewFileSelection.getViewType().registerListener(new IViewFileList.ViewTypeSlideListHorz.Listener() {
			@Override
			public void onViewChanged(Integer viewHolder, int position) {
				setButtonStates();
			}

			@Override
			public void onViewClicked(View view, int i) {

			}
		});
		// Sets the arrows once before any model is set, since no slide change has fired yet.
		setButtonStates();

		addView(mButtonLeft);
		addView(mButtonRight);
	}

	/**
	 * Each arrow is enabled only if there is an item in its direction, and both are hidden when
	 * neither exists. Example: on the first of three items, left is disabled, right is enabled,
	 * and both are visible. With a single item, both are invisible.
	 */
	private void setButtonStates() {
		if (mViewFileSelection.getViewType().hasPreviousChild()) {
			mButtonLeft.setEnabled(true);
		} else {
			mButtonLeft.setEnabled(false);
		}

		if (mViewFileSelection.getViewType().hasNextChild()) {
			mButtonRight.setEnabled(true);
		} else {
			mButtonRight.setEnabled(false);
		}

		if (!mViewFileSelection.getViewType().hasPreviousChild() && !mViewFileSelection.getViewType()
				.hasNextChild()) {
			mButtonLeft.setVisibility(INVISIBLE);
			mButtonRight.setVisibility(INVISIBLE);
		} else {
			mButtonLeft.setVisibility(VISIBLE);
			mButtonRight.setVisibility(VISIBLE);
		}
	}

	public void registerOnChangeItemListener(IViewFileList.ViewTypeSlideListHorz.Listener listener) {
		mViewFileSelection.getViewType().registerListener(listener);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The list is placed at the top-left corner at its measured size. The arrows are centred
		// vertically and inset from each side by the margin, which is 30 dp in portrait.
		final int width = getMeasuredWidth();
		final int height = getMeasuredHeight();
		mViewFileSelection.getView().layout(0, 0, 0 + mViewFileSelection.getView().getMeasuredWidth(),
				0 + mViewFileSelection.getView().getMeasuredHeight());
		int margin;
		if (mController.getCurrentOrientation() == Configuration.ORIENTATION_PORTRAIT) {
			margin = UIProperties.dipToPix(30f);
		} else {
			margin = UIProperties.GetMargin();
		}
		final int cy = height / 2;

		// Example: height 400 and a 120-pixel button give cy 200, so the top is 140 and the bottom
		// is 260.
		mButtonLeft.layout(margin, cy - mButtonLeft.getMeasuredHeight() / 2, margin + mButtonLeft.getMeasuredWidth(),
				cy - mButtonLeft.getMeasuredHeight() / 2 + mButtonLeft.getMeasuredHeight());

		// The right arrow ends one margin before the right edge: it runs from width minus margin
		// minus button width to width minus margin.
		mButtonRight.layout(width - margin - mButtonRight.getMeasuredWidth(),
				cy - mButtonRight.getMeasuredHeight() / 2, width - margin - mButtonRight.getMeasuredWidth()
						+ mButtonRight.getMeasuredWidth(), cy - mButtonRight.getMeasuredHeight() / 2
						+ mButtonRight.getMeasuredHeight());


	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the sizes from the specs whatever their mode. The list is forced to fill this view
		// exactly, and each arrow is forced to a 40 dp square.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		mViewFileSelection.getView().measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

		mButtonLeft.measure(MeasureSpec.makeMeasureSpec(UIProperties.dipToPix(40f), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(UIProperties.dipToPix(40f), MeasureSpec.EXACTLY));
		mButtonRight.measure(MeasureSpec.makeMeasureSpec(UIProperties.dipToPix(40f), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(UIProperties.dipToPix(40f), MeasureSpec.EXACTLY));

		setMeasuredDimension(width, height);
	}

	/**
	 * Files are replaced before selecting, so currentElement indexes into the new model.
	 */
	public void setModel(List<Id> model, int currentElement) {
		mFileList.setFiles(model);
		mViewFileSelection.getViewType().selectSpecificChild(currentElement, false);
	}

	public int getSelectedPosition() {
		return mViewFileSelection.getViewType().getSelectedPosition();
	}

	/**
	 * Releases both the file list and the list view; the view should not be used after this.
	 */
	public void destroy() {
		mFileList.destroy();
		mViewFileSelection.destroy();
	}
}
