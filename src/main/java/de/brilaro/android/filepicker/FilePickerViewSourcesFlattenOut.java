/*
 * Shows the entries of all sources flattened into one vertical scroll list and routes file taps
 * either to the shared selection or to a click listener, and item taps to a directory listener.
 * load raises a loading indicator and calls setFlattenOutAdapter, which keeps the current
 * FlattenOutAdapter2 or builds a new one on a low-priority executor, wires click, long-press and
 * header settings into it, installs it and refreshes it. Load errors are sorted by kind; some are
 * dropped, others are queued in a JoinedErrorQueue with a refresh action. After each refresh the
 * list scrolls to the entry whose id equals mViewLocFlattenOut, if any.
 */
package de.brilaro.android.filepicker;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.View;

import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.mvw.widgets.MVW_BasicScrollList;
import de.brilaro.android.core.ui.mvw.widgets.MVW_ScrollListVert;
import de.brilaro.android.datasourceviewgetter.IDataSourceViewGetter;
import de.brilaro.android.datasourceviewgetter.ImplDataSourceViewGetter;
import de.brilaro.android.fileselection.IFileSelection;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.DefaultSourceNameProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.android.views.IBitmapInfoProvider;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.android.views.ViewVideo;
import de.brilaro.core.lang.NotYetImplementedException;

import java.util.List;
import java.util.UUID;

import std.Err;
import std.Lang;
import std.None;
import std.Optional;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.ExecutorService;
import std.concurrent.Task;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.Id;

class FilePickerViewSourcesFlattenOut<ImageView extends ViewImage2> implements ImplFilePickerBasic.IFilePickerView
{
   /**
    * Random suffixes keep the loading indicator keys of different instances apart, so one picker
    * does not clear another's indicator.
    */
   private final String LV_SET_ADAPTER     = "SET_FLATTENOUT_ADAPTER_" + UUID.randomUUID().toString();
   private final String LV_REFRESH_ADAPTER = "REFRESH_FLATTENOUT_ADAPTER_" + UUID.randomUUID().toString();
   private final FilePickerSettings.VTR_FlattenOut                   mViewTypeRoot;
   private final FilePickerSettings.ViewTypeFiles                    mViewTypeFiles;
   private       MVW_ScrollListVert<FlattenOutAdapter2>              mViewFlattenOut;
   /**
    * Starts as NONE, so file taps go to the click listener until setSelectionStartMode changes the
    * mode.
    */
   private       IFilePicker.SelectionStartMode                      mSelectionStartMode = IFilePicker.SelectionStartMode.NONE;
   private       OnOpenDirectoryListener                             mOnOpenDirectoryListener;
   private       IFilePicker.OnChangeIdListener                      mOnChangeIdListener;
   private final ViewFilePickerLoading                               mLoadingView;
   private final Handler                                             mHandler            = new Handler(
           Looper
                   .getMainLooper());
   private final ImplDataSourceViewGetter                            mViewGetter;
   private IFilePicker.OnChangeLocNameListener mOnChangeLocNameListener;
   /**
    * Gathers error dialogs from all sources; postUnknownError fills it.
    */
   private ViewFolderFlattenOut.JoinedErrorQueue mErrorQueue = new ViewFolderFlattenOut.JoinedErrorQueue();
   private final ExecutorService                                     mExec;
   private final IFileSelection                                      mSelection;
   private final ContextProvider                                     mContextProvider;
   private       IFilePicker.OnClickListener                         mOnClickListener;
   /**
    * Id of the entry to scroll to after each refresh; null means no scroll.
    */
   private       Id                                                  mViewLocFlattenOut;
   private final ServicePermissions<?>                               mServicePermissions;

   FilePickerViewSourcesFlattenOut(ContextProvider constextProvider, ServicePermissions<?> s, ViewFilePickerLoading loadingView, IFileSelection selection, FilePickerSettings.VTR_FlattenOut viewTypeRoot, FilePickerSettings.ViewTypeFiles viewTypeFiles)
   {
      mContextProvider = constextProvider;
      mServicePermissions = s;
      mLoadingView = loadingView;
      mSelection = selection;
      mViewTypeRoot = viewTypeRoot;
      mViewTypeFiles = viewTypeFiles;

      // The view getter creates the item views; destroy clears its listener.
      mViewGetter = new ImplDataSourceViewGetter<>(constextProvider.getContext(), SM.getDSP());
      if (viewTypeRoot.mListenerViewCreated != null)
      {
         // The unchecked cast expects the settings to hold a listener for this ImageView type;
         // only its image callbacks are forwarded.
         setOnViewCreatedListener((FilePickerSettings.VTR_FlattenOut.OnViewCreatedListener<ImageView>) viewTypeRoot.mListenerViewCreated);
      }

      // a single thread loads the flatten out adapter
      mExec = Exec.newFixedThreadPool(1, "loading flatten out", 1);
      mViewFlattenOut = new MVW_ScrollListVert<>(constextProvider.getContext());
      mViewFlattenOut.setInterceptForwardTouchEvents(true);
      // Keeps up to 20 item views in the recycler.
      mViewFlattenOut.getModview().setNumberOfViewsToKeepInRecycler(20);

      // Items the adapter returns as null are skipped, and any exception from the lookup or the
      // listener is shown in a dialog.
      mViewFlattenOut.getClickedHandler().registerListner((v, pos) -> {
         try
         {
            FlattenOutAdapter2 adapter = mViewFlattenOut.getAdapter();
            FlattenOutAdapter2.Item item = adapter.getItem(pos);
            if (mOnOpenDirectoryListener != null && item != null)
            {
               mOnOpenDirectoryListener.onOpenDirectory(item.getSrc(), item.getDTO(),v);
            }
         }
         catch (Throwable t)
         {
            Dlg.fixShowError(constextProvider.getContext(),
                             t,
                             Optional.some(new DefaultSourceNameProvider()));
         }

      });
   }

   @Override
   public void addBitmapInfoProvider(List<IBitmapInfoProvider> bitmapInfoProviders)
   {

   }

   @Override
   public Task<View> load(IFilePicker.LocationSettings locSettings)
   {
      // The indicator keyed by LV_SET_ADAPTER is turned off on the main thread when the adapter
      // task ends, on success as well as on failure.
      mLoadingView.enabledLoadingTimeout(LV_SET_ADAPTER, true, false);
      // The returned task resolves to the list view on success, or carries the error from building
      // the adapter.
      Task.SettableTask<View> mTask = Task.SettableTask.create();
      Task<None> task = setFlattenOutAdapter();
      task.whenDone(Exec.inMain(), result -> {
         mLoadingView.disableLoading(LV_SET_ADAPTER);
         if (!result.isOk())
         {
            mTask.set(Result.err(result.getErr()));
         }
         else
         {
            View viewFlattenOut = getView();
            mTask.set(Result.ok(viewFlattenOut));
         }
         return Result.none();
      });
      return mTask;
   }

   @Override
   public void setCustomRootId(@Nullable Id rootId)
   {
      //not needed here
   }

   @Override
   public Optional<IFilePicker.LocationSettings> getLocation()
   {
      // no settings
      return Optional.none();
   }

   @Override
   public void setContentPadding(int left, int top, int right, int bottom)
   {
      mViewFlattenOut.setPaddingLayout(left, top, right, bottom);
   }

   @Override
   public void setOnChangeIdListener(IFilePicker.OnChangeIdListener l)
   {
      mOnChangeIdListener = l;
   }

   @Override
   public void setOnChangeLocNameListener(IFilePicker.OnChangeLocNameListener onChangeLocNameListener)
   {
      mOnChangeLocNameListener = onChangeLocNameListener;
   }

   @Override
   public void setOnHasFilesChangedListener(IFilePicker.OnHasFilesChangedListener onHasFilesChangedListener)
   {

   }

   @Override
   public void useSourcePrefixForLocName(boolean useSourcePrefixForLocName)
   {

   }

   @Override
   public void setOnGoUpListener(ImplFilePickerBasic.IFilePickerView.OnGoUpListener onGoUpListener)
   {
      throw new NotYetImplementedException();
   }

   @Override
   public void setSelectionStartMode(IFilePicker.SelectionStartMode mode)
   {
      mSelectionStartMode = mode;
   }

   @Override
   public void onViewRemove()
   {
      // no uses at moment
   }

   /**
    * Must be called on the main thread. The returned task completes at once when the current
    * adapter is kept, or after the new adapter's first refresh has called back and the scroll
    * position has been restored; it fails when building the adapter fails.
    */
   private Task<None> setFlattenOutAdapter()
   {
      Task.SettableTask<None> task = Task.SettableTask.create();

      Exec.assertMainThread();
      // The adapter is reused when the settings do not ask for a reload and a FlattenOutAdapter2
      // is installed; instanceof is false for a null adapter, so the first load always builds one.
      if (!mViewTypeRoot.getReloadAdapter() && mViewFlattenOut.getAdapter() instanceof FlattenOutAdapter2)
      {
         // adapter is kept, notify the listeners anyway
         if (mOnChangeIdListener != null)
         {
            // Listeners get the same null id and empty name as after building a new adapter.
            mOnChangeIdListener.onHasChangedId(null, null);
         }
         if (mOnChangeLocNameListener != null)
         {
            mOnChangeLocNameListener.onHasChangedLocName(Optional.none());
         }
         task.set(Result.none());
      }
      else
      {
         // Built on the low-priority executor, the adapter receives the single-thread mExec, the
         // shared selection, both view settings, the view getter, an error handler and the error
         // queue.
         Task<FlattenOutAdapter2> taskSetFlattenOut = Task.create(
                 Exec.inLowPriority(),
                 () -> Result.ok(new FlattenOutAdapter2(mContextProvider,
                                                        mServicePermissions,
                                                        mExec,
                                                        mSelection,
                                                        mViewTypeRoot,
                                                        mViewTypeFiles,
                                                        mViewGetter,
                                                        (adapter, err, src) -> Lang.matchTrace(err, Lang.unmatched(o -> {
                                                           // Errors are matched by kind: interrupts,
                                                           // AuthenticationDenied, AccountExpired,
                                                           // ResourceNotFound and Throttle are dropped
                                                           // silently, while PermissionDenied,
                                                           // ServiceUnavailable and any other error are queued
                                                           // as a dialog through postUnknownError.
                                                           postUnknownError(src, err);
                                                           return Result.none();
                                                        }), Lang.isInterrupt(o -> Result.none()),
                                                                        Lang.is(DSErr.class,
                                                                           DSErr.DSErrType.AuthenticationDenied,
                                                                           err1 -> Result.none()),
                                                                        Lang.is(DSErr.class,
                                                                           DSErr.DSErrType.PermissionDenied,
                                                                           err2 -> {
                                                                              postUnknownError(src, err);
                                                                              return Result.none();
                                                                           }),
                                                                        Lang.is(DSErr.class, DSErr.DSErrType.AccountExpired, err1 -> Result.none()),
                                                                        Lang.is(DSErr.class,
                                                                           DSErr.DSErrType.ResourceNotFound,
                                                                           err1 -> Result.none()),
                                                                        Lang.is(DSErr.DSDownErr.class,
                                                                           DSErr.DSDownErrType.Throttle,
                                                                           err1 -> Result.none()),
                                                                        Lang.is(DSErr.class,
                                                                           DSErr.DSErrType.ServiceUnavailable,
                                                                           err2 -> {
                                                                              postUnknownError(src, err);
                                                                              return Result.none();
                                                                           })),
                                                        mErrorQueue)));

         // The wiring below runs on the main thread because it touches the live list.
         taskSetFlattenOut.whenDone(Exec.inMain(), result -> {
            if (result.isOk())
            {

               // Each file tap goes through doClickFile, which applies mSelectionStartMode.
               result.get().setOnClickedFileListener((view, src, dto) -> doClickFile(src, dto,view));
               // The mode is read here, when the adapter is wired, so it must be set before load;
               // a later switch to LONG_PRESS gets no long-press listener until the adapter is
               // rebuilt.
               if (IFilePicker.SelectionStartMode.LONG_PRESS == mSelectionStartMode)
               {
                  result.get().setOnLongPressFileListener(new FlattenOutAdapter2.OnLongPressFileListener()
                  {
                     @Override
                     public void onLongPressedFile(View view, ISourceManager.ISource src, DTO dto)
                     {
                        doLongPress(src, dto,view);
                     }

                     @Override
                     public void onLongPressReleaseFile(View view, ISourceManager.ISource src, DTO dto)
                     {
                     }
                  });
               }

               // header view
               result.get().setHeaderView(mViewTypeRoot.mHeaderView);
               if (mViewTypeRoot.mLoadingViewsColor != null)
               {
                  result.get().setLoadingViewsColor(mViewTypeRoot.mLoadingViewsColor);
               }

               // Installed before refresh is called; the returned task completes only in the
               // refresh callback, after loadViewLocFlattenOut.
               mViewFlattenOut.setAdapter(result.get());
               result.get().refresh(sig -> {
                  loadViewLocFlattenOut();
                  task.set(Result.none());
               });
               // notify the listeners after the adapter change
               if (mOnChangeIdListener != null)
               {
                  mOnChangeIdListener.onHasChangedId(null, null);
               }
               if (mOnChangeLocNameListener != null)
               {
                  mOnChangeLocNameListener.onHasChangedLocName(Optional.none());
               }

            }
            else
            {

               // A failed build fails the returned task, and load passes that error on in its own
               // task.
               task.set(Result.err(result.getErr()));
            }
            return Result.none();
         }).logErr();
      }
      return task;
   }

   /**
    * Queues two actions: one shows an error dialog naming the source, and one refreshes the
    * adapter behind its own loading indicator key. The dialog's retry button calls doRetry on the
    * queue.
    */
   private void postUnknownError(ISourceManager.ISource src, Err<?> err)
   {
      mErrorQueue.enqueue(() -> {
         Dlg.fixShowError(mContextProvider.getContext(),
                          "Unbekannter Fehler mit folgender Quelle: " + mContextProvider
                                  .getContext()
                                  .getText(src.getResIdName()),
                          err,
                          () -> {
                             mErrorQueue.doRetry();
                          },
                          doNotShowAgain -> {
                          },
                          Optional.some(new DefaultSourceNameProvider()));
      }, () -> {
         mLoadingView.enabledLoadingTimeout(LV_REFRESH_ADAPTER, true, false);
         Task<None> task = refreshAdapter();
         task.whenDone(Exec.inMain(), result -> {
            mLoadingView.disableLoading(LV_REFRESH_ADAPTER);
            return Result.none();
         });
      });
   }

   /**
    * Requires an installed adapter. Resolves after refresh has called back and the scroll position
    * has been restored.
    */
   private Task<None> refreshAdapter()
   {
      Task.SettableTask<None> task = Task.SettableTask.create();
      mViewFlattenOut.getAdapter().refresh(sig -> {
         loadViewLocFlattenOut();
         task.set(Result.none());
      });

      return task;
   }

   /**
    * Does nothing without an adapter. Scans from position 0 for the first DTO whose DTId equals
    * mViewLocFlattenOut and scrolls there; items without a DTO are skipped, and with a null target
    * or no match the list keeps its position. For example, with the target at position 3 of 10
    * items, the loop stops at i = 3 and the list is forced to item 3.
    */
   private void loadViewLocFlattenOut()
   {
      if (mViewFlattenOut.getAdapter() == null)
      {
         return;
      }
      FlattenOutAdapter2 adapter = mViewFlattenOut.getAdapter();
      Integer position = null;
      int count = adapter.getCount();
      if (mViewLocFlattenOut != null)
      {
         for (int i = 0; i < count; i++)
         {
            FlattenOutAdapter2.Item item = adapter.getItem(i);
            DTO dto = item.getDTO();
            if (dto != null)
            {
               // Expects each DTO to carry a DTId, as the optional is read without a check.
               Id id = dto.get(DTId.class).get();
               if (id.equals(mViewLocFlattenOut))
               {
                  position = i;
                  break;
               }
            }
         }
      }

      if (position != null)
      {
         mViewFlattenOut.forceScrollToItemByPosition(position);
      }
   }

   /**
    * Directory entries end in an exception. For files, NONE forwards to the click listener,
    * SINGLE_CLICK goes to doSelect, and LONG_PRESS goes to doSelect while a selection exists and
    * forwards the click otherwise.
    */
   private void doClickFile(ISourceManager.ISource src, DTO dto,View v)
   {
      DTEntryType.EntryType entryType = dto.get(DTEntryType.class).get();
      if (entryType == DTEntryType.EntryType.Directory)
      {
         throw new NotYetImplementedException();
      }
      switch (mSelectionStartMode)
      {
         case NONE:
            if (mOnClickListener != null)
            {
               mOnClickListener.onHasClickedFile(src, dto,v);
            }
            break;
         case SINGLE_CLICK:
            doSelect(dto);
            break;
         case LONG_PRESS:
            // In LONG_PRESS mode the first item is selected by a long press; after that, plain
            // taps add to or change the selection.
            if (!mSelection.isEmpty())
            {
               doSelect(dto);
            }
            else
            {
               if (mOnClickListener != null)
               {
                  mOnClickListener.onHasClickedFile(src, dto,v);
               }
            }
            break;
      }
   }

   /**
    * In a Single-type selection a tap on the selected id deselects it; every other case calls
    * select. For example, with A selected, a tap on A deselects it and a tap on B selects B.
    */
   private void doSelect(DTO dto)
   {
      Id id = dto.get(DTId.class).get();
      if (mSelection.has(id) && mSelection.getSelectionType() == IFileSelection.SelectionType.Single)
      {
         mSelection.deselect(id);
      }
      else
      {
         mSelection.select(id);
      }
   }

   private void doLongPress(ISourceManager.ISource src, DTO dto,View v)
   {
      switch (mSelectionStartMode)
      {
         case LONG_PRESS:
            // A long press starts a selection only when it is empty; once something is selected,
            // long presses do nothing and taps continue through doClickFile.
            if (mSelection.isEmpty())
            {
               doSelect(dto);
            }
            break;
      }
   }

   @Override
   public void destroy()
   {
      // Stops the loader executor shared with the adapter, then destroys the selection passed to
      // the constructor.
      mExec.shutdown();
      mSelection.destroy();
      // Drops the listener registered by setOnViewCreatedListener.
      mViewGetter.clearListener();

      getView().setScrollContainer(false);
   }

   @Override
   public View getView()
   {
      return mViewFlattenOut;
   }

   @Override
   public void notifyDataSetInvalidated()
   {
      // Expects an adapter installed by load.
      mViewFlattenOut.getAdapter().notifyDataSetInvalidated();
   }

   @Override
   public void notifyDataSetChanged()
   {
      mViewFlattenOut.getAdapter().notifyDataSetChanged();
   }

   @Override
   public void setDoubleClickListener(IFilePicker.OnDoubleClickListener listener)
   {
      /// TODO should be implemented for flatten out view
      throw new NotYetImplementedException();
   }

   @Override
   public void setLongPressListener(IFilePicker.OnLongPressListener listener)
   {
      /// TODO should be implemented for flatten out view
      throw new NotYetImplementedException();
   }

   @Override
   public void setFilterMimeType(DTMimeType.MimeType.Filter filter)
   {
      /// TODO should be implemented for flatten out view
      throw new NotYetImplementedException();
   }

   @Override
   public Task<None> goUp()
   {
      // not implement now
      return Task.create(Result.none());
   }

   @Override
   public Optional<Id> getCurrentLocation()
   {
      // not implement now
      return Optional.none();
   }

   @Override
   public MVW_BasicScrollList getScrollListForDnD()
   {
      return mViewFlattenOut;
   }

   void setOnOpenDirectoryListener(OnOpenDirectoryListener l)
   {
      mOnOpenDirectoryListener = l;
   }

   @Override
   public void setOnClickListener(IFilePicker.OnClickListener onClickListener)
   {
      mOnClickListener = onClickListener;
   }

   interface OnOpenDirectoryListener
   {
      void onOpenDirectory(ISourceManager.ISource source, DTO dto,View v);
   }

   /**
    * Of all the view callbacks, only image creation and image reuse reach the given listener.
    */
   void setOnViewCreatedListener(FilePickerSettings.VTR_FlattenOut.OnViewCreatedListener<ImageView> l)
   {
      mViewGetter.registerListener(new IDataSourceViewGetter.OnViewCreatedListener<View, View, View, ImageView, ViewVideo>()
      {
         @Override
         public void onCreatedViewLoadingPage(View view, boolean isOdd)
         {
            /// NOTE: currently not available in file picker fragment
         }

         @Override
         public void onCreatedViewDirectory(View view, int itemNum, DTO dto, boolean isOdd)
         {
            /// NOTE: currently not available in file picker fragment
         }

         @Override
         public void onCreatedViewRegular(View view, int itemNum, DTO dto, boolean isOdd)
         {
            /// NOTE: currently not available in file picker fragment
         }

         @Override
         public void onCreatedViewImage(ImageView view, int itemNum, Optional<DTO> dto, boolean isOdd)
         {
            l.onCreatedViewImage(view, itemNum, dto, isOdd);
         }

         @Override
         public void onCreatedViewVideo(ViewVideo view, int itemNum, DTO dto, boolean isOdd)
         {
            /// NOTE: currently not available in file picker fragment
         }

         @Override
         public void onReusingViewImage(ImageView imageView, int itemNum, Optional<DTO> dto, boolean isOdd)
         {
            l.onReusingViewImage(imageView, itemNum, dto, isOdd);
         }
      });
   }
}
