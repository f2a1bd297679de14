package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks;

import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.RectF;

import java.util.Arrays;
import java.util.List;

import std.datasource.DataSourcePool;

import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;

/**
 * Base of the editor's engine tasks (render, touch). Holds the project and the shown group, the
 * view port size and the view matrix mapping project (view) coordinates to window pixels:
 * window = view * mViewMatrixS + (mViewMatrixX, mViewMatrixY).
 */
public abstract class AbsEngineTask
{
	protected final IGraphics mGraphics;

	protected CWProject<ProjectDocument> mProject;
	protected GroupId mPrjGroupId;

	protected final IMatrix mViewMatrix;
	protected float mViewMatrixS = 1f;
	protected float mViewMatrixX;
	protected float mViewMatrixY;

	protected int mViewPortWidth;
	protected int mViewPortHeight;

	private int mProjectRotation;
	private UtilWDYPPM.Orientation mOrientation = UtilWDYPPM.Orientation.DEFAULT;

	protected AbsEngineTask(IGraphics graphics)
	{
		mGraphics = graphics;
		mViewMatrix = graphics.createMatrix();
	}

	/** Shows the given project (its groups are picked per draw, e.g. for previews). */
	@SuppressWarnings("unchecked")
	public void setProject(CWProject<?> project)
	{
		mProject = (CWProject<ProjectDocument>) project;
		invalidate();
	}

	/** The group (page or spread) shown. */
	public void setProjectGroup(GroupId groupId)
	{
		mPrjGroupId = groupId;
		invalidate();
	}

	public void setViewPort(int width, int height)
	{
		mViewPortWidth = width;
		mViewPortHeight = height;
	}

	public float getViewMatrixScale()
	{
		return mViewMatrixS;
	}

	public float getViewMatrixX()
	{
		return mViewMatrixX;
	}

	public float getViewMatrixY()
	{
		return mViewMatrixY;
	}

	/** Takes over the view matrix: uniform scale s and translation (x, y). */
	public void setViewMatrix(float s, float x, float y)
	{
		mViewMatrixS = s;
		mViewMatrixX = x;
		mViewMatrixY = y;
		mViewMatrix.setValues(new float[]{s, 0, x, 0, s, y, 0, 0, 1});
	}

	public void setProjectOrientation(UtilWDYPPM.Orientation orientation)
	{
		if (orientation != mOrientation)
		{
			mOrientation = orientation;
			onProjectOrientationChanged(orientation);
		}
	}

	protected void onProjectOrientationChanged(UtilWDYPPM.Orientation orientation)
	{
		invalidate();
	}

	public CWProject<ProjectDocument> getProject()
	{
		return mProject;
	}

	/** The project's document model. */
	protected ProjectDocument getData()
	{
		return mProject.getModel().get();
	}

	/** The data sources the project's files (photos, drawings) are read from. */
	protected DataSourcePool getVFSPool()
	{
		return mProject.getDSPool();
	}

	public GroupId getProjectGroupId()
	{
		return mPrjGroupId;
	}

	public boolean isInitialized()
	{
		return mProject != null && mPrjGroupId != null && mViewPortWidth > 0 && mViewPortHeight > 0
				&& mProject.getModel().isPresent();
	}

	protected Group getGroup()
	{
		return getData().getGroup(mPrjGroupId);
	}

	public int getProjectRotation()
	{
		return mProjectRotation;
	}

	public boolean hasProjectRotation()
	{
		return mProjectRotation % 360 != 0;
	}

	/**
	 * The cut rectangle of the shown group: the union of its cut planes (single page, or left and
	 * right page and spine of a spread).
	 */
	protected RectF getFullRectCut()
	{
		return getFullRectCut(mPrjGroupId);
	}

	protected RectF getFullRectCut(GroupId groupId)
	{
		return unionOf(groupId, PlaneType.SinglePageCut, PlaneType.LeftPageCut, PlaneType.RightPageCut,
				PlaneType.CoverSpineCut);
	}

	/** Like {@link #getFullRectCut()} for the bleed planes (the printed size). */
	protected RectF getFullRectBleed()
	{
		return getFullRectBleed(mPrjGroupId);
	}

	protected RectF getFullRectBleed(GroupId groupId)
	{
		return unionOf(groupId, PlaneType.SinglePageBleed, PlaneType.LeftPageBleed, PlaneType.RightPageBleed,
				PlaneType.CoverSpineBleed);
	}

	public UtilWDYPPM.Orientation getProjectOrientation()
	{
		return mOrientation;
	}

	private RectF unionOf(GroupId groupId, PlaneType... types)
	{
		RectF r = null;
		List<Plane> planes = getData().getGroup(groupId).getPlanes();
		for (Plane p : planes)
		{
			if (!Arrays.asList(types).contains(p.getType()))
			{
				continue;
			}
			RectF pr = p.getInset().asRectF();
			if (r == null)
			{
				r = pr;
			}
			else
			{
				r.set(Math.min(r.left, pr.left), Math.min(r.top, pr.top), Math.max(r.right, pr.right),
						Math.max(r.bottom, pr.bottom));
			}
		}
		return r != null ? r : new RectF();
	}

	public float convertWindowXToViewX(float x)
	{
		return (x - mViewMatrixX) / mViewMatrixS;
	}

	public float convertWindowYToViewY(float y)
	{
		return (y - mViewMatrixY) / mViewMatrixS;
	}

	/** Requests a new pass; the render engine redraws. */
	public void invalidate()
	{
	}

	public void destroy()
	{
		mProject = null;
	}
}
