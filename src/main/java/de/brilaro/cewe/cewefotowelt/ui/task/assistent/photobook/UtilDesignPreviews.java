/*
 * Builds lists of design-style preview images for an article and maps preview ids back to style
 * ids and metadata. Offline previews come from locally present design styles, and online previews
 * come from the "SourceOnlineAssets" data source. Both list methods take the preview orientation
 * from the article's categories and order the previews best first. They wrap the ids in a FileList
 * and wait for setFiles. The online path nests two levels of forked jobs: one per design category,
 * and inside each, one per style. getPreviewId turns a preview id back into its style id, and the
 * other lookups build on it.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.assistent.photobook;

import android.support.annotation.NonNull;

import de.brilaro.android.filelist.FileList;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.util.DesignCategory;
import de.brilaro.cewe.cewefotowelt.ui.task.util.UtilDesignCategories;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.resources.dlp.DLCManager.DesignStyleMeta;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.ds.onlineassets.DataSourceOnlineAssetsTransaction.PreviewOrientation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import std.Result;
import std.annotations.NotInMain;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTRating;
import std.datasource.abstractions.dao.DTTags;
import std.datasource.abstractions.dao.Id;
import std.datasource.implementations.DataSourceCache;

public class UtilDesignPreviews {


    @NotInMain
    public static Result<FileList, DSErr> getOfflineDesignPreviews(UIController controller, final int idArticle) {
        PreviewOrientation orientation = getPreviewOrientation(controller, idArticle);
        List<Id> files = new ArrayList<>();

        try {
            List<DesignStyleMeta> allDesignMetas = Arrays.asList(controller.getCEWE().getModule(CWMResources.class).getFactory()
                    .getDlcManager().getAllLocallyPresentDesignStyles());
            Collections.sort(allDesignMetas, new Comparator<DesignStyleMeta>() {
                @Override
                public int compare(final DesignStyleMeta lhs, final DesignStyleMeta rhs) {
                    if (lhs.getScore() < rhs.getScore()) {
                        return 1;
                    }
                    if (lhs.getScore() > rhs.getScore()) {
                        return -1;
                    }
                    return 0;
                }
            });

            for (DesignStyleMeta meta : allDesignMetas) {
                if (!(meta.getStylePreviews().isEmpty() || !meta.isVisible())) {
                    if ((meta.getSupportedArticles().isEmpty() || (meta.getSupportedArticles().isEmpty()) || meta.getSupportedArticles().contains(idArticle))) {
                        if (meta.getStylePreviews().get(orientation) != null && !meta.getStylePreviews().get(orientation).isEmpty()) {
                            files.add(meta.getStylePreviews().get(orientation).get(0));
                        }
                    }
                }
            }
        }
        catch (IOException | InterruptedException e) {
            return Result.err(DSErr.auto(e));
        }

        FileList fileList = new FileList();
        // Waits for the file list to take the ids before returning it.
        fileList.setFiles(files).await();
        return Result.ok(fileList);
    }

    @NotInMain
    public static Result<FileList, DSErr> getOnlineDesignPreviews(UIController controller, int idArticle) throws InterruptedException {
        PreviewOrientation orientation = getPreviewOrientation(controller, idArticle);

        Result<List<DesignCategory>, DSErr> designCatsResult = UtilDesignCategories.getDesignCategories(controller, idArticle);
        if (designCatsResult.hasErr()) {
            return Result.castErr(designCatsResult);
        }

        List<DTO> previews = new ArrayList<>();
        List<Forked.Job> previewsJob = new ArrayList<>(designCatsResult.get().size());

        for (DesignCategory designCat : designCatsResult.get()) {
            previewsJob.add(() -> {
                ISourceManager.ISource onlineAssetsSource = SM.get().getSourceBySourceId("SourceOnlineAssets").get();
                DataSource dataSource = onlineAssetsSource.getDataSource();

                // The category's listing id is made from the data source id, the category id and
                // the product.
                Id id = Id.create(dataSource.getId(), designCat.getId(), designCat.getProduct());
                Result<List<DTO>, DSErr> designStylesResult = DS.list(dataSource, id);
                if (designStylesResult.isOk()) {
                    List<Forked.Job> previewJobs = new ArrayList<>(designStylesResult.get().size());

                    for (DTO designStyle : designStylesResult.get()) {
                        // Each style job fetches its preview at index 0. The shared previews list
                        // is locked because these jobs run concurrently. Each found preview is
                        // also written to the data-source cache when one is present.
                        previewJobs.add(() -> {
                            Result<DTO, DSErr> preview = getPreviewWithIndex(controller, orientation, designStyle.get(DTId.class)
                                    .get(), 0);
                            if (preview.isOk()) {
                                synchronized (previews) {
                                    previews.add(preview.get());
                                    if (SM.getDSP().getCache().isPresent()) {
                                        DataSourceCache.putDTO(SM.getDSP().getCache().get(), preview.get()).logErr();
                                    }
                                }
                            }
                        });
                    }

                    Forked.forked(previewJobs, 4);
                }
                else {
                    // A missing category (ResourceNotFound) just adds no previews. Any other error
                    // is thrown as RuntimeException, and the catch around the outer Forked.forked
                    // turns a RuntimeException into an error result.
                    if (designStylesResult.getErr().getType() != DSErr.DSErrType.ResourceNotFound) {
                        throw new RuntimeException(designStylesResult.getErr().asException());
                    }
                }
            });
        }

        try {
            Forked.forked(previewsJob, 2);
        }
        catch (RuntimeException | InterruptedException e) {
            return Result.err(DSErr.auto(e));
        }

        // Rating is highest first, and a preview without a rating counts as 0. For example,
        // ratings 3, none, 8 give the order 8, 3, none.
        Collections.sort(previews, (lhs, rhs) -> {
            long rhsRating = 0l;
            long lhsRating = 0l;

            if (lhs.get(DTRating.class).isOk()) {
                lhsRating = lhs.get(DTRating.class).get();
            }
            if (rhs.get(DTRating.class).isOk()) {
                rhsRating = rhs.get(DTRating.class).get();
            }
            return Long.valueOf(rhsRating).compareTo(lhsRating);
        });

        List<Id> filesList = new ArrayList<>();
        for (DTO dto : previews) {
            // Only previews that carry a DTId become entries in the file list.
            if (dto.getAbstraction(DTId.class).isOk()) {
                filesList.add(dto.getAbstraction(DTId.class).get().getValue());
            }
        }

        FileList fileList = new FileList();
        fileList.setFiles(filesList).await();

        return Result.ok(fileList);
    }

    /**
     * Normalizes id to the style id, then appends the orientation and the index as two child
     * segments. For example, style id segments a, b with index 0 become a, b, <orientation>, 0. It
     * then fetches that entry from the online-assets source.
     */
    public static Result<DTO, DSErr> getPreviewWithIndex(UIController controller, PreviewOrientation orientation, Id id,
                                                         int index) {
        ISourceManager.ISource onlineAssetsSource = SM.get().getSourceBySourceId("SourceOnlineAssets").get();
        DataSource dataSource = onlineAssetsSource.getDataSource();

        id = getPreviewId(controller, orientation, id);

        Id previewId = Id.createChild(id, orientation.toString(), index + "");
        return DS.get(dataSource, previewId);
    }

    /**
     * The last segment of the normalized style id serves as the design element id, which
     * findMetaForId compares with local metadata.
     */
    public static String getDesignElementId(UIController controller, PreviewOrientation orientation, Id id) {

        id = getPreviewId(controller, orientation, id);
        return id.getLastSegment();
    }

    /**
     * Landscape wins over Portrait, and Portrait wins over Quadratic. An article with none of
     * these gets PORTRAIT, and an unknown article throws RuntimeException.
     */
    public static PreviewOrientation getPreviewOrientation(UIController controller, int idArticle) {

        ArticleProvider articleProvider = controller.getCEWE().getModule(CWMResources.class).getFactory()
                .getArticleProvider();
        try {
            List<ArticleCategory> articleCategories = articleProvider.getArticleCategories(idArticle);
            if (articleCategories.contains(ArticleCategory.Landscape)) {
                return PreviewOrientation.LANDSCAPE;
            }

            if (articleCategories.contains(ArticleCategory.Portrait)) {
                return PreviewOrientation.PORTRAIT;
            }

            if (articleCategories.contains(ArticleCategory.Quadratic)) {
                return PreviewOrientation.SQUARE;
            }
        }
        catch (EntityNotFoundException e) {
            throw new RuntimeException("The selected article is not supported!");
        }

        return PreviewOrientation.PORTRAIT;
    }

    @NonNull
    private static Id getPreviewId(UIController controller, PreviewOrientation orientation, Id id) {
        // Online-asset ids whose second-to-last segment is the orientation name are preview ids of
        // the form style, orientation, index. These lose two segments; other online-asset ids are
        // left unchanged. Ids from any other source always lose their last segment. A shortened id
        // is rebuilt under the resources data source id, not its original one. For example, a, b,
        // <orientation>, 0 becomes a, b.
        boolean isOnlineAssets = id.getDataSourceId().equals("onlineassets");
        int diff = isOnlineAssets ? 2 : 1;
        if (isOnlineAssets) {
            if (!id.getSegment(id.getSegmentCount() - 2).equals(orientation.toString())) {
                diff = 0;
            }
        }

        if (diff > 0) {
            String[] segments = new String[id.getSegmentCount() - diff];
            for (int i = 0; i < id.getSegmentCount() - diff; i++) {
                segments[i] = id.getSegment(i);
            }
            id = Id.create(controller.getCEWE().getModule(CWMResources.class).getFactory().getResources().getId(), segments);
        }
        return id;
    }

    public static DesignStyleMeta findMetaForId(UIController controller, PreviewOrientation orientation, Id id) {
        // Linear search over the locally present styles that returns the first one with the same
        // design element id. It returns null when none matches or when IOException or
        // InterruptedException occurs.
        DLCManager dlcManager = null;
        try {
            dlcManager = controller.getCEWE().getModule(CWMResources.class).getFactory().getDlcManager();

            String designElementId = getDesignElementId(controller, orientation, id);
            for (DesignStyleMeta meta : dlcManager.getAllLocallyPresentDesignStyles()) {
                if (meta.getDesignElementId().equals(designElementId)) {
                    return meta;
                }
            }
        }
        catch (IOException | InterruptedException e) {
        }
        return null;
    }

    private static List<Id> getAdditionalPreviewIds(UIController controller, PreviewOrientation orientation, DTO designStyle) {
        // Reads the count from a tag that starts with "style_preview_count-<lower-case
        // orientation>", taking the number after its last dash. If several tags match, the last
        // one wins. For example, a count of 3 fetches indices 1 and 2, because index 0 is the main
        // preview. A count of 0 or 1 fetches nothing, and a non-numeric suffix throws
        // NumberFormatException.
        String previewTag = "style_preview_count-" + orientation.toString().toLowerCase();
        Result<DTTags, DSErr> tagsResult = designStyle.getAbstraction(DTTags.class);
        int count = 0; // first default preview does not count so everything starting by 1 must be considered
        if (tagsResult.isOk()) {
            DTTags tags = tagsResult.get();
            for (String tag : tags.getValue()) {
                if (tag.startsWith(previewTag)) {
                    int lastDashIndex = tag.lastIndexOf('-');
                    count = Integer.valueOf(tag.substring(lastDashIndex + 1, tag.length()));
                }
            }
        }

        List<Id> previews = new ArrayList<>();

        Id id = designStyle.get(DTId.class).get();
        for (int i = 1; i < count; i++) {
            Result<DTO, DSErr> previewResult = getPreviewWithIndex(controller, orientation, id, i);
            if (previewResult.isOk()) {
                previews.add(previewResult.get().get(DTId.class).get());
            }
            else {
                // A preview that fails to load is printed and skipped, so the list can be shorter
                // than count minus one.
                DSErr err = previewResult.getErr();
                err.print();
            }
        }

        return previews;
    }

    /**
     * Starts with the style's own id. Online-asset styles get their extra previews appended. Other
     * styles are replaced by all local previews for the orientation when matching metadata is
     * found; otherwise the style id alone is returned.
     */
    public static List<Id> getPreviewIds(UIController controller, PreviewOrientation orientation, DTO style) {
        List<Id> previewIds = new ArrayList<>();
        previewIds.add(style.get(DTId.class).get());

        if (style.getDataSourceId().equals("onlineassets")) {
            previewIds.addAll(getAdditionalPreviewIds(controller, orientation, style));
        }
        else {
            DesignStyleMeta meta = findMetaForId(controller, orientation, style.get(DTId.class).get());
            if (meta != null) {
                previewIds.clear();
                previewIds.addAll(meta.getStylePreviews().get(orientation));
            }
        }

        return previewIds;
    }
}
