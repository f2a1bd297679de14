/*
 * Holds one open project of a workspace: its in-memory model of the generic Type, the underlying
 * Project with its DataSourcePool, and the save processors that Project.run executes. Setup is
 * ordered: onPreCreate sets the parent workspace, a fresh history and the model version from the
 * highest migration version, then onCreate binds the project and pool and can parse the model
 * through parseModel, and onPostCreate is a hook for subclasses. save compares the hash of a
 * Hashable model with the hash stored after the last load or save, so unchanged User and Auto
 * saves are skipped, while Crash and Maintenance saves always run and reset that hash. Helpers
 * write and read PNG and JPEG images under two folders of the data source, and copy referenced
 * blobs into a new pool. After destroy, every method that calls checkState throws.
 */
package de.brilaro.cewe.project;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.bitmap.BitmapLookAndFeel;
import com.brilaro.wdg.bitmap.BitmapLookAndFeelFactory;
import com.brilaro.wdg.bitmap.StandardBitmapLoader;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.cewe.cart.XTCIConverter;
import de.brilaro.cewe.cart.XTCIPostprocessor;
import de.brilaro.cewe.cart.XTCIProducer;
import de.brilaro.cewe.ppm.migration.common.Migrate_ChangeQRCodeDirectoryToRAW;
import de.brilaro.cewe.ppm.migration.common.Migrate_ConvertKeyValueToAutoProperties;
import de.brilaro.cewe.ppm.migration.common.Migrate_FlagsAndStatesToMarkers;
import de.brilaro.cewe.ppm.migration.common.Migrate_RemoveInvalidHtml;
import de.brilaro.cewe.ppm.migration.common.Migrate_RemoveLonelyEntangledAreasDrawing;
import de.brilaro.cewe.ppm.migration.common.Migrate_RewriteUrisInVideoProperties;
import de.brilaro.cewe.ppm.migration.common.Migrate_RewriteVirtualFileSystemToDataSource;
import de.brilaro.cewe.ppm.migration.common.Migrate_SpenToImage;
import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.core.concurrent.CollectorCallback;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.lang.Destroyable;
import de.brilaro.core.lang.Hashable;
import de.brilaro.core.lang.Objects;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.history.History;
import de.brilaro.history.HistoryDescriptor;
import de.brilaro.history.HistoryException;
import de.brilaro.projectmanager.Migration;
import de.brilaro.projectmanager.Project;
import de.brilaro.projectmanager.ProjectProcessor;
import de.brilaro.projectmanager.Scrapers;
import de.brilaro.projectmanager.meta.DTProjectStatus;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLMarshaller;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

import std.Function;
import std.None;
import std.Optional;
import std.Panic;
import std.Result;
import std.concurrent.Progress;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLocalFile;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * Type is the model class; subclasses supply parsing, writing, migrations, checks and XTCI
 * factories, while this base keeps the lifecycle and save bookkeeping.
 */
public abstract class CWProject<Type> implements Destroyable {

   /**
    * Custom action which is executed within the save transaction of the project
    */
   public interface AdditionalSafeAction<T> {
      /**
       * Runs in the same transaction as the save, before the last-modified stamp and the model are
       * written; an error result ends the save before either of them is written.
       */
      Result<T, DSErr> apply(DataSourceTransaction transaction);
   }

   /**
    * Replaces template variables by a custom logic
    */
   public interface TemplateWorker<Type extends ProjectDocument> {

      /**
       * Get a value to replace with the given key
       */
      String getValue(CWProject<Type> project, String key);

      /**
       * Clear the linked image
       */
      boolean clearImage(CWProject<Type> project, AreaImage image);
   }

   /**
    * User and Auto skip the write when the model hash is unchanged; Crash and Maintenance always
    * write, and only Maintenance passes false as the second argument of Project.run.
    */
   public enum SafeKind {
      User, Auto, Crash, Maintenance
   }

   /**
    * Folder names for getExtraImage and getPreviewImage; for example, getExtraImage("a.png")
    * builds a path with the segments images and a.png.
    */
   public static String EXTRA_IMAGE_FOLDER_ID = "images";
   public static String EXTRA_PREVIEW_FOLDER_ID = "preview";
   public static String EXTRA_IMAGE_TEASER_ID = "teaser";
   private String mId;
   private CWWorkspace mParent;
   private Project mProject;
   private DataSourcePool mPool;
   /**
    * Null before onCreate, then none or the parsed model; setModel always replaces it with some.
    */
   private Optional<Type> mModel;
   /**
    * Baseline for needsSave: set in onCreate only for a Hashable model, refreshed after User and
    * Auto saves, and reset after Crash and Maintenance saves.
    */
   private String mLastPersistedHash;
   private boolean mDestroyed;
   private IRestoreFromHistoryListener mRestoreFromHistoryListener;
   private History mHistory;
   /**
    * Highest version among getMigrations(), computed once in onPreCreate.
    */
   private long mModelVersion;

   /**
    * Must run before onCreate and before any save, because save reads the device id from mParent.
    * getMigrations runs here, so a subclass's getProjectMigrations is called during setup;
    * versions 5 and 9 would give mModelVersion 9, and an empty list leaves 0.
    */
   protected final void onPreCreate(final CWWorkspace parent) {
      checkState();
      mParent = parent;
      long modelVersion = 0;
      List<Migration> migrations = getMigrations();
      for (Migration m : migrations) {
         if (m.getVersion() > modelVersion) {
            modelVersion = m.getVersion();
         }
      }
      // Each project starts with a new in-memory history, which restoreFromHistory reads versions
      // from.
      mHistory = new MemHistory(32, new MemHistory.CopyConstructorHistorySerializer());
      mModelVersion = modelVersion;
   }

   /**
    * With loadModel, the model is parsed inside Project.run through CWPPLoader, and the result
    * passes through assertOk instead of being returned. The hash taken afterwards makes an
    * immediate User or Auto save a no-op.
    */
   protected final void onCreate(Project project, DataSourcePool pool, boolean loadModel) {
      checkState();
      mId = project.getId();
      mPool = pool;
      mProject = project;
      if (loadModel) {
         Result<Optional<Type>, DSErr> result = project.run(new CWPPLoader());
         Optional<Type> model = result.assertOk().get();
         mModel = model;
         if (model.isPresent() && (model.get() instanceof Hashable)) {
            mLastPersistedHash = Objects.getHash((Hashable) model.get());
         }
      } else {
         mModel = Optional.none();
      }
   }

   public final History getHistoryProvider(CWProject<?> p) {
      return mHistory;
   }

   /**
    * Replaces the model with the version read for the descriptor, using an unchecked cast to Type,
    * then notifies the listener if one is set. A HistoryException is logged and gives false, with
    * the model left as it was. mLastPersistedHash is not touched, so the next User save compares
    * the restored model with the last saved one.
    */
   public boolean restoreFromHistory(HistoryDescriptor descriptor) {
      checkState();
      try {
         setModel((Type) mHistory.readVersion(descriptor));
         if (mRestoreFromHistoryListener != null) {
            mRestoreFromHistoryListener.onRestoreFromHistory();
         }
         return true;
      } catch (HistoryException e) {
         LoggerFactory.getLogger(getClass()).warn("failed to read history version " + descriptor + ": ", e);
      }
      return false;
   }

   public final String getId() {
      return mId;
   }

   public void setRestoreFromHistoryListener(IRestoreFromHistoryListener restoreFromHistoryListener) {
      mRestoreFromHistoryListener = restoreFromHistoryListener;
   }

   /**
    * The highest version of all known migrations
    */
   public final long getModelVersion() {
      return mModelVersion;
   }

   /**
    * The current model, which is the most accurate in memory representation
    */
   public final Optional<Type> getModel() {
      return mModel;
   }

   /**
    * Leaves mLastPersistedHash untouched, so the next User or Auto save writes whenever the new
    * model's hash differs from the stored one.
    */
   public final void setModel(Type model) {
      mModel = Optional.some(model);
   }

   /**
    * see {@link de.brilaro.projectmanager.Project#getData()}.
    */
   public final DataSource getData() {
      // Delegates to the bound Project, so it needs onCreate to have run first; getTmp works the
      // same way.
      return mProject.getData();
   }

   /**
    * see {@link de.brilaro.projectmanager.Project#getTmp()}.
    */
   public final DataSource getTmp() {
      return mProject.getTmp();
   }

   /**
    * Implementations must transfer or stream the model to the persistence layer.
    */
   protected abstract Result<None, DSErr> saveModel(Optional<Type> model, DataSourceTransaction transaction);

   /**
    * Saves the model as XML document at the given path.
    */
   protected Result<None, DSErr> saveXMLModel(Optional<Type> model, DataSourceTransaction transaction, String name) {
      checkState();
      if (!model.isPresent()) {
         throw new Panic("fix me");
      }
      // Marshals the model under a root element named document and streams the transformed XML
      // into the named file in the transaction; any marshalling error is rethrown inside the
      // writer as an IOException.
      return DS.write(transaction, Path.create(name), os -> {
         try {
            XMLMarshaller marshaller = new XMLMarshaller();
            Document doc = XMLHelper.createDocument("document");
            marshaller.marshal(doc.getDocumentElement(), model.get());
            XMLHelper.transform(doc, os);
            return Result.none();
         } catch (Exception e) {
            throw new IOException(e);
         }
      });
   }

   protected abstract Optional<Type> parseModel(DataSourceTransaction transaction);

   /**
    * Encodes the bitmap as PNG at quality 100 into images/name within the caller's transaction; on
    * success the encoder's result is replaced by that path.
    */
   public final Result<Path, DSErr> saveExtraImage(DataSourceTransaction trans, IBitmap image, String name) {
      Path path = getExtraImage(name);

      return DS.write(trans, path, os -> {
         return Result.ok(UtilBitmap.encodeBitmap(image, os, IGraphics.IImageFormat.PNG, 100));
      }).ifOk(f -> Result.ok(path));
   }

   /**
    * Same as saveExtraImage, but writes JPEG at quality 85 under the preview folder.
    */
   public final Result<Path, DSErr> savePreviewImage(DataSourceTransaction trans, IBitmap image, String name) {
      Path path = getPreviewImage(name);

      return DS.write(trans, path, os -> {
         return Result.ok(UtilBitmap.encodeBitmap(image, os, IGraphics.IImageFormat.JPEG, 85));
      }).ifOk(f -> Result.ok(path));
   }


   public final Result<IBitmap, DecErr> loadExtraImage(String name) {
      return loadDataBitmap(getExtraImage(name));
   }

   public final Result<IBitmap, DecErr> loadPreviewImage(String name) {
      return loadDataBitmap(getPreviewImage(name));
   }

   /**
    * Turns the path into an Id of the data source, then decodes it through the project's pool with
    * BitmapLookAndFeelFactory.rotate on the Skia graphics and no cache. When no bitmap comes back,
    * the first decoder error is returned.
    */
   private Result<IBitmap, DecErr> loadDataBitmap(Path path) {
      Id id = path.toId(getData().getId());
      DataSourcePool pool = getDSPool();
      BitmapLookAndFeel.AdvancedBitmapResult result =
            BitmapLookAndFeelFactory.rotate(SkiaGraphics.getInstance()).execute(pool, id, StandardBitmapLoader.NO_CACHE);
      if (result.getBitmap().isPresent()) {
         return Result.ok(result.getBitmap().get());
      } else {
         return Result.err(result.getDecoderError().get(0));
      }
   }

   public final Path getExtraImage(String name) {
      return Path.create(EXTRA_IMAGE_FOLDER_ID, name);
   }

   public final Path getPreviewImage(String name) {
      return Path.create(EXTRA_PREVIEW_FOLDER_ID, name);
   }

   /**
    * Needs onPreCreate for the device id. For example, if the current hash equals the one stored
    * after loading, a User save returns Result.none() without calling Project.run; otherwise the
    * processor runs and the hash is re-read from the current model.
    */
   public final Result<None, DSErr> save(SafeKind kind, AdditionalSafeAction<None> additionalAction) {
      checkState();
      Result<None, DSErr> result = null;
      switch (kind) {
         case User:
            if (!needsSave(mLastPersistedHash)) {
               result = Result.none();
            } else {
               result = mProject.run(new CWPPSaveNormal(additionalAction, mParent.getDeviceId()), true);
               mLastPersistedHash = getCurrentHash();
            }
            break;
         case Auto:
            if (!needsSave(mLastPersistedHash)) {
               result = Result.none();
            } else {
               result = mProject.run(new CWPPSaveAuto(additionalAction, mParent.getDeviceId()), true);
               mLastPersistedHash = getCurrentHash();
            }
            break;
         case Crash:
            result = mProject.run(new CWPPSaveCrash(additionalAction, mParent.getDeviceId()), true);

            /**
             * Reset hash to ensure the next save is going to persist the data.
             */
            mLastPersistedHash = "";
            break;
         case Maintenance:
            result = mProject.run(new CWPPSaveMaintenance(additionalAction, mParent.getDeviceId()), false);
            // As with Crash, the hash is reset so that the next User or Auto save writes.
            mLastPersistedHash = "";
            break;
         default:
            throw new Panic();
      }
      return result;
   }

   /**
    * The save processor subclasses add no behaviour; save picks one per SafeKind, so the chosen
    * class is all that separates them.
    */
   private final class CWPPSaveInit extends CWPPAbsSafe {

      public CWPPSaveInit(AdditionalSafeAction<None> additionalAction, String deviceId) {
         super(additionalAction, deviceId);
      }

      public CWPPSaveInit() {
         super();
      }
   }

   private final class CWPPSaveNormal extends CWPPAbsSafe {

      public CWPPSaveNormal(AdditionalSafeAction<None> additionalAction, String deviceId) {
         super(additionalAction, deviceId);
      }

      public CWPPSaveNormal() {
         super();
      }
   }

   private final class CWPPSaveMaintenance extends CWPPAbsSafe {
      public CWPPSaveMaintenance(AdditionalSafeAction<None> additionalAction, String deviceId) {
         super(additionalAction, deviceId);
      }

      public CWPPSaveMaintenance() {
         super();
      }
   }

   private final class CWPPSaveAuto extends CWPPAbsSafe {
      public CWPPSaveAuto(AdditionalSafeAction<None> additionalAction, String deviceId) {
         super(additionalAction, deviceId);
      }

      public CWPPSaveAuto() {
         super();
      }
   }

   private final class CWPPSaveCrash extends CWPPAbsSafe {
      public CWPPSaveCrash(AdditionalSafeAction<None> additionalAction, String deviceId) {
         super(additionalAction, deviceId);
      }

      public CWPPSaveCrash() {
         super();
      }
   }

   private final class CWPPUpdateStatus extends CWPPAbsSafe {
      public CWPPUpdateStatus(AdditionalSafeAction<None> additionalAction, String deviceId) {
         super(additionalAction, deviceId);
      }
   }

   /**
    * Work that Project.run performs in one transaction: the optional extra action, then the
    * last-modified time, then the subclass's saveModel of the current model. The no-argument
    * constructor leaves both the extra action and the device id null.
    */
   private abstract class CWPPAbsSafe implements ProjectProcessor<None> {

      private final ProjectProcessor<None> mExtraSaveActions;
      private final String mDeviceId;


      public CWPPAbsSafe(final AdditionalSafeAction<None> additionalAction, String deviceId) {
         if (additionalAction != null) {
            // Wraps the extra action as a ProjectProcessor so it can be applied to the transaction
            // and can add its own entry to describe.
            mExtraSaveActions = new ProjectProcessor<None>() {
               @Override
               public Result<None, DSErr> apply(DataSourceTransaction trans) {
                  return additionalAction.apply(trans);
               }

               @Override
               public JSONObject describe() {
                  JSONObject desc = new JSONObject();
                  desc.put("type", CWPPAbsSafe.this.mExtraSaveActions.getClass().getName());
                  return desc;
               }
            };

         } else {
            mExtraSaveActions = null;
         }
         mDeviceId = deviceId;
      }

      public CWPPAbsSafe() {
         this(null, null);
      }


      @Override
      public Result<None, DSErr> apply(DataSourceTransaction trans) {
         // An error from the extra action returns before the timestamp is written, so neither the
         // timestamp nor the model is stored by this processor.
         if (mExtraSaveActions != null) {
            Result<None, DSErr> f = mExtraSaveActions.apply(trans);
            if (f.hasErr()) {
               return f;
            }
         }

         // saveModel runs only if writing the timestamp succeeded, and it reads getModel() when
         // apply runs, not when the processor was built.
         return Scrapers.writeProjectLastMod(trans, System.currentTimeMillis()).ifOk(r -> saveModel(getModel(), trans));
      }

      @Override
      public JSONObject describe() {
         // The desc key is added only when there is an extra action; deviceId is passed even when
         // it is null.
         JSONObject desc = new JSONObject();

         if (mExtraSaveActions != null) {
            desc.put("desc", mExtraSaveActions.describe());
         }
         desc.put("deviceId", mDeviceId);

         return desc;
      }
   }

   /**
    * Lets parseModel run inside a Project.run transaction; it never produces an error itself, so
    * an absent model comes back as ok with none.
    */
   private final class CWPPLoader implements ProjectProcessor<Optional<Type>> {
      @Override
      public JSONObject describe() {
         return new JSONObject();
      }

      @Override
      public Result<Optional<Type>, DSErr> apply(DataSourceTransaction t) {
         return Result.ok(parseModel(t));
      }
   }

   /**
    * Null for an absent model or one that is not Hashable.
    */
   private String getCurrentHash() {
      return (mModel.isPresent() && (mModel.get() instanceof Hashable)) ? Objects.getHash((Hashable) mModel.get())
            : null;
   }

   /**
    * A null current hash cannot be compared, so User and Auto saves always write non-Hashable
    * models; only an equal non-null hash skips. With h1 stored, a current h1 gives false and a
    * current h2 gives true.
    */
   private boolean needsSave(String lastPersistedHash) {
      String hash = getCurrentHash();
      if (hash != null) {
         if (hash.equals(lastPersistedHash)) {
            LoggerFactory.getLogger(getClass()).info("ignored AutoSave request - model is unchanged");
            return false;
         }
      }

      return true;
   }

   /**
    * Reads the name in its own Best-isolation transaction on the data source; a failure is logged
    * and gives an empty string instead of an error.
    */
   public String getDisplayName() {
      Result<String, DSErr> result = getData().execute(DataSource.IsolationLevel.Best, trans -> {
         return Scrapers.readProjectName(trans);
      });
      if (result.isOk()) {
         return result.get();
      } else {
         LoggerFactory.getLogger(getClass())
               .warn("failed to read project name: ", result.getErr().asException());
         return "";
      }
   }

   public final Result<None, DSErr> save(SafeKind dirtyCheck) {
      return save(dirtyCheck, null);
   }

   /**
    * Runs the blocking save on the workspace's async executor, so the model saved is the one
    * current when the task runs.
    */
   public final Task<None> asyncSave(final SafeKind saveKind) {
      return Task.create(getProjects().getAsyncExecutor(), () -> save(saveKind));
   }

   public final Task<None> asyncSave(final SafeKind saveKind, final AdditionalSafeAction<None> additionalAction) {
      return Task.create(getProjects().getAsyncExecutor(), () -> save(saveKind, additionalAction));
   }

   /**
    * Builds a new list on each call: the common migrations in fixed order, then the subclass's.
    * Each one receives this project, and onPreCreate takes the highest version from this list.
    */
   public final List<Migration> getMigrations() {
      ArrayList<Migration> migrations = new ArrayList<>();
      migrations.add(Migration
            .create(new Migrate_ConvertKeyValueToAutoProperties(this), 2015, 3, 5, 13, 12, "Convert effects to AutoProperties"));
      migrations
            .add(Migration.create(new Migrate_RemoveInvalidHtml(this), 2015, 5, 26, 15, 9, "Remove broken html content"));
      migrations.add(Migration.create(new Migrate_FlagsAndStatesToMarkers(this), 2015, 6, 12, 12, 39,
            "The old flags are not flexible enough. They are replaced by markers in namespaces"));
      migrations.add(Migration
            .create(new Migrate_SpenToImage(this), 2015, 6, 12, 12, 40, "Spen library has been removed. Convert the type to"));
      migrations.add(Migration.create(new Migrate_RemoveLonelyEntangledAreasDrawing(this), 2015, 9, 15, 14, 58,
            "Remove all lonely entangled drawing areas"));
      migrations.add(Migration.create(new Migrate_ChangeQRCodeDirectoryToRAW(this), 2015, 10, 5, 10, 54,
            "QR-Code has moved to RAW-directory"));
      migrations.add(Migration.create(new Migrate_ChangeQRCodeDirectoryToRAW(this), 2016, 3, 2, 19, 27,
            "cw-resources have now a unified id namespace and smb-vfs lost his host part to be on par with other networks"));
      migrations.add(Migration.create(new Migrate_RewriteVirtualFileSystemToDataSource(this), 2016, 3, 9, 5, 56,
            "fix up vfs-uris"));
      migrations.add(Migration.create(new Migrate_RewriteUrisInVideoProperties(this), 2016, 8, 10, 10, 28,
            "fix up vfs-uris in VideoProperties"));
      // Project Dependent Migrations
      migrations.addAll(getProjectMigrations());
      return migrations;
   }

   protected abstract List<Migration> getProjectMigrations();

   public abstract List<Issue> check(@Nullable ProgressCallback<Float> pg,
                                     @Nullable CollectorCallback<Issue> collector) throws InterruptedException;

   public abstract List<Issue> repair(List<de.brilaro.cewe.project.check.issues.base.Issue> allIssues)
         throws InterruptedException;

   /**
    * Returns a unique id for the kind of the project document
    */
   public abstract String getProjectModelKind();

   /**
    * Returns the generic model type.
    */
   public abstract Class<Type> getProjectModelType();

   public abstract Result<None, DSErr> exportProjectDocument(Project project, @Nullable Progress<Float> progress,
                                                             @Nullable Collection<String> ignoreDataSourceIds);

   /**
    * Fill IDs of all DataSources (Strings) which are necessary for this project and mapping of Id's.
    */
   public abstract boolean gatherDataSourceIds(@NotNull Collection<String> dataSourceIds, @Nullable Function<Id, Id> idMapper);

   /**
    * Allows to access project specific abstractions without type casting.
    */
   public abstract <E> Optional<E> getAbstraction(Class<E> type);

   /**
    * Empty hook for subclasses; nothing in this class calls it.
    */
   public void onPostCreate() {
   }

   public abstract List<Integer> getArticleIds();

   public CWResources getCWResources() {
      return getProjects().getCWResources();
   }

   /**
    * Null until onPreCreate sets the parent; getCWResources goes through it.
    */
   public CWWorkspace getProjects() {
      return mParent;
   }

   public final Project getProject() {
      return mProject;
   }

   public final DataSourcePool getDSPool() {
      return mPool;
   }

   /**
    * Replaces all data sources and the cache of the current pool by those of a freshly created pool.
    */
   public final void invalidateDataSourcePool() {
      // Keeps the same pool object, so anyone holding getDSPool() sees the change. Every current
      // source is removed by id, then the sources of a pool freshly created by the workspace are
      // added, and its cache, or null if it has none, becomes the cache.
      DataSourcePool p = mParent.createPool(mProject);
      for (DataSource ds : mPool.getDataSources()) {
         mPool.remove(ds.getId());
      }
      mPool.addAll(p);
      mPool.setCache(p.getCache().isPresent() ? p.getCache().get() : null);
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      CWProject<?> that = (CWProject<?>) o;
      if (!mId.equals(that.mId)) return false;
      return !(mModel != null ? !mModel.equals(that.mModel) : that.mModel != null);
   }

   @Override
   public int hashCode() {
      return 31 * mId.hashCode() + (mModel != null ? mModel.hashCode() : 0);
   }

   /**
    * For an id in the data source named hr, looks up its DTO in the old pool and, if the DTO has a
    * local file, returns a local-fs id for the file's absolute path. In every other case, lookup
    * failures included, the id comes back unchanged, and null stays null.
    */
   protected Id translateId(final DataSourcePool oldPool, final Id id) {
      if (id == null) {
         return null;
      }

      if (id.getDataSourceId().equals("hr")) {
         DataSource dataSource = oldPool.getDataSource("hr").asNullable();
         if (dataSource != null) {
            Result<DTO, DSErr> originDto = DS.get(dataSource, id);
            if (originDto.isOk()) {
               File file = originDto.get().get(DTLocalFile.class, null);
               if (file != null) {
                  return Id.create("local-fs", Path.parse(file.getAbsolutePath()).asNullable());
               }
            }
         }
      }

      return id;
   }

   /**
    * Gives each distinct Id one random UUID name, kept in a map so that repeated calls return the
    * same name; apply is synchronized, so concurrent callers share that one map.
    */
   public static Function<String, Id> createDefaultIdMapper() {
      return new Function<String, Id>() {
         Map<Id, String> names = new TreeMap<>();

         @NotNull
         @Override
         public synchronized String apply(@NotNull Id id) {
            String storedValue = names.get(id);
            if (storedValue != null) {
               return storedValue;
            }

            String value = java.util.UUID.randomUUID().toString();
            // The extension comes from the last dot of the last segment, so photo.jpg becomes a
            // UUID plus .jpg, a.tar.gz keeps only .gz, and a segment without a dot gives a bare
            // UUID.
            int index = id.getLastSegment().lastIndexOf('.');
            if (index >= 0) {
               value = value + id.getLastSegment().substring(index);
            }

            names.put(id, value);
            return value;
         }

      };
   }

   protected Id transferVDO(final Id id, final DataSourcePool oldPool, final DataSourcePool oldPool2,
                            final DataSourcePool newPool, final DataSourceTransaction transaction, @Nullable final Collection<String> ignoreDataSourceId,
                            @Nullable final Function<String, Id> idMapper) {
      // Copies only ids that the new pool cannot resolve but the old pool can; every other id,
      // null included, is returned as it is.
      if (id != null && newPool.canResolve(id) == false && oldPool.canResolve(id)) {
         // Id auf alte hr geht nicht auf, deshalb auf local-fs austauschen.
         final Id oldId = translateId(oldPool, id);
         // If the translated id's data source is to be ignored, the id is returned untranslated.
         if (ignoreDataSourceId != null && ignoreDataSourceId.contains(oldId.getDataSourceId())) {
            return id;
         }

         // Without a mapper, each transfer gets a fresh UUID with no extension, so the same id
         // transferred twice lands in two files.
         final String newFileName = idMapper != null ? idMapper.apply(oldId) : UUID.randomUUID().toString();

         DataSource oldDataSource = oldPool.getDataSource(oldId).get();
         Path newPath = Path.create("files", newFileName);
         // The copy runs in a None-isolation transaction of the old source, reading from it and
         // writing into files/name in the caller's transaction.
         Result<Path, DSErr> result = oldDataSource.execute(DataSource.IsolationLevel.None, trans2 -> {
            return DS.copyBlob(trans2, oldId, transaction, newPath);
         }).ifOk(l -> Result.ok(newPath));

         if (result.hasErr()) {
            LoggerFactory.getLogger(getClass())
                  .error("transferVDO: Could not copy file for uri (" + oldId.toString() + ") Err: " + result.getErr()
                        .toString());
         }
         // On success, the new Id is read back from the written file's DTId through assertOk. On
         // failure the error has been logged and the translated id is returned, for example a
         // local-fs id for an hr file.
         if (result.isOk()) {
            return DS.get(transaction, result.get()).assertOk().get().get(DTId.class).assertOk().get();
         } else {
            return oldId;
         }
      }
      // These branches only log; the id is still returned unchanged.
      if (id == null) {
         LoggerFactory.getLogger(getClass()).error("transferVDO: Uri is null");
      } else if (newPool.canResolve(id) == false && oldPool.canResolve(id) == false) {
         LoggerFactory.getLogger(getClass()).error("transferVDO: Pool could not resolve uri (" + id.toString() + ")");
      }

      return id;
   }

   @Override
   public void destroy() {
      if (mProject != null && !mDestroyed) {
         mProject.destroy();
         mDestroyed = true;
      }
   }

   @Override
   public boolean isDestroyed() {
      return mDestroyed;
   }

   /**
    * Package-private guard at the start of lifecycle and save methods; it throws
    * IllegalStateException once destroy has set mDestroyed.
    */
   void checkState() {
      if (mDestroyed) {
         throw new IllegalStateException("already destroyed");
      }
   }

   /**
    * Subclasses supply the XTCI converter, postprocessor and producer for their model kind; this
    * base neither creates nor holds them.
    */
   public abstract XTCIConverter createXTCIConverter();

   public abstract XTCIPostprocessor createXTCIPostprocessor();

   public abstract XTCIProducer createXTCIProducer();
}
