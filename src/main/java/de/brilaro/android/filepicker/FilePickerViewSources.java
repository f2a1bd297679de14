/*
 * Shows the list of available sources as a file picker view and hands a tapped source, with its
 * root directory id, to a registered listener. The constructor builds the ViewSources widget and
 * wires its click handler. load must run on the main thread: it replaces the adapter with a new
 * SourceAdapter over SourceManager.get() and attaches a selection state handler bound to the
 * shared IFileSelection. onViewRemove and destroy release the adapter and detach that handler. The
 * navigation members return empty results at once.
 */
package de.brilaro.android.filepicker;

import android.support.annotation.Nullable;
import android.view.View;

import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.mvw.model.MVAbsAdapter;
import de.brilaro.android.core.ui.mvw.widgets.MVW_BasicScrollList;
import de.brilaro.android.fileselection.IFileSelection;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.DefaultSourceNameProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.android.views.IBitmapInfoProvider;

import java.util.List;

import std.Destroyable;
import std.None;
import std.Optional;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.Id;

class FilePickerViewSources implements ImplFilePickerBasic.IFilePickerView
{
   private final ContextProvider           mContextProvider;
   private final IFileSelection            mSelection;
   private       ViewSources               mViewSources;
   private       OnOpenSourceListener      mOnOpenSourceListener;
   private MCSHFileSelection          mMCSHFileSelection;
   private IFilePicker.OnChangeIdListener         mOnChangeIdListener;
   private IFilePicker.OnChangeLocNameListener    mOnChangeLocNameListener;

   /**
    * The provider supplies the context here and again on each load for the new SourceAdapter. The
    * selection is shared with every MCSHFileSelection that load creates.
    */
   FilePickerViewSources(ContextProvider constextProvider, FilePickerSettings.ViewTypeRoot viewTypeRoot, IFileSelection selection)
   {
      mViewSources = new ViewSources(constextProvider.getContext(), viewTypeRoot);
      mViewSources.getScrollList().setChildrenClickable(true);
      mContextProvider = constextProvider;
      mSelection = selection;

      // Taps are resolved to a source through the current adapter, so a tap before load or after
      // onViewRemove fails the lookup and ends in the error dialog below.
      mViewSources.getScrollList().getClickedHandler().registerListner((v, pos) -> {

         try
         {
            SourceAdapter adapter = (SourceAdapter) mViewSources.getAdapter();
            ISourceManager.ISource item = adapter.getItem(pos);
            if (mOnOpenSourceListener != null)
            {
               // Without a registered listener a tap does nothing.
               mOnOpenSourceListener.onOpenSource(item, item.getRootDirectory());
            }
         }
         catch (Throwable t)
         {
            // Any failure in the lookup or in the listener is shown in a dialog instead of being
            // propagated out of the click handler.
            Dlg.fixShowError(constextProvider.getContext(),
                             t,
                             Optional.some(new DefaultSourceNameProvider()));
         }

      });


   }

   @Override
   public void onViewRemove()
   {
      //TODO evtl. destroy ?
      if (mViewSources.getAdapter() != null)
      {
         // The unchecked cast expects the SourceAdapter installed by load.
         SourceAdapter sourceAdapter = (SourceAdapter) mViewSources.getAdapter();
         sourceAdapter.destroy();

         // Clearing the adapter makes a later destroy or load skip destroying it a second time.
         mViewSources.setAdapter(null);
      }
      // Only detaches the handler; the field keeps it, so destroy or the next load can still
      // destroy it.
      mViewSources.getScrollList().getModview().removeChildrenStateHandler(mMCSHFileSelection);
   }

   @Override
   public void addBitmapInfoProvider(List<IBitmapInfoProvider> bitmapInfoProviders)
   {

   }

   @Override
   public void setFilterMimeType(DTMimeType.MimeType.Filter filter)
   {
   }

   @Override
   public void destroy()
   {
      // Unlike load, this checks the type before casting, so an adapter that is not Destroyable is
      // left alone.
      if (mViewSources.getAdapter() != null && mViewSources.getAdapter() instanceof Destroyable)
      {
         Destroyable destroyable = (Destroyable) mViewSources.getAdapter();
         destroyable.destroy();
      }
      // Remove, destroy and null in the same order as load; a second destroy call then skips this
      // block.
      if (mMCSHFileSelection != null)
      {
         mViewSources.getScrollList().getModview().removeChildrenStateHandler(mMCSHFileSelection);
         mMCSHFileSelection.destroy();
         mMCSHFileSelection = null;
      }

      // Both the inner scroll list and the outer view stop acting as scroll containers.
      mViewSources.getScrollList().getThis().setScrollContainer(false);
      getView().setScrollContainer(false);
   }

   @Override
   public ViewSources getView()
   {
      return mViewSources;
   }

   @Override
   public void notifyDataSetInvalidated()
   {
      ((MVAbsAdapter) mViewSources.getAdapter()).notifyDataSetInvalidated();
   }

   @Override
   public void notifyDataSetChanged()
   {
      ((MVAbsAdapter) mViewSources.getAdapter()).notifyDataSetChanged();
   }

   @Override
   public void setDoubleClickListener(IFilePicker.OnDoubleClickListener listener)
   {

   }

   @Override
   public void setLongPressListener(IFilePicker.OnLongPressListener listener)
   {

   }

   @Override
   public Task<None> goUp()
   {
      // An already completed task with no value, so callers waiting on goUp continue immediately.
      return Task.create(Result.none());
   }

   @Override
   public Optional<Id> getCurrentLocation()
   {
      // at sources no current location
      return Optional.none();
   }

   @Override
   public MVW_BasicScrollList getScrollListForDnD()
   {
      return mViewSources.getScrollList();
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
      mViewSources.getScrollList().setPaddingLayout(left, top, right, bottom);
   }

   @Override
   public Task<View> load(IFilePicker.LocationSettings locSettings)
   {
      // The adapter and state handler of the live list are replaced here, hence the main thread
      // check.
      Exec.assertMainThread();
      if (mViewSources.getAdapter() != null)
      {
         // The previous adapter is destroyed before a new one is built, so each load starts from a
         // fresh SourceAdapter.
         Destroyable destroyable = (Destroyable) mViewSources.getAdapter();
         destroyable.destroy();
      }

      SourceAdapter sourceAdapter = new SourceAdapter(mContextProvider, SourceManager.get());
      // The old handler leaves the modview before the new one is added, so the modview holds one
      // handler from this view at a time.
      if (mMCSHFileSelection != null)
      {
         mViewSources.getScrollList().getModview().removeChildrenStateHandler(mMCSHFileSelection);
         mMCSHFileSelection.destroy();
         mMCSHFileSelection = null;
      }
      // The new handler is bound to the new adapter and the shared selection and is added before
      // setAdapter.
      mMCSHFileSelection = new MCSHFileSelection(mViewSources.getScrollList().getModview(), sourceAdapter, mSelection);
      mViewSources.getScrollList().getModview().addChildrenStateHandler(mMCSHFileSelection);
      mViewSources.setAdapter(sourceAdapter);

      // Listeners get a null id and empty values, matching getCurrentLocation and getLocation.
      if (mOnChangeIdListener != null)
      {
         mOnChangeIdListener.onHasChangedId(null, Optional.none());
      }
      if (mOnChangeLocNameListener != null)
      {
         mOnChangeLocNameListener.onHasChangedLocName(Optional.none());
      }
      // Completes at once with the view; no background work is involved.
      return Task.create(Result.ok(getView()));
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

   }

   @Override
   public void setSelectionStartMode(IFilePicker.SelectionStartMode selectionStartMode)
   {

   }

   @Override
   public void setOnClickListener(IFilePicker.OnClickListener onClickListener)
   {
   }

   /**
    * One listener is held; a second call replaces the first.
    */
   void setOnOpenSourceListener(OnOpenSourceListener l)
   {
      mOnOpenSourceListener = l;
   }

   /**
    * Receives a tapped source together with the id of its root directory.
    */
   interface OnOpenSourceListener
   {
      void onOpenSource(ISourceManager.ISource source, Id rootId);
   }
}
