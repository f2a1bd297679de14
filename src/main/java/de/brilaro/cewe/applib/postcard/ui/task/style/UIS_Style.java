package de.brilaro.cewe.applib.postcard.ui.task.style;

import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IGraphics;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.modules.AbsCWMWorkspace;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.postcard.CWProjectPostcard;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.Layout;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.projectmanager.meta.DTProjectStatus;
import de.brilaro.wdg.android.AndroidGraphics;

import java.io.File;
import java.util.List;
import java.util.TreeSet;

import org.slf4j.LoggerFactory;

import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSourcePool;

/**
 * The style step of a postcard: the user picks how many photos the front shows (the photo counts
 * of the front layouts of the postcard's construction manual); the postcard is made with that
 * layout and opened in the editor.
 */
public class UIS_Style extends AbsUIS<UIController<?>, WDYActivity> {

    private final int mArticleId;
    private final LinearLayout mRoot;

    public UIS_Style(UIController<?> controller, int articleId) throws SwitchingException {
        super(controller, "postcard style");
        mArticleId = articleId;
        mRoot = new LinearLayout(getContext());
        mRoot.setOrientation(LinearLayout.VERTICAL);
        for (int count : getPhotoCounts(controller.getCEWE().getModule(CWMResources.class).getFactory(), articleId)) {
            Button b = new Button(getContext());
            b.setText(getContext().getResources().getQuantityString(de.brilaro.cewe.applib.core.R.plurals.postcard_style_photos, count, count));
            b.setOnClickListener(v -> create(count));
            mRoot.addView(b);
        }
        addView(mRoot);
    }

    /**
     * The distinct photo counts of the front layouts of the article, smallest first.
     */
    public static TreeSet<Integer> getPhotoCounts(CWResources resources, int articleId) {
        TreeSet<Integer> counts = new TreeSet<>();
        try {
            List<Layout> layouts = resources.getConstructionManualsProvider().getConstructionManualDirectPostcard(articleId).getLayouts();
            if (layouts != null) {
                for (Layout l : layouts) {
                    if (GroupId.ImageSide.name().equals(l.getGroupId())) {
                        counts.add(l.getPhotos());
                    }
                }
            }
        } catch (Exception e) {
            LoggerFactory.getLogger(UIS_Style.class).warn("no postcard manual {}", articleId, e);
        }
        return counts;
    }

    private void create(int photoCount) {
        CWWorkspace workspace = getCEWE().getModule(AbsCWMWorkspace.class).getWorkspace();
        Result<CWProjectPostcard, DSErr> created = workspace.create(CWProjectPostcard.class, "", DTProjectStatus.ProjectStatus.Normal);
        if (created.hasErr()) {
            created.logErr();
            return;
        }
        CWProjectPostcard postcard = created.get();
        try {
            postcard.initEmpty(mArticleId, "postcard", photoCount, null);
        } catch (Exception e) {
            LoggerFactory.getLogger(getClass()).error("postcard not made", e);
            workspace.remove(postcard.getId()).logErr();
            postcard.destroy();
            return;
        }
        ProjectSpecifics.switchToUISPostcard(UIStates.UIDirection.Forward, getController(), "postcard style", postcard, true, false);
    }

    /**
     * Renders the front of a postcard of each postcard article and front photo count at 256 px
     * into "postcard_style" on the external storage (postcard_style_&lt;article&gt;_&lt;count&gt;.jpg).
     */
    public static void renderAllStyleTemplates(UIController controller) {
        File out = new File(Environment.getExternalStorageDirectory(), "postcard_style");
        out.mkdirs();
        CWResources resources = controller.getCEWE().getModule(CWMResources.class).getFactory();
        CWWorkspace workspace = controller.getCEWE().getModule(AbsCWMWorkspace.class).getWorkspace();
        for (int articleId : resources.getArticleProvider().getArticles(ArticleCategory.DirectPostcard)) {
            for (int count : getPhotoCounts(resources, articleId)) {
                Result<CWProjectPostcard, DSErr> created = workspace.create(CWProjectPostcard.class, "style", DTProjectStatus.ProjectStatus.Hidden);
                if (created.hasErr()) {
                    created.logErr();
                    continue;
                }
                CWProjectPostcard postcard = created.get();
                try {
                    postcard.initEmpty(articleId, "style", count, null);
                    ImageController ic = ImageController.create(AndroidGraphics.getInstance(),
                            DataSourcePool.merge(controller.getGlobalVFSPool(), postcard.getDSPool()));
                    PRE_Cewe engine = new PRE_Cewe(controller, ic, AreaHelper.CreateWithProject(postcard), null);
                    try {
                        engine.setProject(postcard);
                        IBitmap b = AndroidGraphics.getInstance().createBitmap(256, 256);
                        try {
                            if (engine.drawGroupPreview(AndroidGraphics.getInstance().createCanvas(b), GroupId.ImageSide, 256, 256, null)) {
                                b.getGraphics().encodeFile(b, new File(out, "postcard_style_" + articleId + "_" + count + ".jpg"),
                                        IGraphics.IImageFormat.JPEG, 95);
                            }
                        } finally {
                            b.destroy();
                        }
                    } finally {
                        engine.destroy();
                    }
                } catch (Exception e) {
                    LoggerFactory.getLogger(UIS_Style.class).warn("postcard style not rendered", e);
                } finally {
                    workspace.remove(postcard.getId()).logErr();
                    postcard.destroy();
                }
            }
        }
    }

    @Override
    public String getName() {
        return "postcard style";
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mRoot.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        mRoot.layout(left, top, right, bottom);
    }
}
