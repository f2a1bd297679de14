package de.brilaro.cewe.project.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brilaro.wdg.RectF;
import de.brilaro.cewe.book.ProjectDocumentBook;
import de.brilaro.cewe.project.check.issues.AreaEmptyIssue;
import de.brilaro.cewe.project.check.issues.ImageAccessIssue;
import de.brilaro.cewe.project.check.issues.PageEmptyIssue;
import de.brilaro.cewe.project.check.issues.ProjectEmptyIssue;
import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ProjectCheckTest {

    private static ProjectDocumentBook book() {
        ProjectDocumentBook doc = ProjectDocumentBook.createEmpty();
        for (GroupId g : new GroupId[]{GroupId.Cover, GroupId.getDoublePage(1)}) {
            doc.addGroup(g);
        }
        doc.putPlane(GroupId.Cover, PlaneType.SinglePageCut, new Plane(new RectF(0, 0, 2000, 1000)));
        doc.putPlane(GroupId.getDoublePage(1), PlaneType.LeftPageCut, new Plane(new RectF(0, 0, 1000, 1000)));
        doc.putPlane(GroupId.getDoublePage(1), PlaneType.RightPageCut, new Plane(new RectF(1000, 0, 2000, 1000)));
        return doc;
    }

    private static long count(List<Issue> issues, Class<?> type) {
        return issues.stream().filter(type::isInstance).count();
    }

    /** Check of a book: empty pages and placeholders are found, and an image that cannot be read. */
    @Test
    public void emptyPagesPlaceholdersAndUnreadableImages() throws Exception {
        File dir = Files.createTempDirectory("check").toFile();
        DataSourcePool pool = DataSourcePool.create(VFS.subDataSource("photos", dir).get());
        ProjectDocumentBook doc = book();
        Area placeholder = doc.addArea(GroupId.Cover, SubGroupId.USER(), "empty", AreaType.Image);
        placeholder.set(new RectF(100, 100, 500, 500));
        Area photo = doc.addArea(GroupId.getDoublePage(1), SubGroupId.USER(), "photo", AreaType.Image);
        photo.set(new RectF(100, 100, 500, 500));
        photo.getAbstraction(AreaImage.class).setImage(Id.create("photos", "missing.jpg"));

        List<Issue> issues = ProjectCheck.check(new CheckContext(pool, 0, false), doc, null, null);

        assertEquals(1, count(issues, AreaEmptyIssue.class));
        // the cover's only area is empty, and the right page of the spread holds nothing
        assertEquals(2, count(issues, PageEmptyIssue.class));
        assertEquals(1, count(issues, ImageAccessIssue.class));
        assertEquals(0, count(issues, ProjectEmptyIssue.class));
        ImageAccessIssue access = (ImageAccessIssue) issues.stream().filter(ImageAccessIssue.class::isInstance).findFirst().get();
        assertEquals(Id.create("photos", "missing.jpg"), access.getDataSourceId());
        assertEquals(GroupId.getDoublePage(1), access.getGroupId());
    }

    /** A book without any content is reported as empty project. */
    @Test
    public void projectWithoutContentIsEmpty() throws Exception {
        List<Issue> issues = ProjectCheck.check(new CheckContext(DataSourcePool.create(), 0, false), book(), null, null);
        assertEquals(1, count(issues, ProjectEmptyIssue.class));
        assertTrue(count(issues, PageEmptyIssue.class) == 3);
    }
}
