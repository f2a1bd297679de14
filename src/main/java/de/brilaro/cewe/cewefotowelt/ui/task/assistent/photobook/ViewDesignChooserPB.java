/*
 * Shows a grid of design previews for one article and lets the user pick a design. Construction
 * forks a loader thread into a private thread group. The loader tries online previews first and
 * falls back to offline ones; whichever succeeds builds the grid, header and optional footer on
 * the main thread through initView. Tapping a preview loads its preview ids in a background task
 * and zooms them into an overlay pager, whose action button passes the chosen design element id to
 * the style listener. Back presses go to the pager first and only then to the back listener, and
 * detaching interrupts every forked loader.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.assistent.photobook;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.ui.dialogs.androidstandard.progress.ViewProgressTaskList;
import de.brilaro.android.core.utils.UtilOrientation;
import de.brilaro.android.datasourceviewgetter.IDataSourceViewGetter;
import de.brilaro.android.filelist.FileList;
import de.brilaro.android.filelistview.IViewFileList;
import de.brilaro.android.filelistview.ViewFileListBuilder;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.android.views.ViewVideo;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.assistent.IFeatureDescriptionProvider;
import de.brilaro.cewe.applib.core.ui.task.workspace.ViewWorkspace;
import de.brilaro.cewe.applib.core.ui.views.ExpandedViewPager;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.applib.core.utils.UtilDSError;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.assistent.PhotobookFeatureDescriptionProvider;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.ds.onlineassets.DataSourceOnlineAssetsTransaction;
import de.brilaro.ds.onlineassets.FeaturesOnlineAssets;

import std.Lang;
import std.None;
import std.Optional;
import std.Result;
import std.annotations.NotInMain;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTTags;
import std.datasource.abstractions.dao.Id;

public class ViewDesignChooserPB extends FrameLayout {

   private int                                            mArticleId;
   /**
    * Starts as portrait and is replaced in the constructor by the article's orientation; meta
    * lookups, preview ids and design element ids all use this value.
    */
   private DataSourceOnlineAssetsTransaction.PreviewOrientation mPreviewOrientation             = DataSourceOnlineAssetsTransaction.PreviewOrientation.PORTRAIT;
   private int                                            mKeyBarSize                   = UIProperties.dipToPix(75, 50);
   private IViewFileList                                  mViewFileSelection;
   private UIController mController;
   private ExpandedViewPager                              mExpandedViewPager;
   private ViewWorkspace.IBackButtonClickListener         mBackButtonClickListener;
   /**
    * Every thread forked by init and retryInitOnline joins this group, so onDetachedFromWindow can
    * interrupt them all with one call.
    */
   private ThreadGroup                                    mThreads                      = new ThreadGroup(Thread
         .currentThread().getThreadGroup(), getClass().getName());
   private OnStyleSelectedListener                        mOnStyleSelectedListener;
   /**
    * Stays null until initView runs, which is why onMeasure and onLayout check it before use.
    */
   private LinearLayout                                   mContentView;
   private IFeatureDescriptionProvider                    mFeatureDescriptionProvider;


   public ViewDesignChooserPB(UIController controller, int articleId, ViewWorkspace.IBackButtonClickListener backButtonClickListener,
         OnStyleSelectedListener onStyleSelectedListener) {
      super(controller.getContext());
      mArticleId = articleId;
      mPreviewOrientation = UtilDesignPreviews.getPreviewOrientation(controller, articleId);
      mFeatureDescriptionProvider=new PhotobookFeatureDescriptionProvider();
      mController=controller;

      mBackButtonClickListener = backButtonClickListener;

      mOnStyleSelectedListener = onStyleSelectedListener;
      // The toolbar's up action goes through dispatchBackButtonClick, so an open preview pager
      // closes before the back listener fires.
      controller.getActionbarConfigurator().setHierarchyUpAction(
            getContext().getString(R.string.card_wizard_step_choose_design_title), item -> dispatchBackButtonClick());

      //bgr
      setBackground(getResources().getDrawable(R.drawable.default_structured_background));

      // Loading starts as soon as the view is constructed, on a background thread.
      init();
   }

   public void init() {
      // The online attempt runs without an error dialog, so its failure only leads on to the
      // offline attempt. An error is shown and the view backs out only when the offline attempt
      // also fails.
      Forked.forkInto(mThreads, () -> {
         try {
            if (!awaitInitOnline(false)) {
               if (!awaitInitOffline(true)) {
                  //back to start
                  main.run(() -> {
                     // A null window token means the view is no longer attached, so no back click
                     // is dispatched for a screen that is already gone.
                     if (getWindowToken() != null) {
                        dispatchBackButtonClick();
                     }
                  });
               }
            }
         } catch (InterruptedException e) {
            // Interrupts come from onDetachedFromWindow and simply end the loader.
            return;
         }


      });

   }

   /**
    * Used by the footer and by the error dialog's retry. It shows errors but never falls back to
    * offline previews, so on failure the grid already on screen stays.
    */
   public void retryInitOnline() {
      Forked.forkInto(mThreads, () -> {
         try {
            awaitInitOnline(true);
         } catch (InterruptedException e) {
            return;
         }
      });
   }

   @NotInMain
   private boolean awaitInitOnline(boolean showError) throws InterruptedException {
      WaitingDialog waitingDialog = new WaitingDialog(getContext(), true, Thread.currentThread());
      Result<FileList, DSErr> styleFileList = UtilDesignPreviews.getOnlineDesignPreviews(mController, mArticleId);
      // The waiting dialog is released before the result is checked, so it closes on success and
      // on failure alike.
      waitingDialog.release();
      if (styleFileList.isOk() && styleFileList.get().getCount() > 0) {
         main.run(() -> initView(styleFileList.get(), false));
         return true;
      } else if (showError && styleFileList.hasErr() && !UtilDSError.isInterrupt(styleFileList.getErr())) {
         main.run(() -> {
            showDSErrorDialog(styleFileList.getErr());
         });
      }
      return false;

   }

   @NotInMain
   private boolean awaitInitOffline(boolean showError) {
      WaitingDialog waitingDialog = new WaitingDialog(getContext(), false, Thread.currentThread());
      Result<FileList, DSErr> styleFileList = UtilDesignPreviews.getOfflineDesignPreviews(mController, mArticleId);
      waitingDialog.release();
      if (styleFileList.isOk()) {
         main.run(() -> initView(styleFileList.get(), true));
         return true;

      } else if (showError && !UtilDSError.isInterrupt(styleFileList.getErr())) {
         main.run(() -> showDSErrorDialog(styleFileList.getErr()));
      }

      return false;
   }

   /**
    * ServiceUnavailable errors open the maintenance dialog. Every other error opens the exception
    * dialog, whose retry action calls retryInitOnline.
    */
   private void showDSErrorDialog(DSErr dsErr){
      Lang.matchTrace(dsErr,Lang.unmatched(e->{
         DefaultFutureManager.showExceptionDialog(mController, dsErr,()->retryInitOnline(),null,null);
         return None.NIL;
      }),Lang.is(DSErr.class, DSErr.DSErrType.ServiceUnavailable,e->{
         main.run(()->DefaultFutureManager.getDialogForMaintenance(mController,null,dsErr.asException()).show());
         return None.NIL;
      }));
   }

   private void initView(FileList styleListIterator, boolean showFooter) {
      // All children are removed first, so a successful retry replaces the earlier grid and pager
      // instead of stacking a second set.
      removeAllViews();
      ViewFileListBuilder builder = new ViewFileListBuilder<>(getContext(), styleListIterator);
      builder.setViewTypeGridVert();
      // Only image entries get a view, the design preview with its info and name. The other
      // factory methods return null.
      builder.setViewCreator(new IDataSourceViewGetter.ViewCreator() {
         @Override
         public android.view.View createViewRegular(Context context) {
            return null;
         }

         @Override
         public android.view.View createViewImage(Context context) {
            return new ViewImageWithDesignInfoAndName(context, mFeatureDescriptionProvider);
         }

         @Override
         public android.view.View createViewVideo(Context context, ListeningExecutorService service) {
            return null;
         }

         @Override
         public android.view.View createViewDirectory(Context context, ListeningExecutorService service) {
            return null;
         }

         @Override
         public android.view.View createViewLoadingPage(Context context) {
            return null;
         }
      });
      ViewFileListBuilder.FileListLayoutProperties properties = new ViewFileListBuilder.FileListLayoutProperties();
      properties.setBackgroundColor(Color.TRANSPARENT);
      properties.setBackgroundResource(R.drawable.default_structured_background);
      // The orientation is read again here instead of using the field set in the constructor.
      DataSourceOnlineAssetsTransaction.PreviewOrientation previewOrientation = UtilDesignPreviews
            .getPreviewOrientation(mController, mArticleId);
      boolean landscapeMode = UtilOrientation.isDeviceInLandscapeMode(getContext());
      int padding;
      // The same padding value is reused below as the header's horizontal padding, so the header
      // text lines up with the grid.
      if (!landscapeMode) {
         //portraitMode
         padding=UIProperties.dipToPix(50,50, 25,15);
         properties.setPaddingLayout(padding);
      } else {
         padding = getHorizontalPaddingForPreviewOrientation(previewOrientation);
         properties.setPaddingLayoutHorizontal(padding);
      }

      properties.setPaddingBetweenChildren(UIProperties.dipToPix(20));
      // Two items per row. The aspect ratio comes from the preview orientation; for example,
      // portrait previews on a device in portrait mode get 0.9 + 0.2 = 1.1.
      properties.setDesiredItemCountAndAspectRatio(2, getAspectRatioForPreviewOrientation(previewOrientation, landscapeMode));
      builder.setFileListLayoutProperties(properties);

      if (showFooter) {
         builder.setFooter(createFooter());
      }

      TextView header = new TextView(getContext());
      header.setText(R.string.book_style_wizard_subtext);
      header.setGravity(Gravity.CENTER_HORIZONTAL);
      header.setTextColor(getContext().getResources().getColor(R.color.fg_80));
      int verticalPadding = (int) getContext().getResources().getDimension(R.dimen.defaultPadding);
      header.setPadding(padding, verticalPadding, padding, verticalPadding);
      builder.setHeader(header);

      mViewFileSelection = builder.build();
      // Created and reused image views both get the click listener and the design info. A reused
      // view would otherwise keep the previous item's listener, flags and name.
      mViewFileSelection.registerListener(new IDataSourceViewGetter.OnViewCreatedListener<View, View, View, ViewImage2, ViewVideo>() {
         @Override
         public void onCreatedViewRegular(android.view.View view, int i, DTO dto, boolean b) {
         }

         @Override
         public void onCreatedViewImage(ViewImage2 viewImage, int i, Optional<DTO> optional, boolean b) {
            setClickListenerForDownload(viewImage, optional);
            setDesignInfoIconsAndName(viewImage, optional);
         }

         @Override
         public void onCreatedViewVideo(ViewVideo viewVideo, int i, DTO dto, boolean b) {
         }

         @Override
         public void onCreatedViewDirectory(android.view.View view, int i, DTO dto, boolean b) {
         }

         @Override
         public void onCreatedViewLoadingPage(android.view.View view, boolean b) {
         }

         @Override
         public void onReusingViewImage(ViewImage2 viewImage, int i, Optional<DTO> optional, boolean b) {
            setClickListenerForDownload(viewImage, optional);
            setDesignInfoIconsAndName(viewImage, optional);
         }
      });


      // The grid sits in this vertical container. The pager is added after it, so it is drawn on
      // top of the grid.
      mContentView = new LinearLayout(getContext());
      mContentView.setOrientation(LinearLayout.VERTICAL);
      addView(mContentView);

      mContentView.addView(mViewFileSelection.getView(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

      int imgPadding = UIProperties.dipToPix(50, 25);
      mExpandedViewPager = new ExpandedViewPager(mController);
      mExpandedViewPager.setImagePadding(imgPadding, imgPadding, imgPadding, imgPadding);
      // Clicking the pager does not close it; the action button confirms the choice and back
      // presses dismiss it.
      mExpandedViewPager.setClickToCloseEnabled(false);
      mExpandedViewPager.setActionButtonVisibility(android.view.View.VISIBLE);
      mExpandedViewPager.setColorActionButton(R.color.cd_main);
      mExpandedViewPager.setBackgroundResource(R.drawable.default_structured_background);
      mExpandedViewPager.setIconActionButton(R.drawable.ic_navigate_next_white_48dp);

      addView(mExpandedViewPager);


   }


   @NonNull
   private LinearLayout createFooter() {
      int padding = UIProperties.GetPadding();
      LinearLayout footer = new LinearLayout(getContext());
      footer.setOrientation(LinearLayout.VERTICAL);
      footer.setPadding(padding, padding, padding, padding);
      footer.setGravity(Gravity.CENTER);
      footer.setPadding(0, UIProperties.dipToPix(50), 0, UIProperties.dipToPix(50));

      TextView headline = new TextView(getContext());
      headline.setText(getContext().getString(R.string.assistant_style_more_styles));
      headline.setTextAppearance(getContext(), R.style.TextAppearance_MediumGray);
      headline.setTextColor(getContext().getResources().getColor(R.color.fg_80));
      headline.setGravity(Gravity.CENTER);
      footer.addView(headline, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
      TextView text = new TextView(getContext());
      text.setText(R.string.assistant_style_more_styles_subtext);
      text.setTextColor(getContext().getResources().getColor(R.color.fg_80));
      text.setGravity(Gravity.CENTER);
      text.setPadding(0, 0, 0, UIProperties.dipToPix(20));
      footer.addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
      ImageView imgView = new ImageView(getContext());
      imgView.setImageResource(R.drawable.ic_refresh_white_48dp);
      footer.addView(imgView);
      footer.setOnClickListener(v -> retryInitOnline());
      return footer;
   }


   /**
    * Used only when the device is in landscape mode. Portrait previews get the widest horizontal
    * padding, square previews less, and landscape previews the least.
    */
   private int getHorizontalPaddingForPreviewOrientation(DataSourceOnlineAssetsTransaction.PreviewOrientation previewOrientation) {
      switch (previewOrientation) {
         case PORTRAIT:
            return UIProperties.dipToPix(250, 150);
         case LANDSCAPE:
            return UIProperties.dipToPix(100, 70);
         case SQUARE:
            return UIProperties.dipToPix(150, 70);
         default:
            return UIProperties.dipToPix(150, 50);
      }
   }


   /**
    * On a device in portrait mode each known orientation adds 0.2, for example landscape previews
    * give 0.65 + 0.2 = 0.85; in landscape mode they give 0.65. Any other orientation returns 1
    * with no offset.
    */
   private float getAspectRatioForPreviewOrientation(DataSourceOnlineAssetsTransaction.PreviewOrientation previewOrientation,
         boolean landscapeMode) {
      float offset = 0.2f;
      if (landscapeMode) {
         offset = 0f;
      }
      switch (previewOrientation) {
         case PORTRAIT:
            return 0.9f + offset;
         case LANDSCAPE:
            return 0.65f + offset;
         case SQUARE:
            return 0.75f + offset;
         default:
            return 1f;
      }
   }

   /**
    * Acts only on the custom preview view with a present DTO. Each flag is set explicitly to true
    * or false because views are reused. If the tags cannot be read, the flags keep their previous
    * values.
    */
   private void setDesignInfoIconsAndName(ViewImage2 viewImage, Optional<DTO> optionalDTO) {
      if (viewImage instanceof ViewImageWithDesignInfoAndName && optionalDTO.isPresent()) {
         optionalDTO.get().get(DTTags.class).ifOk(tags -> {
            if (tags.contains(FeaturesOnlineAssets.MULTICOLOR.getValue())) {
               ((ViewImageWithDesignInfoAndName) viewImage).setMulticolor(true);
            } else {
               ((ViewImageWithDesignInfoAndName) viewImage).setMulticolor(false);
            }
            if (tags.contains(FeaturesOnlineAssets.INITIAL_TEXT.getValue())) {
               ((ViewImageWithDesignInfoAndName) viewImage).setVariableNumbers(true);
            } else {
               ((ViewImageWithDesignInfoAndName) viewImage).setVariableNumbers(false);
            }
            if (tags.contains(FeaturesOnlineAssets.TEST_STATUS.getValue())) {
               ((ViewImageWithDesignInfoAndName) viewImage).setIsTest(true);
            } else {
               ((ViewImageWithDesignInfoAndName) viewImage).setIsTest(false);
            }
            return Result.none();
         });
         // Items from "onlineassets" use their display name. Every other item is looked up in the
         // design meta by id. If no meta is found, the name is cleared.
         if(optionalDTO.get().getDataSourceId().equals("onlineassets")) {
            optionalDTO.get().get(DTDisplayName.class).ifOk(name -> {
               ((ViewImageWithDesignInfoAndName) viewImage).setName(name);
               return Result.none();
            });
         } else {
            // The id abstraction is read with get(), so this branch relies on every
            // non-onlineassets item carrying a DTId.
            DLCManager.DesignStyleMeta meta=UtilDesignPreviews.findMetaForId(mController,mPreviewOrientation,optionalDTO.get().getAbstraction(DTId.class).get().getValue());
            if(meta!=null){
               ((ViewImageWithDesignInfoAndName) viewImage).setName(meta.getName());
            } else {
               ((ViewImageWithDesignInfoAndName) viewImage).setName("");
            }
         }
      }
   }



   private void setClickListenerForDownload(ViewImage2 viewImage, Optional<DTO> optionalDTO) {
      // The DTO is captured when the view is bound. On a tap the pager's action button is pointed
      // at this item before the pager opens.
      viewImage.setOnClickListener(v -> {
         if (optionalDTO.isPresent()) {
            mExpandedViewPager.setOnClickActionButton(actionButton -> {
               // The design element id is resolved only when the action button is pressed, not
               // when the preview is tapped.
               Id id = optionalDTO.get().getAbstraction(DTId.class).get().getValue();
               String styleId = UtilDesignPreviews.getDesignElementId(mController, mPreviewOrientation, id);
               mOnStyleSelectedListener.onStyleSelected(styleId);
            });
            // Preview ids are fetched in the background and handed to the pager on the main
            // thread. The pager zooms out from the tapped thumbnail only when the fetch succeeds.
            Task previewsAvailable = Task
                  .create(Exec.inBackground(),
                        () -> Result
                              .ok(UtilDesignPreviews.getPreviewIds(mController, mPreviewOrientation, optionalDTO.get())))
                  .whenDone(Exec.inMain(), tr -> {
                     if (tr.isOk()) {
                        mExpandedViewPager.zoomImageFromThumb(v, tr.get());
                     }
                     return Result.none();
                  });

            // The cancelable progress dialog wraps this task, so the user can abort a slow preview
            // lookup.
            Dlg.showTask(getContext(), Optional.none(),
                  ViewProgressTaskList.TaskType.CANCELABLE, previewsAvailable).show();
         }
      });
   }

   @Override
   public void onLayout(boolean changed, int left, int top, int right, int bottom) {
      final int width = mController.getWidth();

      int myTop = mController
            .getActionbarConfigurator().getToolbarHeight();
      if (mContentView != null) {
         // center the content horizontally below the toolbar
         int childLeft = width / 2 - mContentView.getMeasuredWidth() / 2;
         mContentView
               .layout(childLeft, myTop, childLeft + mContentView.getMeasuredWidth(),
                     myTop + mContentView.getMeasuredHeight());
      }
      if (mExpandedViewPager != null) {
         mExpandedViewPager.layout(0,0,right-left,bottom-top);
      }
   }

   @Override
   public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
      int availableHeight = MeasureSpec.getSize(heightMeasureSpec) - mController.getActionbarConfigurator().getToolbarHeight();
      int contentWidthSpec = MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST);
      if (mContentView != null) {
         mContentView.measure(contentWidthSpec, MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.EXACTLY));
      }
      if (mExpandedViewPager != null) {
         mExpandedViewPager.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.EXACTLY));
      }
      setMeasuredDimension(widthMeasureSpec, MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.EXACTLY));
   }

   @Override
   protected void onDetachedFromWindow() {
      super.onDetachedFromWindow();

      // Ends the forked loaders; their InterruptedException handlers return without touching the
      // UI.
      mThreads.interrupt();
   }

   /**
    * Always reports the press as handled. If the pager consumes it, the back listener is not
    * called.
    */
   public boolean dispatchBackButtonClick() {
      if (mExpandedViewPager != null && mExpandedViewPager.onBackButtonPress()) {
         return true;
      }
      mBackButtonClickListener.onBackButtonClick();
      return true;
   }

   public interface OnStyleSelectedListener {
      void onStyleSelected(String designElementId);
   }
}
