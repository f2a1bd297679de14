/*
 * Builds photo books automatically from assistant settings, either as a full project or as a small
 * hidden book that is rendered into a preview bitmap. generatePreview copies the settings, cuts
 * them down to a photo sample and five pages, hands the work to autoGenerateProject, renders the
 * finished book and then removes it from the workspace. autoGenerateProject runs on
 * Globals.UIExecutor. It trims the photos to the page capacity, prepares the design style and its
 * downloads, and creates the book. For a full generation it then builds image previews in
 * parallel, computes wizard items, may ask the user about failed images, and lays out the book.
 * Progress is split into intervals: 0 to 0.7 for generation work before layout, and 0.7 to 1 for
 * layout or preview rendering.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.photodesk.autogenerator;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.cewe.applib.core.Globals;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PPE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews.ImagePreviews;
import de.brilaro.cewe.applib.core.utils.PerfCtr;
import de.brilaro.cewe.book.BookAssistent;
import de.brilaro.cewe.book.CWProjectBook;
import de.brilaro.cewe.book.cluster.model.WizardImageItem;
import de.brilaro.cewe.cart.UtilCheck;
import de.brilaro.cewe.cewefotowelt.ActivityCeweFotowelt;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.modules.CWMWorkspace;
import de.brilaro.cewe.cewefotowelt.service.ServicePrefetchDLC;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.ProjectSpecificsFotowelt;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.render.PPE_CewePhotobook;
import de.brilaro.cewe.cewefotowelt.ui.task.util.UtilPhotobook;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2;
import de.brilaro.cewe.resources.designstyle.V2.util.UtilDownload;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.concurrent.FutureProgressCallback;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.ListenableFutureTask;
import de.brilaro.core.concurrent.ListenableProgressFuture;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.concurrent.ProgressCallable;
import de.brilaro.core.lang.ComposedProgress;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.core.lang.RefBoolean;
import de.brilaro.core.log.Log;
import de.brilaro.projectmanager.meta.DTProjectStatus;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidGraphics;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.LoggerFactory;

import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.concurrent.Task;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * Static entry points only; the preview executor is the one piece of shared state besides the
 * global generator config set in autoGenerateProject.
 */
public class Autogenerator {
   /**
    * Runs the previews. A preview waits for a generation it hands to Globals.UIExecutor (one job at a time), so it
    * must not run there itself.
    */
   private static final de.brilaro.core.concurrent.ListeningExecutorService PREVIEW_EXECUTOR =
         de.brilaro.core.concurrent.MoreExecutors.listeningDecorator(java.util.concurrent.Executors.newSingleThreadExecutor(
               new de.brilaro.core.concurrent.NamedThreadFactory("autogen-preview", Thread.NORM_PRIORITY)));

   public static ListenableProgressFuture<Float, Bitmap> generatePreview(UIController uiController, InfoAssistent infoAssistent, int w, int h) {
      // Works on a copy so that trimming the photo list and page count below leaves the caller's
      // settings untouched.
      InfoAssistent settings = new InfoAssistent(infoAssistent);
      return PREVIEW_EXECUTOR.submit(new ProgressCallable<Float, Bitmap>() {
         @Override
         public Bitmap call() throws Exception {
            // Holds selected photos divided by total pages, never below 1; float division means
            // zero pages gives infinity rather than an exception, and the later min then falls
            // back to the photos-per-page limit.
            float pagesPerImage = Math.max(1f,
                  settings.getSelectedPhotos().size() * 1f / settings.getNumTotalPages());
            // Sample size for a five-page preview; for example 40 photos on 20 pages gives 2, with
            // a limit of 4 per page min(4, 2) = 2, so 2 * 5 + 1 = 11 photos, capped by the 40
            // available.
            int maxPreviewPages = Math.min((int) (Math.min(settings.getMaxPhotosPerPage(), pagesPerImage) * 5f + 1f),
                  settings.getSelectedPhotos().size());
            List<Id> selectedPhotos = new ArrayList<>(maxPreviewPages);
            // Takes the sample from the front of the selection, keeping the user's order.
            for (int i = 0; i < maxPreviewPages; i++) {
               selectedPhotos.add(settings.getSelectedPhotos().get(i));
            }
            settings.setSelectedPhotos(selectedPhotos);
            // Five pages matches the factor 5 used for the sample size above.
            settings.setNumTotalPages(5);

            // An interrupted preview ends with a null bitmap instead of an exception, before any
            // book is created.
            if (Thread.currentThread().isInterrupted()) {
               return null;
            }

            AndroidBitmap bitmap = null;
            CWProjectBook book = null;

            try {
               ListenableFuture<CWProjectBook> future = null;
               // Generation fills the first 70 percent of this preview's progress; rendering fills
               // the rest.
               final ProgressCallback generatorProgress = ComposedProgress.interval(this, 0f, 0.7f);
               try {
                  // Passing false creates a hidden book, skips the parallel preview step and never
                  // shows dialogs, so this call cannot block on user input.
                  future = autoGenerateProject(uiController, settings, false);
                  // Progress can only be forwarded when the returned future is a
                  // ListenableFutureTask; otherwise the bar jumps from 0 to the rendering stage.
                  if (future instanceof ListenableFutureTask) {
                     ((ListenableFutureTask) future).addCallbackProgress(
                           new FutureProgressCallback<Float, CWProjectBook>() {
                              @Override
                              public void onProgressUpdate(Float progress) {
                                 generatorProgress.notifyProgress(progress);
                              }

                              @Override
                              public void onFailure(Throwable throwable) {

                              }

                              @Override
                              public void onSuccess(CWProjectBook data) {

                              }
                           });
                  }
                  // Blocks this preview thread until generation finishes; null means generation
                  // aborted, for example because no photos were left.
                  book = future.get();
                  if (book == null) {
                     return null;
                  }
               } catch (Throwable e) {
                  // On any failure, including interruption while waiting, the book is removed once
                  // generation settles, because the future may still be running and only then can
                  // hand over its book.
                  if (future != null) {
                     future.addCallback(new PostFutureCallback<CWProjectBook>() {
                        @Override
                        protected void onCompleted(CWProjectBook book) {
                           super.onCompleted(book);
                           uiController.getCEWE().getModule(CWMWorkspace.class).getWorkspace()
                                 .remove(book.getId());
                        }

                        @Override
                        protected void onCancelled(CWProjectBook book) {
                           super.onCancelled(book);
                           if (book != null) {
                              uiController.getCEWE().getModule(CWMWorkspace.class).getWorkspace()
                                    .remove(book.getId());
                           }
                        }
                     });

                     // Cancels with interruption, which the generator checks between its steps.
                     future.cancel(true);
                  }
                  throw e;
               }

               Log.d(Autogenerator.class, "Rendering preview");
               try {
                  // Builds the product preview engine for the generated book; the cast requires
                  // the photobook engine type.
                  PPE_Cewe ppe = (PPE_CewePhotobook) new ProjectSpecificsFotowelt().createProductPreviewEngine(
                        uiController, null, book);
                  // The bitmap has the requested size, and render gets the same size.
                  bitmap = AndroidBitmap.create(w, h);
                  ppe.render(AndroidGraphics.getInstance().createCanvas(bitmap), w, h,
                        ComposedProgress.interval(this, 0.7f, 1f));
               } finally {
                  // The preview book is only a temporary input for rendering, so it leaves the
                  // workspace whether rendering succeeds or fails.
                  uiController.getCEWE().getModule(CWMWorkspace.class).getWorkspace()
                        .remove(book.getId());
               }

            } catch (Throwable t) {
               throw t;
            }
            // An interruption during rendering discards the finished bitmap.
            if (Thread.currentThread().isInterrupted()) {
               return null;
            }
            notifyProgress(1f);
            // Unwraps to the Android bitmap the caller receives.
            return bitmap != null ? bitmap.unwrap() : null;
         }
      });

   }

   /**
    * Shortcut for a full, visible generation.
    */
   public static ListenableProgressFuture<Float, CWProjectBook> autoGenerateProject(UIController uiController,
         InfoAssistent infoAssistent) throws EntityNotFoundException {
      return autoGenerateProject(uiController, infoAssistent, true);
   }

   /**
    * Runs the whole generation as one task on Globals.UIExecutor. The settings object is used
    * directly, not copied, so the photo list it returns is the one trimmed below. Returns null
    * when the user aborts or no photos remain, and rethrows any failure after removing the partly
    * built book.
    */
   public static ListenableProgressFuture<Float, CWProjectBook> autoGenerateProject(UIController uiController,
         InfoAssistent infoAssistent, boolean fullGeneration) throws EntityNotFoundException {

      int numTotalPages = infoAssistent.getNumTotalPages();
      // Reads the same total page count as numTotalPages; it is passed on as the single-page
      // count.
      int numSinglePages = infoAssistent.getNumTotalPages();

      final InfoAssistent settings = infoAssistent;

      List<Id> selectedPhotos = infoAssistent.getSelectedPhotos();
      // The config is set through a static setter before the task is submitted, so it is shared by
      // every generation that runs afterwards; face detection is turned off.
      BookAssistent.AutoGeneratorConfig config = new BookAssistent.AutoGeneratorConfig();
      config.bUseFaceDetection = false;
      BookAssistent.setAutoGeneratorConfig(config);

      Log.d(Autogenerator.class,
            "Generating book: " + selectedPhotos.size() + "/" + infoAssistent.getNumTotalPages() + " <" + infoAssistent
                  .getMaxPhotosPerPage());
      final int pageClaim = numTotalPages;
      final List<Id> photos = selectedPhotos;
      return Globals.UIExecutor.submit(new ProgressCallable<Float, CWProjectBook>() {
         @Override
         public CWProjectBook call() throws Exception {
            CWProjectBook book = null;

            try {
               // Capacity is photos per page times pages; for example 4 per page on 5 pages gives
               // 20, so with 26 photos the last 6 are removed from the end of the list.
               int approxMaxItems = settings.getMaxPhotosPerPage() * pageClaim;
               while (photos.size() > approxMaxItems) {
                  photos.remove(photos.size() - 1);
               }

               DLCManager dlcManager = uiController.getCEWE().getModule(CWMResources.class).getFactory()
                     .getDlcManager();
               // The design style is used both for downloading dependencies and for building
               // wizard items and layout.
               DesignStyleV2 designStyle = dlcManager.getDesignStyle(settings.getStyle());

               // Missing style previews are only logged; generation goes on without them.
               try {
                  dlcManager.ensureDesignStylePreviews(settings.getStyle());
               } catch (DLCManager.DLCManagerException e) {
                  LoggerFactory.getLogger(ServicePrefetchDLC.class).error("Could not ensure previews", e);
               }

               // Dependency failures are reported through ErrorCallback and do not stop
               // generation.
               UtilDownload.downloadStyleDependencies(dlcManager, designStyle, 4,
                     new ErrorCallback(uiController.getContext()));

               int numCheckThreads = UtilCheck.NUM_CHECK_THREADS;

               // Filled and read by both getWizardItems and autoGenerateProduct, so the same map
               // instance must reach both calls.
               TreeMap<String, BookAssistent.PhotoEntry> photoEntries = new TreeMap<>();

               try {
                  CWWorkspace workspace = uiController.getCEWE().getModule(CWMWorkspace.class)
                        .getWorkspace();
                  // A full generation creates a normal project and a preview creates a hidden one;
                  // get blocks until the workspace has created it.
                  book = workspace
                        .create(CWProjectBook.class, settings.getTitle(), fullGeneration ? DTProjectStatus.ProjectStatus.Normal : DTProjectStatus.ProjectStatus.Hidden)
                        .get();
                  UtilPhotobook.testDesignStyle(uiController, book);

                  // Interruption is checked between steps and turned into InterruptedException so
                  // the catch below removes the book.
                  if (Thread.currentThread().isInterrupted()) {
                     throw new InterruptedException();
                  }
                  // create previews first:
                  ExecutorService threadpool = null;
                  final AtomicBoolean cancelled = new AtomicBoolean(false);

                  // With full generation, image previews take 0 to 0.7, which makes the wizard
                  // item interval run from 0.7 to 0.7; without it, wizard items span 0 to 0.7.
                  float previewProgOffset = 0;
                  if (fullGeneration) {
                     final ProgressCallback previewProgCallback = ComposedProgress.interval(this, 0f, 0.7f);
                     previewProgOffset = 0.7f;
                     // One fixed pool per generation, sized by the check thread count, with
                     // threads grouped under the main thread's group.
                     threadpool = Executors.newFixedThreadPool(numCheckThreads, new ThreadFactory() {
                        ThreadGroup group = new ThreadGroup(Looper.getMainLooper().getThread().getThreadGroup(),
                              "autogen");

                        @Override
                        public Thread newThread(Runnable r) {
                           return new Thread(group, r, "book-autogenerator");
                        }
                     });
                     final Executor executor = Exec.from(threadpool);
                     final ImagePreviews imagePreviews = ImagePreviews
                           .create(book.getData(), Path.create("previews"));
                     // Captured so worker threads can see whether the generating thread was
                     // interrupted, since their own interrupt flag says nothing about it.
                     final Thread upnow = Thread.currentThread();
                     final CWProjectBook previewBook = book;
                     ArrayList<Task> waitForAll = new ArrayList<>(128);

                     {
                        final AtomicInteger progCounter = new AtomicInteger(0);
                        // Rounds the block size up so each thread gets roughly one block, capped
                        // at 50; for example 100 photos on 4 threads gives (100 + 3) / 4 = 25 per
                        // block, while 1000 photos give 250 and are capped at 50, making 20
                        // blocks. With no photos the size is 0 and the loop does not run.
                        final int prevblocksize = Math
                              .min(50, (photos.size() + (numCheckThreads - 1)) / numCheckThreads);
                        for (int i = 0; i < photos.size(); i += prevblocksize) {
                           final int startIdx = i;
                           final int endIdx = Math.min(i + prevblocksize, photos.size());

                           waitForAll.add(Task.create(executor, () -> {
                              // Each block writes its previews inside one data source transaction.
                              imagePreviews.getPreviewSource().execute(DataSource.IsolationLevel.Default,
                                    (DataSourceTransaction dataSourceTransaction) -> {

                                       for (int idx = startIdx; idx < endIdx; idx++) {
                                          // Checked before every photo, so a cancelled generation
                                          // stops each block after at most one more preview.
                                          if (upnow.isInterrupted() || cancelled.get()) {
                                             // if we are cancelled we can simply return
                                             return std.Result.none();
                                          }
                                          imagePreviews
                                                .addOrUpdatePreviewOf(dataSourceTransaction, previewBook.getDSPool(),
                                                      photos.get(idx));
                                          // Serialises progress reports from the pool threads;
                                          // each photo adds 1 / photos.size(), reaching 1 after
                                          // the last one.
                                          synchronized (progCounter) {
                                             previewProgCallback
                                                   .notifyProgress(progCounter.incrementAndGet() * 1f / photos
                                                         .size());
                                          }
                                       }

                                       return std.Result.none();
                                    });
                              return std.Result.none();
                           }));
                        }
                     }
                     // maybe nothing to do...
                     waitForAll.add(Task.create(std.Result.none()));
                     try {
                        // Waits for every block; an interrupted wait comes back as an error result
                        // and is turned into InterruptedException here.
                        std.Result taskListResult = Task
                              .withAll(Exec.inBackground(), input -> std.Result.none(),
                                    waitForAll.toArray(new Task[waitForAll.size()])).await();
                        if (taskListResult.hasErr() && ((AsyncErr) taskListResult.getErr()).getType() == AsyncErr.AsyncErrType.Interrupted) {
                           throw new InterruptedException();
                        }
                     } catch (Throwable t) {
                        // On failure the flag stops running blocks at their next photo, the tasks
                        // are interrupted, and the pool stops taking new work before the error is
                        // rethrown.
                        cancelled.set(true);
                        //cancel all
                        for (Task task : waitForAll) {
                           task.interrupt();
                        }
                        threadpool.shutdown();
                        throw t;
                     }
                  }

                  // Shuts the pool down after a successful wait so its threads can end; it does
                  // not wait for them.
                  if (threadpool != null) {
                     threadpool.shutdown();
                  }

                  if (Thread.currentThread().isInterrupted()) {
                     throw new InterruptedException();
                  }

                  Log.d(Autogenerator.class, "Generating wizard items");
                  final ProgressCallback wizardItemsProg = ComposedProgress.interval(this, previewProgOffset, 0.7f);

                  wizardItemsProg.notifyProgress(0f);
                  List<WizardImageItem> items = null;
                  long t0 = PerfCtr.startMeasure();
                  try {
                     // Turns the photos into wizard items and fills photoEntries; the time spent
                     // is recorded under pc_items even when this throws.
                     items = book.getWizardItems(settings.getIdArticle(), settings.getTitle(), numSinglePages,
                           designStyle, uiController.getGlobalVFSPool(), photos, pageClaim, settings.getMaxPhotosPerPage(),
                           wizardItemsProg, photoEntries);
                  } finally {
                     PerfCtr.stopMeasure("pc_items", t0);
                  }

                  if (Thread.currentThread().isInterrupted()) {
                     throw new InterruptedException();
                  }

                  // Counts selected photos that produced no wizard item.
                  int missing = settings.getSelectedPhotos().size() - items.size();
                  if (fullGeneration && missing > 0) { // nur beim echten generieren, nicht bei der preview
                     Log.d(Autogenerator.class, "User choice for " + missing + " missing items");
                     // The generating thread holds the lock from before posting the dialog until
                     // wait releases it, so a button handler cannot set and notify before the wait
                     // begins and the answer cannot be lost.
                     final RefBoolean userChoice = new RefBoolean(false);
                     synchronized (userChoice) {
                        // The dialog is built and shown on the UI side while this thread blocks.
                        uiController.post(() -> {
                           final String msg = String.format(
                                 ((ActivityCeweFotowelt) uiController.getContext()).getString(R.string.book_x_images_failed),
                                 missing);
                           Dlg.buildMessage(uiController.getContext()).setMessage(TextRes.from(msg))
                                 .addButtonOk((Dialog dialog) -> {
                                    synchronized (userChoice) {
                                       userChoice.set(true);
                                       userChoice.notify();
                                       dialog.dismiss();
                                    }
                                 }).addButtonCancel((Dialog dialog) -> {
                              synchronized (userChoice) {
                                 userChoice.set(false);
                                 userChoice.notify();
                                 dialog.dismiss();
                              }
                           }).setCancelable(false).create().show();
                        });
                        userChoice.wait();
                     }
                     // Cancel ends generation with a null result.
                     if (!userChoice.get()) {
                        Log.d(Autogenerator.class, "Aborting due to user choice");
                        return null;
                     }
                  }
                  if (Thread.currentThread().isInterrupted()) {
                     throw new InterruptedException();
                  }

                  // With no photos left, only a full generation tells the user; a preview just
                  // gets null and returns no bitmap.
                  if (photos.size() < 1) {
                     if (fullGeneration) {
                        main.run(() -> Dlg.buildMessage(uiController.getContext())
                              .setMessage(R.string.check_empty_project)
                              .create().show());
                     }
                     return null;
                  }

                  Log.d(Autogenerator.class, "Layouting book");
                  // Layout takes the last 30 percent of progress.
                  final ProgressCallback lProg = ComposedProgress.interval(this, 0.7f, 1f);

                  // Lays out the pages from the wizard items and photo entries built above, using
                  // the same page claim and per-page limit as the trimming step.
                  book.autoGenerateProduct(
                        settings.getMetaGroup(),
                        settings.getIdArticle(),
                        settings.getTitle(),
                        settings.getName(), numSinglePages, designStyle, photos, pageClaim,
                        settings.getMaxPhotosPerPage(), lProg, items, photoEntries);

                  if (Thread.currentThread().isInterrupted()) {
                     throw new InterruptedException();
                  }
                  Log.d(Autogenerator.class, "Generated book");

                  return book;

               } catch (Throwable t) {
                  // Any failure or interruption removes the partly built book from the workspace,
                  // sets the interrupt flag again and rethrows, so the caller's future fails.
                  String e = t.toString();
                  Log.e(Autogenerator.class, "Caught " + e);
                  if (book != null) {
                     CWProjectBook categoryProject = book;
                     uiController.getCEWE().getModule(CWMWorkspace.class).getWorkspace()
                           .remove(categoryProject.getId());
                  }
                  Thread.currentThread().interrupt();
                  t.printStackTrace();
                  throw t;
               }

            } catch (Throwable t) {
               throw t;
            }
         }
      });
   }


   /**
    * Reports download failures to the user only when a 404 appears in a message somewhere along
    * the cause chain; other failures stay silent.
    */
   public static class ErrorCallback implements UtilDownload.ErrorCallback {
      Context context;

      public ErrorCallback(Context context) {
         this.context = context;
      }

      @Override
      public void onError(String dependency, String imagePath, Throwable t) {
         Throwable ot = null;
         // Walks the cause chain and stops at its end, or when a throwable returns itself as its
         // cause, which would otherwise loop forever.
         while (t != null && t != ot) {
            if (t.getMessage() != null && t.getMessage().contains("404")) {
               // The dialog is posted to the main looper because UI work must run on the main
               // thread; only the first 404 found shows a message.
               Handler handler = new Handler(Looper.getMainLooper());
               handler.post(() -> Dlg.showMessage(context, String.format("Missing %s %s", dependency, imagePath)));
               return;
            }

            ot = t;
            t = t.getCause();
         }

      }
   }

}
