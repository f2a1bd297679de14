/*
 * Builds a photo book from a set of image ids. getWizardItems turns the ids, in parallel, into
 * time-stamped items with image metadata. computeClusters groups those items by capture time into
 * clusters that are split into per-page lists. layoutClusters then walks the pages in order, picks
 * for each page the template whose image areas best match the photos' aspect ratios, and fills
 * that template's areas. Template choice is a branch-and-bound search over photo-to-area
 * assignments scored by computeDegreeOfFitness, and the metadata map filled by getWizardItems must
 * be passed on to layoutClusters, which looks photos up by its keys. A static AutoGeneratorConfig,
 * shared by every instance, selects the clustering algorithm, face detection and scoring weights,
 * while scratch rectangles and search counters live in instance fields.
 */
package de.brilaro.cewe.book;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.FaceDetector;
import com.brilaro.wdg.ImageInfo;
import com.brilaro.wdg.MetaTags;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.bitmap.BitmapLookAndFeel;
import com.brilaro.wdg.ds.DTTypedExif;
import com.brilaro.wdg.skia.Matrix;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.cewe.book.DesignStyleV2.AreaProperties;
import de.brilaro.cewe.book.DesignStyleV2.CounterState;
import de.brilaro.cewe.book.DesignStyleV2.PageProperties;
import de.brilaro.cewe.book.DesignStyleV2.exceptions.ApplicationException;
import de.brilaro.cewe.book.cluster.clustering.ClusteringByEquidistantTimeGaps;
import de.brilaro.cewe.book.cluster.model.ClusterInfo;
import de.brilaro.cewe.book.cluster.model.WizardData;
import de.brilaro.cewe.book.cluster.model.WizardImageItem;
import de.brilaro.cewe.book.layout.ImageEvaluator;
import de.brilaro.cewe.book.layout.ImageMeta;
import de.brilaro.cewe.project.CWProjectPPM;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.LayoutProvider;
import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2;
import de.brilaro.cewe.resources.designstyle.V2.model.Orientation;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.lang.ComposedProgress;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.core.log.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import std.ExceptionalFunction;
import std.Optional;
import std.Result;
import std.datasource.AccessId;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.Id;

public class BookAssistent
{
  /**
   * Count of held results that the prune test in generatePermutations compares against; the trim
   * after each finished permutation separately keeps at most one result.
   */
  private static final int GP_NUM_RESULTS = 1;
  public static final AutoGeneratorConfig DefaultAutoGeneratorConfig = new AutoGeneratorConfig();
  /**
   * Static, so setAutoGeneratorConfig changes the settings for every instance and for the worker
   * tasks of getWizardItems, which read this field when they run.
   */
  private static AutoGeneratorConfig autoGeneratorConfig = DefaultAutoGeneratorConfig;
  private FaceDetector faceDetector = null;
  private BookEditor bookEditor;
  private ProjectDocumentBook ppm;
  private DataSourcePool mProjectPool;

  private CWResources resources;

  /**
   * Scratch rectangles reused by removeAreas and relayoutForBlitzer so no rectangle is allocated
   * per group; because they are shared, one instance must not run those methods from two threads
   * at once.
   */
  private RectF mTmpRectF = new RectF();
  private RectF mTmpRectF2 = new RectF();

  private final Matrix mTmpMatrix = new Matrix();
  protected final float[] mTmpMatrixValues = new float[9];


  private final SimpleDateFormat mDateFormatExif = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");

  /**
   * Orders choices by ascending cost, so first() is the cheapest and last() the most expensive;
   * the serial id tie-break keeps two equally scored choices from comparing as equal, which a
   * TreeSet would treat as one element and drop.
   */
  private Comparator<TemplateChoice> myTemplateComparator = new Comparator<TemplateChoice>()
  {
    @Override
    public int compare(TemplateChoice o1, TemplateChoice o2)
    {
      float diff = o1.degreeOfFitness - o2.degreeOfFitness;
      if (diff < 0) return -1;
      if (diff > 0) return 1;
      
      // at least for binary sets and concurrent modification this is required
      long idDiff = o1.id - o2.id;
      if (idDiff < 0) return -1;
      if (idDiff > 0) return 1;
      return 0;
    }
  };

  /**
   * Search statistics, reset at the start of each sortTemplatesByDegreeOfFitness call and only
   * written to the debug log.
   */
  private long permutationsChecked = 0;
  private long earlyCuts = 0;
  private long nodesVisited = 0;

  private BookAssistent(CWResources resources, BookEditor bookEditor, ProjectDocumentBook ppm,
                        DataSourcePool projectPool)
  {
    this.bookEditor = bookEditor;
    this.ppm = ppm;
    this.resources = resources;
    this.mProjectPool = projectPool;
  }

  public static void setAutoGeneratorConfig(AutoGeneratorConfig config)
  {
    // A null argument restores the default settings instead of storing null, which later field
    // reads would dereference.
    if (config != null)
    {
      autoGeneratorConfig = config;
    } else
    {
      autoGeneratorConfig = DefaultAutoGeneratorConfig;
    }
  }

  public static BookAssistent create(CWResources resources, BookEditor bookEditor, ProjectDocumentBook ppm,
                                     DataSourcePool projectPool)
  {
    return new BookAssistent(resources, bookEditor, ppm, projectPool);
  }

  private DataSourcePool getDSPool() {
    return mProjectPool;
  }

  private Id getVdoFor(WizardImageItem ii) throws Exception
  {
    // Item names hold the textual form of an Id, as convertToWizardImageItem writes id.toString()
    // into them, so parsing the name recovers the data-source id; an unparseable name raises an
    // exception.
    Optional<Id> id = Id.parse(ii.getImageName());
    if (!id.isPresent())
      throw new Exception("malformed id in item: " + ii.getImageName());
    return id.get();
  }

  static PhotoEntry getMetas(AccessId src, FaceDetector fd, WizardImageItem ii,
                             AutoGeneratorConfig autoGeneratorConfig)
  {
    // Any failure while building metadata, including a null item or missing metadata, becomes a
    // null result, which getWizardItems treats as a reason to drop the item.
    try
    {
      return new PhotoEntry(src, ii, fd, autoGeneratorConfig);
    } catch (Exception ex)
    {
      return null;
    }
  }

  public static List<WizardImageItem> getWizardItems(final DataSourcePool pool, final List<Id> ids,
                                                     final TreeMap<String, PhotoEntry> metaMap,
                                                     final ProgressCallback<Float> callback) throws InterruptedException
  {

    // Collects items from all worker tasks; guarded by its own lock, which also guards the closed
    // flag and the writes to metaMap.
    final List<WizardImageItem> retVal = new ArrayList<WizardImageItem>();
    // Captured so the worker threads can notice that the calling thread was interrupted and skip
    // their work.
    final Thread issuer = Thread.currentThread();
    // One-element arrays act as counters or flags the anonymous Callable can change; imgProcessed
    // is guarded by the callback's lock, closed by the lock on retVal.
    final int[] imgProcessed = {0};
    final boolean[] closed = {false};
    
    // One fixed pool per call, sized to the processor count; every id is submitted as its own
    // task.
    ExecutorService exec = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
    for (final Id vdo : ids)
    {
      Callable<Object> call = new Callable<Object>()
      {
        @Override
        public Object call() throws Exception
        {
          // A task that starts after the caller was interrupted throws; the exception stays in its
          // Future, which is never read, so the task ends without output.
          if (issuer.isInterrupted())throw new InterruptedException();
          WizardImageItem item = convertToWizardImageItem(pool, vdo);
          if (item != null)
          {
            // Each task makes its own FaceDetector, so no detector is shared between threads.
            FaceDetector fd = new FaceDetector();
            PhotoEntry pe = getMetas(pool, fd, item, autoGeneratorConfig);
            if (pe != null)
            { // only items with meta data are used
              synchronized (retVal)
              {
                // Once the timeout branch has set closed, tasks still running add nothing, so list
                // and map are not changed after the caller moves on.
                if (!closed[0])
                {
                  retVal.add(item);
                  metaMap.put(PhotoEntry.generateKey(item), pe);
                }
              }
            }

            if (callback != null)
            {
              synchronized(callback)
              {
                // Only ids that converted to an item are counted, including those whose metadata
                // then failed; ids rejected by convertToWizardImageItem are not, so the value may
                // end below 1. Example: 3 counted of 10 ids reports 0.3.
                imgProcessed[0] ++;
                float progress = 0+(imgProcessed[0] * 1.0f / ids.size());
                callback.notifyProgress(progress);
              }
            }
          }
          return null;
        }
      };

      exec.submit(call);
    }
    exec.shutdown();
    try
    {
      // Waits up to 600000 ms, ten minutes, for all tasks; on timeout the pool is interrupted and
      // closed is set so late results are ignored. An interruption while waiting is rethrown to
      // the caller.
      if (!exec.awaitTermination(600000, TimeUnit.MILLISECONDS))
      {
        exec.shutdownNow();
        synchronized (retVal)
        {
          closed[0] = true;
        }
      }
    }
    catch(InterruptedException e)
    {
      throw e;
    }

    // Tasks finish in arbitrary order, so the result is sorted by timestamp to restore capture
    // order.
    Collections.sort(retVal, new Comparator<WizardImageItem>()
    {
      @Override
      public int compare(WizardImageItem lhs, WizardImageItem rhs)
      {
        return new Long(lhs.getTimestamp()).compareTo(rhs.getTimestamp());
      }
    });

    return retVal;
  }

  public void layoutClusters(final ArticleCategory articleCategory, CWProjectBook pm, List<ClusterInfo> clusterInfos,
                             int maxPossiblePages, int maxPhotosPerPage,
                             int photoCount,
                             DesignStyleV2 ds, ProgressCallback<Float> progressCallback, TreeMap<String, PhotoEntry> metaMap)
    throws IOException, EntityNotFoundException, InterruptedException
  {

    // The counter state is first advanced through the right page of DoublePage0, so counting for
    // the laid-out pages starts after that page; an ApplicationException is wrapped as
    // IOException.
    CounterState cs = new CounterState();
    // Page 1 is the first page filled; utilLayoutCluster maps odd numbers to right pages and even
    // numbers to left pages.
    int currentPage = 1;


    {
      try
      {
        cs.countTo(ds, PageProperties.getOrientationEnum(resources, pm.getModel().get()), (ProjectDocument) pm.getModel().get(), GroupId.DoublePage0, PlaneType.RightPageBleed, null);
      } catch (ApplicationException e)
      {
        throw new IOException(e);
      }
    }

    for (int i = 0; i < clusterInfos.size(); i++)
    {
      if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
      ClusterInfo info = clusterInfos.get(i);
      // Each cluster gets the slice i/n to (i+1)/n of the overall progress; with 4 clusters the
      // third reports into 0.5 to 0.75. The returned page number carries over to the next cluster.
      currentPage = utilLayoutCluster(ds, info, pm, currentPage, ComposedProgress.interval(progressCallback, i / (float) clusterInfos.size(), (i + 1) / (float) clusterInfos.size()), metaMap, cs);
    }

    Log.d(getClass(), "currentPage: " + currentPage);
  }

  private int utilLayoutCluster(DesignStyleV2 ds, ClusterInfo cluster,
                                CWProjectBook pm, int currentPage,
                                ProgressCallback<Float> progressCallback,
                                TreeMap<String, PhotoEntry> metaMap, CounterState cs) throws IOException, InterruptedException
  {
    // For each non-empty page list of the cluster, clears that page half, picks the cheapest
    // template, applies it and its properties, and fills its image areas in sorted order; the next
    // free page number is returned.
    int clusterSize = cluster.getImages().size();
    // Double-page groups in book order; page p uses group p/2 when p is even and (p-1)/2 when p is
    // odd.
    List<Group> layoutGroups = bookEditor.getGroups(false);


    ListIterator<List<WizardImageItem>> pagesIter = cluster.getItemsPerPageLists().listIterator();


    // Runtime data objects are created once per cluster and passed to every page and area call in
    // it.
    PageProperties.PagePropertiesRuntimeData pagePropsRuntimeData = new PageProperties.PagePropertiesRuntimeData();
    AreaProperties.AreaPropertiesRuntimeData areaPropsRuntimeData = new AreaProperties.AreaPropertiesRuntimeData(getDSPool());

    int areaCounter = 0;
    while (pagesIter.hasNext())
    { // for each page to layout
      List<WizardImageItem> currentPageImages;
      List<PhotoEntry> currentPagePhotoEntries;

      if (Thread.currentThread().isInterrupted()) throw new InterruptedException();

      currentPageImages = pagesIter.next();
      // Empty page lists are skipped without using up a page number.
      if (currentPageImages.isEmpty())
      {
        continue;
      }
      
      currentPagePhotoEntries = new ArrayList<PhotoEntry>();
      for (WizardImageItem pi : currentPageImages)
      {
        // Looks up the metadata built by getWizardItems; the key joins timestamp and name, so an
        // item must keep the timestamp it had then, otherwise the lookup yields null.
        currentPagePhotoEntries.add(metaMap.get(PhotoEntry.generateKey(pi)));
      }

      // Worked: page 1 gives the right plane of group 0, page 2 the left plane of group 1, page 3
      // the right plane of group 1.
      boolean leftPlane = currentPage % 2 == 0 ? true : false;
      Group layoutGroup = layoutGroups.get((currentPage - (leftPlane ? 0 : 1)) / 2);
      PlaneType retPlaneType = leftPlane ? PlaneType.LeftPageBleed : PlaneType.RightPageBleed;


      // Existing user areas on the target half are removed before the new template is applied, so
      // old and new areas do not mix.
      removeAreas(layoutGroup, leftPlane);
      Orientation orientation;
      try
      {

        if (Thread.currentThread().isInterrupted())throw new InterruptedException();
        
        // get the matching Orientation for the current plane
        orientation = PageProperties.findMatchingOrientation(ds, ppm, resources, layoutGroup.getId(), retPlaneType);

        LayoutProvider.LayoutFilterRef lfr = orientation.getLayoutFilter(resources.getLayoutProvider());

        // Asks for template ids that match this plane, passing the page's photo count as both
        // bounds so only templates for exactly that many photos come back.
        List<String> types = PageProperties.findMatchingTemplateIds(pagePropsRuntimeData, ds, ppm, layoutGroup.getId(),
          retPlaneType, resources, currentPageImages.size(),
          currentPageImages.size(), 9);
        List<Template> ts = new ArrayList<Template>(types.size());
        for (String type : types)
        {
          // A template that cannot be loaded is skipped with a printed trace, so ts may hold fewer
          // entries than types.
          try
          {
            ts.add(resources.getLayoutProvider().getTemplateById(type, lfr));
          } catch (EntityNotFoundException e)
          {
            // skip templates which cannot be loaded
            e.printStackTrace();
          }
        }

        // Passing ts.size() as nMax gives every template an equal progress share; with no loadable
        // template the fallback in sortTemplatesByDegreeOfFitness throws NoSuchElementException.
        SortedSet<TemplateChoice> best = sortTemplatesByDegreeOfFitness(ts, currentPagePhotoEntries, progressCallback,
          ts.size());


        // The set is ordered by ascending cost, so first() is the cheapest assignment found across
        // all templates.
        TemplateChoice bestTemplate = best.first();
        PageProperties.applyLayout(ppm, layoutGroup.getId(), retPlaneType, bestTemplate.template);

        PageProperties.applyPageProperties(pagePropsRuntimeData, pm, orientation.getEffectiveRuleset(), cs,
          layoutGroup.getId(), retPlaneType);

        // A copy, so popping photos leaves the chosen TemplateChoice unchanged.
        LinkedList<PhotoEntry> photos = new LinkedList<PhotoEntry>(bestTemplate.photoPermutation);
        if (Thread.currentThread().isInterrupted())throw new InterruptedException();
        
        // Areas are visited in sorted order; only those on the plane being filled are touched, and
        // each image area takes the next photo of the permutation.
        for (final Area a : ppm.getGroup(layoutGroup.getId()).getSortedAreas())
        {
          if (Thread.currentThread().isInterrupted())throw new InterruptedException();
          
          if (AreaProperties.getAreaPlaneType(a) == retPlaneType)
          {
            PlaneType currentAreaPlaneType = PlaneType.LeftPageBleed;
            try
            {
              AreaProperties.applyAreaProperties(areaPropsRuntimeData, pm, orientation.getEffectiveRuleset(), cs,a);
              if (a.getType() == AreaType.Image)
              {
                // pop throws NoSuchElementException if the plane has more image areas than the
                // permutation has photos.
                setAreaImage(getDSPool(), a, photos.pop());
                areaCounter++;
                // Progress is areas filled over cluster size; after 3 of 12 images it reports
                // 0.25.
                progressCallback.notifyProgress(areaCounter * 1f / clusterSize);
              }
              
            }
            finally
            {
              // Done in finally so the counter moves past the area even when applying its
              // properties or image throws.
              cs.incrementByArea(orientation.getEffectiveRuleset(), a);
            }
          }
        }

      } catch (ApplicationException e1)
      {
        throw new IOException(e1);
      }
      // important: increment page properties only when filled
      cs.incrementByPlane(orientation.getEffectiveRuleset(), layoutGroup.getId(), retPlaneType);
      // The plane counter advances only after the plane was filled; the page counter advances once
      // per double page, after its right plane.
      if (retPlaneType == PlaneType.RightPageBleed)
      {
        cs.incrementByPage(orientation.getEffectiveRuleset(), layoutGroup.getId());
      }


      // Reached only for non-empty page lists.
      currentPage++;
    }
    return currentPage;
  }
  
    
  /**
   * Sets the image to the given Area and crops it to the Centered Dimension of the Image
   */
  private void setAreaImage(DataSourcePool pool,Area a, PhotoEntry photoEntry){
    // Stores the photo's id in the area, reads the image size after rotation, and crops the area
    // centrally to that size; any failure is printed and swallowed, leaving the image set but not
    // cropped.
    AreaImage abs = a.getAbstraction(AreaImage.class);
    abs.setImage(photoEntry.vdo);
    Dimension dim;
    try
    {
      dim = UtilBitmap.getRotatedDimension(SkiaGraphics.getInstance(), pool, photoEntry.vdo, VFS.getCache(), false).get();
      UtilWDYPPM.scale_cropCenter(dim, abs);
    } catch (Throwable e)
    {
      e.printStackTrace();
    }
  }

  private <X> X TreeSetGet(SortedSet<X> ss, int i)
  {
    // Walks the iterator from the start, so each call costs O(i); i must be below the set size or
    // next() throws NoSuchElementException.
    Iterator<X> it = ss.iterator();
    for (int j = 0; j < i; j++)
    {
      it.next();
    }
    return it.next();
  }

  SortedSet<TemplateChoice> expandTemplateChoice(TemplateChoice choice, List<PhotoEntry> currentPagePhotoEntries) throws InterruptedException
  {
    // Builds one child per unplaced photo, whose cost is the parent's plus the cost of that photo
    // in the template's image area at index equal to the count already placed; the template needs
    // more image areas than photos placed, otherwise get throws.
    SortedSet<TemplateChoice> newChoices = new TreeSet<TemplateChoice>(myTemplateComparator);

    // The unplaced photos are the page's photos minus the permutation; each placed photo removes
    // one equal entry.
    ArrayList<PhotoEntry> samePhotoList = new ArrayList<PhotoEntry>(currentPagePhotoEntries);
    for (PhotoEntry p : choice.photoPermutation)
    {
      samePhotoList.remove(p);
    }

    for (PhotoEntry a : samePhotoList)
    {
      if (Thread.currentThread().isInterrupted())throw new InterruptedException();
      
      TemplateChoice child = new TemplateChoice();
      child.photoPermutation = new ArrayList<PhotoEntry>(choice.photoPermutation);
      child.template = choice.template;
      child.degreeOfFitness = choice.degreeOfFitness
        + computeDegreeOfFitness(child.template.getLayout().getImageAreas().get(child.photoPermutation.size()), a);
      child.photoPermutation.add(a);
      newChoices.add(child);
    }

    // cut branches which lead to the same potential
    {
      // Children are visited in cost order; a later child whose newly placed photo has exactly the
      // same aspect ratio, by float equality, as an earlier one is removed, so the cheaper branch
      // survives. Example: remaining A at 1.5, B at 1.5, C at 0.75, with A cheaper than B, keeps A
      // and C.
      int I = 0;
      while (I < newChoices.size())
      {
        TemplateChoice thisChoice = TreeSetGet(newChoices, I);
        PhotoEntry thisChoiceEntry = thisChoice.photoPermutation.get(thisChoice.photoPermutation.size() - 1);
        I++;
        for (int J = I; J < newChoices.size(); J++)
        {
          TemplateChoice otherChoice;
          PhotoEntry otherChoiceEntry;
          otherChoice = TreeSetGet(newChoices, J);
          otherChoiceEntry = otherChoice.photoPermutation.get(otherChoice.photoPermutation.size() - 1);
          if (thisChoiceEntry.meta.getArea().aspect() == otherChoiceEntry.meta.getArea().aspect())
          { // other choice has same potential, cut
            newChoices.remove(otherChoice);
            J--;
          }
        }
      }
    }
    return newChoices;
  }

  private void generatePermutations(SortedSet<TemplateChoice> workReset, TemplateChoice currentChoice,
                                    List<PhotoEntry> currentPagePhotoEntries, ProgressCallback<Float> progressCallback) throws InterruptedException
  {

    // Depth-first branch and bound over photo orders for one template; each call places one more
    // photo and recurses, and a finished order lands in workReset.
    if (Thread.currentThread().isInterrupted())throw new InterruptedException();
    
    nodesVisited++;
    
    // A null or empty remaining list means every photo is placed and currentChoice is a full
    // assignment.
    if (currentPagePhotoEntries == null || currentPagePhotoEntries.size() == 0)
    { // last vdo, so we finished this permutation
      permutationsChecked++;
      workReset.add(currentChoice);

      // only consider the best template
      while (workReset.size() > 1)
        workReset.remove(workReset.last());
      return;
    }

    SortedSet<TemplateChoice> choices = expandTemplateChoice(currentChoice, currentPagePhotoEntries);
    if (progressCallback != null && currentPagePhotoEntries.size() > 0)
    {
      // Reports 1 - 1/remaining for this level: 4 photos left gives 0.75, 1 left gives 0; the
      // value is not cumulative over the search.
      progressCallback.notifyProgress(1 - (1.0f / currentPagePhotoEntries.size()));
    }
    if (choices.size() == 0) Log.w(getClass(), "No new choices!");
    for (TemplateChoice thisChoice : choices)
    {

      // While the weights are not negative, each placement adds a positive amount, so a partial
      // cost already at or above the best full cost cannot end lower. workReset is shared across
      // templates, so a good result from an earlier template also prunes later ones.
      if (workReset.size() >= GP_NUM_RESULTS && workReset.last().degreeOfFitness <= thisChoice.degreeOfFitness)
      { // this branch can never be better than our best template
        // Cuts when only one photo remains are not counted.
        if (currentPagePhotoEntries.size() > 1) 
          earlyCuts++;
        continue;
      }


      // Remaining photos for the child: the input list minus everything already in the child's
      // permutation.
      ArrayList<PhotoEntry> samePhotoList = new ArrayList<PhotoEntry>(currentPagePhotoEntries);
      for (PhotoEntry p : thisChoice.photoPermutation)
        samePhotoList.remove(p);


      generatePermutations(workReset, thisChoice, samePhotoList, progressCallback);
    }
  }

  private SortedSet<TemplateChoice> generatePermutations(SortedSet<TemplateChoice> workReset,
                                                         List<PhotoEntry> currentPagePhotoEntries, Template t,
                                                         ProgressCallback<Float> progressCallback) throws InterruptedException
  {

    // Starts from an empty, zero-cost assignment for template t; results accumulate in workReset,
    // which is returned.
    TemplateChoice startChoice = new TemplateChoice();
    startChoice.degreeOfFitness = 0;
    startChoice.template = t;
    startChoice.photoPermutation = new ArrayList<PhotoEntry>();


    generatePermutations(workReset, startChoice, currentPagePhotoEntries, progressCallback);
    return workReset;
  }

  /**
   * Computes the cost of placing the given {@link PhotoEntry} into the given template area
   */
  private float computeDegreeOfFitness(de.brilaro.cewe.resources.layout.Area area, PhotoEntry photo)
  {
    float retVal = 0;
    
    // Area aspect from integer width and height, e.g. 300 by 200 gives 1.5. For a photo of aspect
    // 1.0, aspectError gives 1.5 and this term is exp(1.5), about 4.48, times wImageAreaAspect; a
    // perfect match still costs exp(1), about 2.72.
    float areaAspect = area.getWidth().intValue() * 1.0f / area.getHeight().intValue();
    retVal += (((float) Math.exp(aspectError(areaAspect, photo.meta.getArea().aspect()))) * autoGeneratorConfig.wImageAreaAspect);
    ImageMeta.Area interestingArea = photo.meta.getAreaOfInterest();
    if (interestingArea != null)
    {
      // The area-of-interest term uses the plain ratio without exp.
      retVal += aspectError(areaAspect, interestingArea.aspect()) * autoGeneratorConfig.wInterestingAreaAspect;
    } else
    {
      // Without an area of interest, adds wInterestingAreaAspect times the aspect term so far;
      // with the default weight of 0 this adds nothing.
      retVal += autoGeneratorConfig.wInterestingAreaAspect * retVal;
    }
    return retVal;
  }

  private void computeDegreeOfFitness(SortedSet<TemplateChoice> workReset, List<PhotoEntry> currentPagePhotoVdos,
                                      Template t, ProgressCallback<Float> progressCallback) throws InterruptedException
  {
    // Runs the permutation search for one template, merging its best result into the shared set.
    generatePermutations(workReset, currentPagePhotoVdos, t, progressCallback);
  }

  private SortedSet<TemplateChoice> sortTemplatesByDegreeOfFitness(Iterable<Template> templateIds,
                                                                   List<PhotoEntry> currentPagePhotoVdos,
                                                                   ProgressCallback<Float> progressCallback,
                                                                   int nMax) throws InterruptedException
  {

    // One set shared by all templates, so after the loop it holds the single cheapest assignment
    // over all of them.
    SortedSet<TemplateChoice> workSet = new TreeSet<TemplateChoice>(myTemplateComparator);

    permutationsChecked = 0;
    earlyCuts = 0;
    nodesVisited = 0;

    int onNr = 0;
    for (Template t : templateIds)
    {
      
      ProgressCallback<Float> myCallback = null;
      if (progressCallback != null)
      {
        // Each template gets an equal slice of the progress; with nMax 4, the template at index 1
        // reports into 0.25 to 0.5.
        myCallback = ComposedProgress.interval(progressCallback, onNr / (float) nMax, onNr / (float) nMax + (1 / (float) nMax));
      }
      computeDegreeOfFitness(workSet, currentPagePhotoVdos, t, myCallback);
      onNr++;
      if (progressCallback != null)
      {
        synchronized(progressCallback)
        {
          progressCallback.notifyProgress(onNr / (float) nMax);
        }
      }
    }
    Log.d(getClass(), "Template eval: " + earlyCuts + " early cuts, " +
      permutationsChecked + " full evaluations " + " visited:" + nodesVisited);
    // Used when no full assignment was recorded: the first template with the photos in their given
    // order at cost 0; if templateIds is empty, iterator().next() throws NoSuchElementException.
    if (workSet.size() == 0)
    {
      TemplateChoice ch = new TemplateChoice();
      ch.degreeOfFitness = 0f;
      ch.template = templateIds.iterator().next();
      ch.photoPermutation = new ArrayList<PhotoEntry>(currentPagePhotoVdos);
      workSet.add(ch);
    }

    return workSet;
  }

   private void UniformCostSearch(SortedSet<TemplateChoice> open, Iterable<Template> templateIds,
    List<PhotoEntry> currentPagePhotoEntries) throws InterruptedException
  {
    {
      // Best-first search over all templates at once: one empty choice per template is seeded, and
      // the cheapest open choice is expanded until the cheapest is complete.
      for (Template t : templateIds)
      {
        TemplateChoice startChoice = new TemplateChoice();
        startChoice.photoPermutation = new ArrayList<PhotoEntry>();
        startChoice.degreeOfFitness = 0;
        startChoice.template = t;
        open.add(startChoice);
      }
    }
    // Nothing to expand when no templates were given.
    if (open.isEmpty()) return;
    while (!Thread.currentThread().isInterrupted())
    {
      TemplateChoice lowestDegreeOfFitness = open.first();
      // With non-negative weights costs only grow as photos are added, so the first full choice to
      // reach the front is a cheapest one; it stays in open, where the caller finds it as
      // open.first().
      if (lowestDegreeOfFitness.photoPermutation.size() == currentPagePhotoEntries.size())
      { // we have a leaf
        return;
      }
      open.remove(lowestDegreeOfFitness);
      open.addAll(expandTemplateChoice(lowestDegreeOfFitness, currentPagePhotoEntries));
    }
    // The loop ends only by return or interruption; interruption is reported as
    // InterruptedException.
    if(Thread.currentThread().isInterrupted()) throw new InterruptedException();
  }

  private List<Template> filterTemplatesByOrientation(List<Template> templates, List<PhotoEntry> currentPagePhotoVdos) throws InterruptedException
  {
    // Keeps only the templates whose count of landscape and portrait image areas best matches the
    // photos.
    int landscapes = 0;
    int portraitAreas = 0;
    for (PhotoEntry en : currentPagePhotoVdos)
    {
      if (Thread.currentThread().isInterrupted())throw new InterruptedException();
      
      // Aspect exactly 1 counts as portrait; template areas use width greater than height, so
      // squares count as portrait on both sides.
      if (en.meta.getArea().aspect() > 1)
      {
        landscapes++;
      } else
      {
        portraitAreas++;
      }
    }

    TreeMap<Integer, ArrayList<Template>> fMap = new TreeMap<Integer, ArrayList<Template>>();

    for (Template t : templates)
    {
      if (Thread.currentThread().isInterrupted())throw new InterruptedException();
      
      int tLan = 0;
      int tPort = 0;
      for (de.brilaro.cewe.resources.layout.Area a : t.getLayout().getImageAreas())
      {
        if (a.getWidth().intValue() > a.getHeight().intValue())
        {
          tLan++;
        } else
        {
          tPort++;

        }
      }

      // Mismatch in both counts; photos with 2 landscape and 1 portrait against a template with 1
      // landscape and 2 portrait areas give 1 + 1 = 2.
      int fitness = Math.abs(landscapes - tLan) + Math.abs(portraitAreas - tPort);

      ArrayList<Template> tt = fMap.get(fitness);
      if (tt == null)
      {
        tt = new ArrayList<Template>();
        fMap.put(fitness, tt);
      }
      tt.add(t);
    }

    if (fMap != null && fMap.size() >= 1)
    {
      // The TreeMap's first entry is the group with the smallest mismatch; only an empty template
      // list leaves the map empty and returns the input unchanged.
      return fMap.firstEntry().getValue();
    } else
    {
      return templates;
    }
  }

  public void createCover(List<Id> photoVdos, CWProjectPPM<ProjectDocumentBook> project) throws IOException
  {
    // in our implementation we simply fill all cover images with random imges
    ProjectDocument doc = project.getModel().get();

    Random random = new Random();

    // Fills each image area in the cover group's user subgroup with a randomly drawn photo and
    // crops it centrally.
    Group coverGroup = doc.getGroup(GroupId.Cover);
    List<Area> areaList = coverGroup.getSubGroup(SubGroupId.USER()).getSortedAreas();

    for (Area area : areaList)
    {
      AreaType aType = area.getType();
      if (aType.equals(AreaType.Image))
      {
        AreaImage ai = area.getAbstraction(AreaImage.class);

        boolean veredelt = false;

        // Draws until one photo decodes; a photo that fails is removed from photoVdos, the
        // caller's list, which must therefore allow removal. If the list runs empty the area keeps
        // no image; photos that worked stay in the list and may fill several areas.
        image:
        while (!veredelt && photoVdos.size() > 0)
        {
          int i = random.nextInt(photoVdos.size());
          Id vdo = photoVdos.get(i);
          ai.setImage(vdo);
          try
          {
            // Decoding yields the rotated size used for the central crop.
            com.brilaro.wdg.ImageInfo info = UtilBitmap.decodeInfo(SkiaGraphics.getInstance(), mProjectPool, vdo, new BitmapLookAndFeel.LoadFlag[0]).get();
            UtilWDYPPM.scale_cropCenter(info.getRotatedSize(), ai);
          } catch (Throwable e)
          {
            e.printStackTrace();
            photoVdos.remove(i);
            ai.setImage(null);
            continue image;
          }
          veredelt = true;
        }
      }
    }
  }

  private void removeAreas(Group group, boolean removeLeft)
    throws InterruptedException
  {
    // The right edge of the left page's cut inset splits the double page; an area whose horizontal
    // center lies left of it belongs to the left page. Example: edge at 500, area left 400 and
    // width 300, center 550, so right page.
    mTmpRectF.set(ppm.getPlane(group.getId(), PlaneType.LeftPageCut).getInset().asRectF());
    
    List<Area> areas = group.getSubGroup(SubGroupId.USER()).getSortedAreas();
    for (int i = 0; i < areas.size(); i++)
    {
      if (Thread.currentThread().isInterrupted())throw new InterruptedException();
      Area a = areas.get(i);
      if ((a.getLeft() + a.getWidth() / 2f) < mTmpRectF.right)
      { // in left part
        if (removeLeft)
        {
          ppm.removeArea(a.getId());
        }
      } else
      {
        if (!removeLeft)
        {
          ppm.removeArea(a.getId());
        }
      }
    }
  }

  /**
   * Relayout the Areas according to the bleed margins
   */
  public void relayoutForBlitzer(CWProjectPPM<ProjectDocumentBook> ppm) throws IOException, InterruptedException
  {
    // For every group, the left page's safe and cut insets, read from the instance's own document,
    // are applied to all of that group's user areas.
    List<Group> groups = bookEditor.getGroups(false);

    for (Group group : groups)
    {
      if (Thread.currentThread().isInterrupted())throw new InterruptedException();
      
      mTmpRectF.set(this.ppm.getPlane(group.getId(), PlaneType.LeftPageSafe).getInset().asRectF());
      mTmpRectF2.set(this.ppm.getPlane(group.getId(), PlaneType.LeftPageCut).getInset().asRectF());
      
      List<Area> areas = group.getSubGroup(SubGroupId.USER()).getSortedAreas();
      fixAreasBleedmargin(areas, mTmpRectF, mTmpRectF2);
    }
  }

  public static List<Id> utilReducePhotos(List<Id> photos, int maxImagesPerPage, int numberOfPages)
  {

    // calculate how many photos fit into this number of pages
    int reducedImageNumber = maxImagesPerPage * numberOfPages;

    // With zero pages the float division yields infinity or NaN, neither below the maximum, so an
    // empty list is returned.
    float ipp = photos.size() / ((float) numberOfPages);
    // all photos fit? lets do nothing
    if (ipp < maxImagesPerPage)
    {
      return photos;
    }

    ArrayList<Id> reduced = new ArrayList<Id>();
    for (int i = 0; i < reducedImageNumber; i++)
    {
      reduced.add(photos.get(i));
    }
    return reduced;
  }

  public List<ClusterInfo> computeClustersHierarchical(int numberOfPages, int maxItemsPerPage,
                                                       List<WizardImageItem> photos) throws InterruptedException
  {

    // Cap per cluster, ceil of photos over pages; 10 photos on 4 pages allow 3 per cluster.
    int maxItemsPerCluster = (int) Math.ceil(photos.size() * 1f / numberOfPages);
    // sort by the center, so we can always check next clusters
    TreeSet<HierarchicalCluster> C = new TreeSet<HierarchicalCluster>(new Comparator<HierarchicalCluster>()
    {
      @Override
      public int compare(HierarchicalCluster lhs, HierarchicalCluster rhs)
      {
        // Orders by mean timestamp; ties fall back to identity hash codes so that distinct
        // clusters with equal means keep separate places in the set.
        long a = lhs.mCenter - rhs.mCenter;
        if (a < 0) return -1;
        if (a > 0) return 1;
        // as the center is likely to be equal for equidistant photos,
        // resort to hashcodes which are not at all efficient, but doesnt matter here
        return new Integer(System.identityHashCode(lhs)).compareTo(System.identityHashCode(rhs));
      }
    });

    // load the set with all photos and bring it in order
    {
      for (WizardImageItem item : photos)
      {
        // Every photo starts as its own cluster.
        HierarchicalCluster a = new HierarchicalCluster(null, item);
        C.add(a);
      }
    }

    // Each pass joins two neighbours or moves one photo, until clusters equal pages; with fewer
    // photos than pages nothing is merged and each photo is its own cluster.
    while (C.size() > numberOfPages)
    {
      // find the best space to join or to move items
      HierarchicalCluster prev = null;
      HierarchicalCluster joinA = null, joinB = null;
      HierarchicalCluster moveReceiver = null, moveSender = null;
      long moveSpace = Long.MAX_VALUE, joinSpace = Long.MAX_VALUE;
      for (HierarchicalCluster current : C)
      {
        if (prev != null)
        {
          // Join candidate: the adjacent pair with the smallest gap between means whose combined
          // size stays within the cap.
          long thisSpace = current.mCenter - prev.mCenter;
          
          if (thisSpace < joinSpace)
          {
            if (prev.mItems.length + current.mItems.length <= maxItemsPerCluster)
            {
              joinA = prev;
              joinB = current;
              joinSpace = thisSpace;
            }
          }

          // Move candidate: the adjacent pair with the smallest gap between the left's latest and
          // the right's earliest timestamp, where the left still has room.
          thisSpace = current.mMin - prev.mMax;
          if (thisSpace < moveSpace)
          {
            if (prev.mItems.length < maxItemsPerCluster)
            {
              moveReceiver = prev;
              moveSender = current;
              moveSpace = thisSpace;
            }
          }
        }
        prev = current;
      }
      
      // A join is taken whenever any pair fits; a move happens only when no join is allowed.
      if (joinA != null)
      {
        C.remove(joinA);
        C.remove(joinB);
        C.add(HierarchicalCluster.join(joinA, joinB));
      } else if (moveReceiver != null)
      {
        // Both are removed before being changed, since their position in the set depends on
        // mCenter; they are re-added afterwards, and a sender emptied by the move is dropped.
        C.remove(moveReceiver);
        C.remove(moveSender);
        
        WizardImageItem item = moveSender.reduceStart();
        moveReceiver.set(moveReceiver.mItems, 0, moveReceiver.mItems.length, item);
        if (moveReceiver.mItems.length > 0)C.add(moveReceiver);
        if (moveSender.mItems.length > 0)C.add(moveSender);
        
      } else
      {
        // Neither a join nor a move fits, so the count of clusters cannot be reduced.
        throw new IllegalStateException();
      }
    }

    List<ClusterInfo> retVal = new ArrayList<ClusterInfo>(C.size());
    for (HierarchicalCluster next : C)
    {
      ClusterInfo ci = new ClusterInfo();
      ci.getImages().addAll(Arrays.asList(next.mItems));
      // Each cluster is laid out as one page: its single page list is its images list itself.
      ci.getItemsPerPageLists().add(ci.getImages());
      retVal.add(ci);
    }

    return retVal;
  }

  public List<ClusterInfo> computeClusters(final int nPages, final int maxItemsPerPage,
                                           List<WizardImageItem> photos) throws InterruptedException
  {
    if (autoGeneratorConfig.eClustering == AutoGeneratorConfig.ClusteringAlgo.CLUSTERING_HIERARCHICAL)
    {
      return computeClustersHierarchical(nPages, maxItemsPerPage, photos);
    }

    // Splits the photos wherever consecutive capture times lie more than a fixed gap, 60000 ms,
    // apart.
    ClusteringByEquidistantTimeGaps simpleAlgorithm = new ClusteringByEquidistantTimeGaps(
      (long) (60 * 1000)); // 1 min
    List<ClusterInfo> allClusters = simpleAlgorithm.calculateClusters(WizardData.OrderType.DATE, photos);


    int pagesLeft = nPages;
    int photosLeft = photos.size();
    // Running target per page, e.g. 40 photos over 10 pages gives 4.
    float idealImagesPerPage = ((float) photos.size()) / pagesLeft;


    Iterator<ClusterInfo> it = allClusters.iterator();
    ClusterInfo prevCluster = null;
    List<WizardImageItem> carry = null;
    while (it.hasNext())
    {
      ClusterInfo cluster = it.next();
      if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
      if (carry != null)
      {
        // Photos carried over from clusters that got no page go in front of this cluster's own
        // photos.
        cluster.getImages().addAll(0, carry);
      }
      photosLeft -= cluster.getImages().size();
      cluster.calculateItemDistribution(idealImagesPerPage, maxItemsPerPage);
      pagesLeft -= cluster.getItemsPerPageLists().size();
      // A cluster that yields no page passes its photos on as carry; they are added back to
      // photosLeft because they still need a page.
      if (cluster.getItemsPerPageLists().size() < 1)
      {
        carry = cluster.getImages();
        photosLeft += cluster.getImages().size();
      } else
      {
        prevCluster = cluster;
        carry = null;
      }


      // Recomputed after each cluster; 40 photos on 10 pages with a first cluster of 12 photos on
      // 3 pages gives 28 over 7, so 4. If pagesLeft reaches 0 the float division yields infinity
      // or NaN.
      idealImagesPerPage = ((float) photosLeft) / pagesLeft; // the next approximation
    }

    // we may have a different amount of pages, because we could not create at least one image per page
    // for one cluster
    // to eliminate this problem, we collect all pages by distinct order
    for (ClusterInfo ci : allClusters)
    {
      if (Thread.currentThread().isInterrupted()) throw new InterruptedException();

      // Rebuilds each cluster's images from its page lists, keeping first occurrences; contains
      // makes this quadratic in the cluster size.
      List<WizardImageItem> imgCollection = new ArrayList<WizardImageItem>();
      java.util.Iterator<List<WizardImageItem>> it2 = ci.getItemsPerPageLists().iterator();
      while (it2.hasNext())
      {
        List<WizardImageItem> img = it2.next();
        // create unique list
        for (WizardImageItem ii : img)
        {
          if (!imgCollection.contains(ii))
          {
            imgCollection.add(ii);
          }
        }
      }

      ci.setImages(imgCollection);
    }

    // Counts page lists that are empty at this point; the count is reset and recomputed after each
    // later step.
    int numberOfPagesOnThisRun = 0;

    Log.d(getClass(), "Test for " + nPages + " / " + "netto photos: " + photos.size());
    for (ClusterInfo ci : allClusters)
    {
      for (List<WizardImageItem> o : ci.getItemsPerPageLists())
      {
        if (o.isEmpty())
        {
          numberOfPagesOnThisRun++;
        }
      }
    }
    {
      // all our images fit to the pages, but we may have brutto number of images now
      if (carry != null && prevCluster != null)
      {
        // Photos still carried after the last cluster join the last cluster that had pages and are
        // spread over the same page count; 8 images on 2 pages plus 3 carried gives 5.5 per page.
        int nPagesOfThisCluster = prevCluster.getItemsPerPageLists().size();

        List<WizardImageItem> allImages = new ArrayList<WizardImageItem>(prevCluster.getImages());
        allImages.addAll(carry);
        prevCluster.getItemsPerPageLists().clear();
        prevCluster.setImages(allImages);
        float imagesPerPage = allImages.size() / (float) nPagesOfThisCluster;
        prevCluster.calculateItemDistribution(imagesPerPage, maxItemsPerPage);


        int imagesLost = carry.size();
      }
    }
    Log.d(getClass(), "Test for " + nPages + " / " + "netto photos: " + photos.size());
    numberOfPagesOnThisRun = 0;
    for (ClusterInfo ci : allClusters)
    {
      for (List<WizardImageItem> o : ci.getItemsPerPageLists())
      {
        if (o.isEmpty())
        {
          numberOfPagesOnThisRun++;
        }
      }
    }

    // Pages above maxItemsPerPage are then handled by merging clusters with a neighbour.
    utilReduceImagesPerPage(allClusters, maxItemsPerPage);

    // revalidate all clusters
    for (ClusterInfo ci : allClusters)
    {

      if (Thread.currentThread().isInterrupted()) throw new InterruptedException();

      // Rebuilt again because redistribution takes photos out of each cluster's images list as it
      // fills the pages.
      List<WizardImageItem> imgCollection = new ArrayList<WizardImageItem>();
      java.util.Iterator<List<WizardImageItem>> it2 = ci.getItemsPerPageLists().iterator();
      while (it2.hasNext())
      {
        List<WizardImageItem> img = it2.next();
        // create unique list
        for (WizardImageItem ii : img)
        {
          if (!imgCollection.contains(ii))
          {
            imgCollection.add(ii);
          }
        }
      }

      ci.setImages(imgCollection);
    }
    Log.d(getClass(), "Test for " + nPages + " / " + "netto photos: " + photos.size());
    numberOfPagesOnThisRun = 0;
    for (ClusterInfo ci : allClusters)
    {
      for (List<WizardImageItem> o : ci.getItemsPerPageLists())
      {
        if (o.isEmpty())
        {
          numberOfPagesOnThisRun++;
        }
      }
    }

    return allClusters;
  }

  public static Date readExifDate(DataSourcePool pool,Id id)
  {
    try
    {
      // Returns the capture date of an image, or null when none can be found or parsed.
      DTO dataSet = DS.get(pool,id).get();
      
      // Typed EXIF already held in the data set is used first.
      Result exifLoadFlags = dataSet.get(DTTypedExif.class);
      String ret;
      if (exifLoadFlags.isOk())
      {
        MetaTags.IExifRead icm = (MetaTags.IExifRead) exifLoadFlags.get();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
        // The value is taken as milliseconds for Date and formatted as EXIF text, so both paths
        // feed the same parsing below.
        ret = sdf.format(new Date((long) (icm.getDateTimeOriginal())));
      } else
      {
        // Otherwise the metadata is read from the image stream and cached in the data set;
        // DateTimeOriginal is preferred, DateTime the fallback.
        Result<MetaTags, DSErr> loadRet = DS.read(pool, id,
                new ExceptionalFunction<Result<MetaTags, DSErr>, InputStream, IOException>()
                {
                    @Override
                    public Result<MetaTags, DSErr> apply(InputStream in) throws IOException
                    {
                        return Result.ok(MetaTags.loadFromStream(in));
                    }
                });
        
        if (loadRet.isOk()) {
          UtilBitmap.putExifIntoCache(dataSet, loadRet.get().toExifRead()).logErr();
          ret = loadRet.get().get("DateTimeOriginal");
          if (ret == null) ret = loadRet.get().get("DateTime");
        } else {
          ret = null;          
        }
      }

      if (ret != null && !ret.isEmpty())
      {
        // Formats are tried in order and the first that parses wins; text no format accepts is
        // logged and yields null.
        for (String formatStr : MetaTags.DATE_FORMATS)
        {
          try
          {
            SimpleDateFormat sdf = new SimpleDateFormat(formatStr);
            return sdf.parse(ret);
          } catch (ParseException px)
          {
            // ignore
          }
        }
        Log.e(BookAssistent.class, "Unknown date format " + ret);
        return null;
      } else
      {
        return null;
      }


    } catch (Throwable e)
    {
      // Any failure along the way yields null, so callers fall back to other timestamps.
      e.printStackTrace();
      return null;
    }

  }
  
  private static WizardImageItem convertToWizardImageItem(DataSourcePool pool,Id id)
  {
    try
    {
      
      // Only Regular entries become items; others give null, as does any failure while reading the
      // entry.
      DTO dto = DS.get(pool, id).get();
      
      Result entryType = dto.get(DTEntryType.class);
      
      if (entryType.get() == DTEntryType.EntryType.Regular)
      {
        WizardImageItem item = new WizardImageItem();
        item.setImageName(id.toString());

        try
        {
          // Timestamp sources in order: EXIF capture date, the stored last-modified attribute,
          // then the local file's modification time.
          Date date = readExifDate(pool,id);
          if (date != null) {
            item.setTimestamp(date.getTime());
          } else {
            Result lastModified = dto.get(DTLastMod.class);
            
            if (lastModified.isOk()) {
              item.setTimestamp((Long) lastModified.get());
              
            } else {
              File f = DS.provideLocalFile(pool,id);
              if (f != null) {
                // File.lastModified returns 0 for a missing or unreadable file, so such an item
                // gets timestamp 0.
                item.setTimestamp(f.lastModified());
              }
              else throw new RuntimeException("This vdo doesnt has OperationLocalFile abstraction, provide new code!");
            }
          }

          return item;
        } catch (Exception e)
        {
          // Failing to find any timestamp drops the item with a warning instead of stopping the
          // whole conversion.
          Log.w(BookAssistent.class, "Vdo cannot be evaluated " + id.toString(), e);
          return null;
        }
      } else
      {
        return null;
      }

    } catch (Throwable e)
    {
      Log.w(BookAssistent.class, "Invalid id " + id.toString(), e);
      e.printStackTrace();
      return null;
    }
  }

  private static void utilReduceImagesPerPage(List<ClusterInfo> clusters, int maxItemsPerPage) throws InterruptedException
  {
    // for each page not more than maximum
    while (true)
    {

      if (Thread.currentThread().isInterrupted()) throw new InterruptedException();

      int size = clusters.size();

      // With fewer than two clusters there is no neighbour to merge with.
      if (size < 2) return;
      boolean reduced = false;
      for (int i = 0; i < size; i++)
      {
        ClusterInfo cluster = clusters.get(i);
        ListIterator<List<WizardImageItem>> iterator = cluster.getItemsPerPageLists().listIterator();

        boolean reducable = false;
        while (iterator.hasNext())
        {
          List<WizardImageItem> value = iterator.next();
          if (value.size() > maxItemsPerPage)
          {
            reducable = true;
            break;
          }
        }

        if (reducable)
        {
          // Short-circuit means size is only decremented when i > 0; the test then checks that i
          // is not the last index. The loop breaks right after, so the changed size is not used
          // again.
          if (i > 0 && i < --size)
          { // have a left and right side
            ClusterInfo prevCluster = clusters.get(i - 1);
            float photosPerPage = (prevCluster.getImages().size() / (float) prevCluster.getItemsPerPageLists().size());
            ClusterInfo nextCluster = clusters.get(i + 1);
            float photosPerPageLeft = (nextCluster.getImages().size() / (float) nextCluster.getItemsPerPageLists().size());
            // Merges toward the neighbour with fewer photos per page; prev 6 photos on 3 pages (2)
            // against next 8 on 2 pages (4) merges the cluster into prev.
            if (photosPerPage < photosPerPageLeft)
            { // larger page is merged into smaller page
              int allPages = utilCombineClusters(clusters, i - 1, i);
              utilCalculatioItemDistribution(prevCluster, allPages);
            } else
            {
              int allPages = utilCombineClusters(clusters, i, i + 1);
              utilCalculatioItemDistribution(cluster, allPages);
            }


          } else
          {
            if (i == 0)
            {
              // The first cluster takes in the next one; the last cluster is merged into the
              // previous one.
              utilCalculatioItemDistribution(cluster, utilCombineClusters(clusters, i, i + 1));
            } else
            { // join with prev if only last cluster is left
              int allPages = utilCombineClusters(clusters, i - 1, i);
              utilCalculatioItemDistribution(clusters.get(i - 1), allPages);
            }
          }
          // Each pass turns two clusters into one, so the loop ends after at most size minus one
          // merges.
          reduced = true;
          break;
        }
      }
      if (!reduced)
      { // there could be an overflow of the last page, but we cant do anything
        // No cluster has an overfull page, or the only overfull pages remain after all merges.
        return;
      }
    }
  }

  private static void utilCalculatioItemDistribution(ClusterInfo cluster, int nPages) throws InterruptedException
  {
    List<WizardImageItem> srcList = cluster.getImages();
    int nItems = srcList.size();
    List<List<WizardImageItem>> destList = cluster.getItemsPerPageLists();
    while (nPages > 0 && nItems > 0)
    {

      if (Thread.currentThread().isInterrupted()) throw new InterruptedException();

      // Each page takes the rounded share of what remains, at least 1; 7 items on 3 pages give 2,
      // then round(2.5) = 3, then 2. The last page takes round(n/1), so all items are used
      // whenever nPages is at least 1.
      int itemsPerPage = Math.max(Math.round(nItems / (float) nPages), 1);
      List<WizardImageItem> page = new ArrayList<WizardImageItem>();
      for (int i = 0; i < itemsPerPage; i++)
      {
        // Items are removed from the images list as they are placed, so the cluster's images end
        // empty and callers rebuild them from the page lists.
        page.add(srcList.remove(0));
      }
      destList.add(page);
      nPages--;
      nItems -= itemsPerPage;
    }
  }

  private static int utilCombineClusters(List<ClusterInfo> cluster, int destIndex, int srcIndex) throws InterruptedException
  {

    // Joins src into dest: dest's images become the photos of dest's pages followed by src's
    // pages, dest's page lists are cleared for redistribution, and the combined page count is
    // returned.
    ClusterInfo dest = cluster.get(destIndex);
    ClusterInfo src = cluster.get(srcIndex);

    int nPages = dest.getItemsPerPageLists().size() + src.getItemsPerPageLists().size();
    List<WizardImageItem> newItemList = new ArrayList<WizardImageItem>();
    for (List<WizardImageItem> a : dest.getItemsPerPageLists())
    {
      if (Thread.currentThread().isInterrupted())throw new InterruptedException();
      newItemList.addAll(a);
    }
    for (List<WizardImageItem> a : src.getItemsPerPageLists())
    {
      if (Thread.currentThread().isInterrupted())throw new InterruptedException();
      newItemList.addAll(a);
    }

    dest.setImages(newItemList);
    dest.getItemsPerPageLists().clear();
    // Clusters after srcIndex shift down by one position.
    cluster.remove(srcIndex);
    return nPages;
  }

  public void fixAreasBleedmargin(List<Area> areas, RectF safeRect, RectF cutRect) throws IOException, InterruptedException
  {

    RectF borders = new RectF();
    // Image areas with an edge outside the safe rectangle get that edge moved onto the cut edge,
    // while the opposite edge stays put. Example: top -10, safe top 5, cut top 0 gives gap 10; the
    // box moves down 10 and bottom is pulled back, so top becomes 0 and the height shrinks by 10.
    for (Area a : areas)
    {
      if (Thread.currentThread().isInterrupted())throw new InterruptedException();
      
      if (a.getType().equals(AreaType.Image))
      {
        a.get(borders);
        boolean changed = false;
        // Checks run in order on the updated box, so an area outside both top and bottom has both
        // edges set to the cut lines.
        if (borders.top < safeRect.top)
        {
          float gap = cutRect.top - borders.top;
          borders.offset(0, gap);
          borders.bottom -= gap;
          changed = true;
        }


        if (borders.bottom > safeRect.bottom)
        {
          float gap = cutRect.bottom - borders.bottom;
          borders.offset(0, gap);
          borders.top -= gap;
          changed = true;
        }


        if (borders.left < safeRect.left)
        {
          float gap = cutRect.left - borders.left;
          borders.offset(gap, 0);
          borders.right -= gap;
          changed = true;
        }
        if (borders.right > safeRect.right)
        {
          float gap = cutRect.right - borders.right;
          borders.offset(gap, 0);
          borders.left -= gap;
          changed = true;
        }


        if (changed)
        {
          // The area's shape changed, so the image is cropped centrally again to its rotated size.
          a.set(borders);
          AreaImage ai = a.getAbstraction(AreaImage.class);

          Dimension dim = UtilBitmap.decodeInfo(SkiaGraphics.getInstance(), mProjectPool, ai.getImage(), new BitmapLookAndFeel.LoadFlag[0]).get().getRotatedSize();
          UtilWDYPPM.scale_cropCenter(dim, ai);
        }
      }
    }

  }

  // ratio of the larger to the smaller aspect, always >= 1
  private float aspectError(float a, float b)
  {
    // Worked: (1.5, 1.0) gives 1.5 and (0.75, 1.5) gives 2.0; equal aspects give 1.
    if (a < b)
    {
      float tmp = b;
      b = a;
      a = tmp;
    }
    return a / b;
  }

  /**
   * Per-photo data used for scoring: the data-source id parsed from the item's name and image
   * metadata computed once when the entry is made.
   */
  public static class PhotoEntry
  {
    Id vdo;
    WizardImageItem item;
    AccessId src;
    ImageMeta meta;

    /**
     * Throws for a null item or when no metadata can be computed; getMetas turns both into null.
     */
    PhotoEntry(AccessId src, WizardImageItem item, FaceDetector fd, AutoGeneratorConfig config) throws Exception
    {
      this.item = item;
      if (item == null) throw new IllegalArgumentException("null item");
      this.src = src;
      this.vdo = Id.parse(item.getImageName()).get();
      if (config.bUseFaceDetection)
      {
        // With face detection on, metadata comes from analysing faces at the configured image
        // width; otherwise unevaluated metadata is used.
        meta = ImageEvaluator.evaluateFaces(fd, src, vdo, config.iFaceDetectorImageWidth);
      } else
      {
        meta = ImageEvaluator.unevaluated(src, vdo);
      }
      if (meta == null) throw new Exception("Error accquiring meta for " + item.getImageName());
    }

    public static String generateKey(WizardImageItem item)
    {
      // Example: timestamp 1500 and name "x" give "1500!:!x"; the same item must produce the same
      // key in getWizardItems and in layout.
      return item.getTimestamp() + "!:!" + item.getImageName();
    }

  }

  /**
   * One node of the template search: a template, the photos placed so far in slot order, and their
   * summed cost.
   */
  private static class TemplateChoice
  {
    List<PhotoEntry> photoPermutation;
    Template template;
    float degreeOfFitness;
    /**
     * Serial source shared by all choices; incremented under the class lock so concurrent
     * constructors get distinct ids.
     */
    static long lastid = Long.MIN_VALUE;
    long id;
    TemplateChoice()
    {
      synchronized(TemplateChoice.class)
      {
        this.id = lastid++; // as object identity changes while re-ordering in a tree structure
      } // how ever we e.g. change the photo list during a test, but should obtain the same order
        // every time to prevent an exception in the set tree implementation, finally here we are
    }
  }

  public static class AutoGeneratorConfig
  {
    /**
     * Selects the clustering used by computeClusters: HIERARCHICAL goes to
     * computeClustersHierarchical, any other value to time-gap clustering.
     */
    enum ClusteringAlgo
    {
      CLUSTERING_EQUIDISTANT,
      CLUSTERING_HIERARCHICAL
    }

    ;

    public int iFaceDetectorImageWidth = 480;
    public float wImageAreaAspect = 1;
    /**
     * Weight of the area-of-interest term; the default 0 makes scoring depend on image aspect
     * alone.
     */
    public float wInterestingAreaAspect = 0;
    public boolean bUseFaceDetection = true; // disabling does not compare faces with template areas
    public ClusteringAlgo eClustering = ClusteringAlgo.CLUSTERING_HIERARCHICAL;

    public AutoGeneratorConfig(float wImageAreaAspect, boolean bUseFaceDetection, float wInterestingAreaAspect)
    {
      this.wImageAreaAspect = wImageAreaAspect;
      this.bUseFaceDetection = bUseFaceDetection;
      this.wInterestingAreaAspect = wInterestingAreaAspect;
    }

    public AutoGeneratorConfig()
    {
    }
  }

  /**
   * A run of items with the mean, minimum and maximum of their timestamps; instances are immutable
   * in size except through set, reduceStart and reduceEnd.
   */
  static class HierarchicalCluster
  {
    /**
     * Mean timestamp, using integer division; 0 for an empty cluster.
     */
    long mCenter;

    WizardImageItem[] mItems;
    long mMin = Long.MAX_VALUE, mMax = Long.MIN_VALUE, mSpan;

    /**
     * Copies items i to j-1 of src.
     */
    public HierarchicalCluster(WizardImageItem[] src, int i, int j)
    {
      set(src, i, j);
    }

    /**
     * A null src means the cluster holds only the given items.
     */
    public HierarchicalCluster(WizardImageItem[] src, WizardImageItem... items)
    {
      set(src, 0, src != null ? src.length : 0, items);
    }

    public void set(WizardImageItem[] src, int i, int j, WizardImageItem... append)
    {
      // Copies src from i to j-1 followed by append and recomputes the statistics; timestamps 10,
      // 20, 30 give center 20, min 10, max 30 and span 20.
      mCenter = 0;
      mMin = Long.MAX_VALUE;
      mMax = Long.MIN_VALUE;
      int dest;
      if (src != null)
      {
        // The old array stays reachable through src, so copying from it after mItems is replaced
        // works; reduceStart and reduceEnd pass mItems itself.
        mItems = new WizardImageItem[(j - i) + append.length];
        dest = 0;
        for (; i < j; i++)
        {
          mItems[dest] = src[i];
          long t = src[i].getTimestamp();

          mCenter += t;
          mMin = Math.min(mMin, t);
          mMax = Math.max(mMax, t);

          dest++;
        }
      } else
      {
        mItems = new WizardImageItem[append.length];
        dest = 0;
      }

      for (int k = 0; k < append.length; k++)
      {
        mItems[dest + k] = append[k];
        long t = append[k].getTimestamp();
        mCenter += t;
        mMin = Math.min(mMin, t);
        mMax = Math.max(mMax, t);
      }

      if (mItems.length > 0)
      {
        mCenter /= mItems.length;
      }

      mSpan = mMax - mMin;
    }

    /**
     * decrements the set by one at first position
     * and returns the item
     */
    public WizardImageItem reduceStart()
    {
      // Throws ArrayIndexOutOfBoundsException on an empty cluster; the remaining items are copied
      // into a new array.
      WizardImageItem ret = mItems[0];
      set(mItems, 1, mItems.length);
      return ret;
    }

    public WizardImageItem reduceEnd()
    {
      // Removes and returns the last item; an empty cluster throws ArrayIndexOutOfBoundsException.
      WizardImageItem ret = mItems[mItems.length - 1];
      set(mItems, 0, mItems.length - 1);
      return ret;
    }

    static HierarchicalCluster join(HierarchicalCluster a, HierarchicalCluster b)
    {
      // The new cluster holds a's items followed by b's; neither input is changed.
      return new HierarchicalCluster(a.mItems, b.mItems);
    }
  }
}
