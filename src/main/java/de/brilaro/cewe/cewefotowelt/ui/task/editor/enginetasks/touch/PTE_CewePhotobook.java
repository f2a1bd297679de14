/*
 * Adds two page buttons for adding and removing pages to the editor's touch handling, and frames a
 * single page when the viewport is portrait. On touch down the pressed button is hit-tested and
 * kept in mToolModeTouchDown. The tool-mode change copies it into mToolMode and reports it to the
 * PageButtons host, and touch up fires the matching click listener. When the viewport is taller
 * than wide, zooming and the public page methods centre one page plane of the current group
 * instead of the whole spread. The page chosen is the one whose centring translation lies nearest
 * to the current translation.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.touch;

import android.content.Context;
import android.graphics.Rect;

import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.RectF;

import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ImagePreviewsCallbacks;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ToolMode;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.PTE_Cewe;
import de.brilaro.cewe.ppm.AreaSubType;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.PlaneType;

public class PTE_CewePhotobook extends PTE_Cewe {
    /**
     * Button under the finger at touch down, rewritten on every containsToolViewCustom call; NONE
     * when the buttons are hidden or no enabled button was hit.
     */
    private ToolModePhotobook mToolModeTouchDown;
    /**
     * Button tool active for the current gesture; it decides which listener fires at touch up and
     * is mirrored to the PageButtons host on every tool-mode change.
     */
    private ToolModePhotobook mToolMode = ToolModePhotobook.NONE;
    private final PageButtons mPagesButtons;
    /**
     * Optional click callbacks; while one is null its button press does nothing beyond the base
     * touch-up handling.
     */
    private ListenerOnClick mListenerOnClickAddPages;
    private ListenerOnClick mListenerOnClickRemPages;

    public PTE_CewePhotobook(Context context,
                             IGraphics igraphics, ImageController imageController,
                             int pixelRatioMenuBarHeightForImagePreviews,
                             float screenScale,
                             final AreaHelper areaHelper,
                             final PageButtons pageButtons,
                             SnapController shiftController,
                             ImagePreviewsCallbacks imagePreviewsCallbacks) {
        super(context, igraphics, pixelRatioMenuBarHeightForImagePreviews, screenScale, areaHelper, shiftController, imagePreviewsCallbacks);
        mPagesButtons = pageButtons;


    }

    @Override
    protected boolean containsToolViewCustom(float downX, float downY) {
        // Reset first so a button from an earlier gesture is not reused when the buttons are now
        // hidden.
        mToolModeTouchDown = ToolModePhotobook.NONE;
        if (!mPagesButtons.isPageButtonsVisible()) {
            return super.containsToolViewCustom(downX, downY);
        }

        // Touch coordinates are multiplied by mViewMatrixS before testing, so the hit rects from
        // PageButtons are compared in that scaled space.
        mToolModeTouchDown = getHitTool((int) (mViewMatrixS * downX), (int) (mViewMatrixS * downY));
        // A button hit claims the touch for the custom view tool even where the base class would
        // not.
        return mToolModeTouchDown != ToolModePhotobook.NONE || super.containsToolViewCustom(downX, downY);
    }

    /**
     * Add is tested before remove, so if both enabled rects contain the point ADD_PAGES wins; a
     * disabled button is never hit.
     */
    private ToolModePhotobook getHitTool(int x, int y) {
        if (this.mPagesButtons.isButtonAddEnabled() && this.mPagesButtons.getViewHitRectBtnAddPages().contains(x, y)) {
            return ToolModePhotobook.ADD_PAGES;
        } else {
            if (this.mPagesButtons.isButtonRemoveEnabled() && this.mPagesButtons.getViewHitRectBtnRemPages().contains(x, y)) {
                return ToolModePhotobook.REM_PAGES;
            }

            return ToolModePhotobook.NONE;
        }
    }

    @Override
    protected boolean onTouchMoveViewToolCustom(float moveX, float moveY) {
        // True when the touch did not start on a button, or when the moved point still hits the
        // button it started on; sliding off it, or onto the other button, gives false.
        return mToolModeTouchDown == ToolModePhotobook.NONE || mToolModeTouchDown == getHitTool((int) (moveX * mViewMatrixS), (int) (moveY * mViewMatrixS));
    }

    /**
     * For VIEW_CUSTOM the base handling runs only when no page button was pressed, and mToolMode
     * takes the pressed button; any other mode clears it. It relies on the value left by the
     * latest containsToolViewCustom call.
     */
    protected void onToolModeChanged(ToolMode toolMode) {
        if (toolMode == ToolMode.VIEW_CUSTOM) {
            if (mToolModeTouchDown == ToolModePhotobook.NONE) {
                super.onToolModeChanged(toolMode);
            }
            mToolMode = mToolModeTouchDown;
        } else {
            super.onToolModeChanged(toolMode);
            mToolMode = ToolModePhotobook.NONE;
        }
        this.mPagesButtons.setToolMode(mToolMode);
    }

    protected void onTouchUpViewToolCustom(float upX, float upY) {
        // Fires at most one listener, chosen by the mode set in onToolModeChanged, and then always
        // runs the base touch-up.
        switch (mToolMode) {
            case ADD_PAGES:
                if (this.mListenerOnClickAddPages != null) {
                    mListenerOnClickAddPages.onClick();
                }
                break;
            case REM_PAGES:
                if (this.mListenerOnClickRemPages != null) {
                    mListenerOnClickRemPages.onClick();
                }
                break;
            case NONE:
                break;
        }
        super.onTouchUpViewToolCustom(upX, upY);
    }

    @Override
    protected boolean setMinMaxZoomAndCenterView(float prjWidth, float prjHeight,
                                                 int width, int height,
                                                 boolean animate,
                                                 final Runnable onFinished,
                                                 boolean switchPageAllowed) {
        // A landscape or square viewport keeps the base framing; only portrait viewports frame one
        // page at a time.
        if (width >= height) {
            return super.setMinMaxZoomAndCenterView(prjWidth, prjHeight, width, height, animate, onFinished, switchPageAllowed);
        }

        // With switching allowed the view moves to the other page, except that Cover and
        // DoublePage0 groups stay on or go to the right page. Without switching, the nearer page
        // is simply re-centred.
        if (isOnLeftPage(prjHeight, width, height)) {
            if (switchPageAllowed && currentGroupHasMainSubgroupOnTheRight()) {
                return centerOnPlane(prjHeight, width, height, animate, onFinished, PlaneType.RightPageCut, false);
            } else {
                return centerOnPlane(prjHeight, width, height, animate, onFinished, PlaneType.LeftPageCut, false);
            }

        } else {

            if (switchPageAllowed && !currentGroupHasMainSubgroupOnTheRight()) {
                return centerOnPlane(prjHeight, width, height, animate, onFinished, PlaneType.LeftPageCut, false);
            } else {
                return centerOnPlane(prjHeight, width, height, animate, onFinished, PlaneType.RightPageCut, false);
            }
        }
    }

    /**
     * Ties, including a missing group where both distances are 0, count as the right page.
     */
    private boolean isOnLeftPage(float prjHeight, int width, int height) {
        float diffLeft = getDiffToPlane(prjHeight, width, height, PlaneType.LeftPageCut);
        float diffRight = getDiffToPlane(prjHeight, width, height, PlaneType.RightPageCut);
        return diffLeft < diffRight;
    }

    /**
     * Computes the horizontal translation that would centre this plane at fill scale and returns
     * its distance to mViewMatrixX. Example: width 1000 with no padding gives a middle of 500;
     * scale 2, a reset left of 10 and an inset of 100 give 500 - 20 - 200 = 280, so a current
     * translation of 300 yields 20.
     */
    private float getDiffToPlane(float prjHeight, int width, int height, PlaneType left) {

        Group group = getGroup();
        if (group == null) {
            return 0;
        }

        float planeWidth = group.getPlane(left).getWidth();
        float planeOffsetLeft = group.getPlane(left).getInset().getLeft();
        float baseScaleFactor = computeFillScale(planeWidth, prjHeight, width, height, true);

        float viewMidPosScreen = getPaddingLeft() + (((float) (width - getPaddingLeft() - getPaddingRight())) / 2);
        float viewMidPosScreenOnTmp = viewMidPosScreen - getPrjLeftToResetViewMatrix(planeWidth) * baseScaleFactor - planeOffsetLeft * baseScaleFactor;
        return Math.abs(viewMidPosScreenOnTmp - this.mViewMatrixX); // mViewMatrixX is the current view translation
    }

    /**
     * Uses the same horizontal target as getDiffToPlane, centres the project height vertically,
     * and passes the result to mGDviewMatrix, returning that call's result. With no current group
     * it returns false and leaves the view unchanged.
     */
    private boolean centerOnPlane(float prjHeight, int width, int height, boolean animate, final Runnable onFinished, PlaneType left, boolean focusOntArea) {
        Group group = getGroup();
        if (group == null) {
            return false;
        }
        float planeWidth = group.getPlane(left).getWidth();
        float planeOffsetLeft = group.getPlane(left).getInset().getLeft();
        float baseScaleFactor = computeFillScale(planeWidth, prjHeight, width, height, true);
        float scale = baseScaleFactor;
        float translateMatrixX = getPaddingLeft() + (((float) (width - getPaddingLeft() - getPaddingRight())) / 2) - getPrjLeftToResetViewMatrix(planeWidth) * baseScaleFactor - planeOffsetLeft * baseScaleFactor;
        float translateMatrixY = getPaddingTop() + (((float) (height - getPaddingTop() - getPaddingBottom())) / 2) - getPrjTopToResetViewMatrix(prjHeight) * baseScaleFactor;

        // With area focus the translation moves one scaled plane width further: rightward for the
        // left page, so the view shows what lies left of it, and leftward for the right page.
        if (focusOntArea && left == PlaneType.LeftPageCut) {
            translateMatrixX = translateMatrixX + planeWidth * baseScaleFactor;
        } else {
            if (focusOntArea && left == PlaneType.RightPageCut) {
                translateMatrixX = translateMatrixX - planeWidth * baseScaleFactor;
            }
        }


        return mGDviewMatrix.setScaleTranslate(scale, scale, translateMatrixX, translateMatrixY, animate, onFinished);
    }

    public void setListenerOnClickAddPages(ListenerOnClick listenerOnClickAddPages) {
        this.mListenerOnClickAddPages = listenerOnClickAddPages;
    }

    public void setListenerOnClickRemPages(ListenerOnClick listenerOnClickRemPages) {
        this.mListenerOnClickRemPages = listenerOnClickRemPages;
    }

    /**
     * For areas of the QR_CODE_FOR_VIDEO_STORAGE subtype whose moved rect straddles the horizontal
     * middle of the full cut rect, delta x is corrected so the rect's left edge lands on that
     * middle. Example: cut width 400 gives a middle of 200; a rect from 180 to 260 adds 20 to
     * delta x. Base snapping then runs on the adjusted delta.
     */
    protected boolean borderSnap_move(float[] deltaPrj_out_adjusted, RectF moveRectPrjWithMove, Area area) {
        if (area.getMarkers().get(Markers.Namespace.AREA_SUBTYPE, AreaSubType.class).has(AreaSubType.QR_CODE_FOR_VIDEO_STORAGE)) {
            if (moveRectPrjWithMove.left < getFullRectCut().width() / 2.0F
                    && moveRectPrjWithMove.right > getFullRectCut().width() / 2.0F) {

                deltaPrj_out_adjusted[0] -= moveRectPrjWithMove.left - getFullRectCut().width() / 2.0F;

            }
        }

        return super.borderSnap_move(deltaPrj_out_adjusted, moveRectPrjWithMove, area);

    }

    /**
     * True only for the Cover and DoublePage0 groups; false when there is no group.
     */
    private boolean currentGroupHasMainSubgroupOnTheRight() {
        Group group = getGroup();
        if (group == null) {
            return false;
        }
        return group.getId() == GroupId.Cover || group.getId() == GroupId.DoublePage0;
    }

    /**
     * The four page methods act only in portrait viewports, use the reset project height, and
     * check which page is current. Each returns false when the viewport or page does not allow the
     * move, otherwise the result of centerOnPlane.
     */
    public boolean switchToRightPage(boolean animate) {

        if (mViewPortWidth >= mViewPortHeight) {
            return false;
        }

        if (isOnLeftPage(getPrjHeightToResetViewMatrix(), mViewPortWidth, mViewPortHeight)) {
            return centerOnPlane(getPrjHeightToResetViewMatrix(), mViewPortWidth, mViewPortHeight, animate, null, PlaneType.RightPageCut, false);
        }
        return false;
    }


    /**
     * Only from the left page: centres it with area focus, one plane beyond its left side.
     */
    public boolean focusOnAreaLeftOfBook(boolean animate) {
        if (mViewPortWidth >= mViewPortHeight) {
            return false;
        }

        if (isOnLeftPage(getPrjHeightToResetViewMatrix(), mViewPortWidth, mViewPortHeight)) {
            return centerOnPlane(getPrjHeightToResetViewMatrix(), mViewPortWidth, mViewPortHeight, animate, null, PlaneType.LeftPageCut, true);
        }

        return false;
    }

    /**
     * Only from the right page: centres it with area focus, one plane beyond its right side.
     */
    public boolean focusOnAreaRightOfBook(boolean animate) {
        if (mViewPortWidth >= mViewPortHeight) {
            return false;
        }
        if (!isOnLeftPage(getPrjHeightToResetViewMatrix(), mViewPortWidth, mViewPortHeight)) {
            return centerOnPlane(getPrjHeightToResetViewMatrix(), mViewPortWidth, mViewPortHeight, animate, null, PlaneType.RightPageCut, true);
        }
        return false;
    }

    public boolean switchToLeftPage(boolean animate) {

        if (mViewPortWidth >= mViewPortHeight) {
            return false;
        }

        if (!isOnLeftPage(getPrjHeightToResetViewMatrix(), mViewPortWidth, mViewPortHeight)) {
            return centerOnPlane(getPrjHeightToResetViewMatrix(), mViewPortWidth, mViewPortHeight, animate, null, PlaneType.LeftPageCut, false);
        }

        return false;
    }

    public interface ListenerOnClick {
        void onClick();
    }


    /**
     * Host of the two page buttons; its hit rects are compared with touch points scaled by
     * mViewMatrixS, and setToolMode receives every tool change.
     */
    public interface PageButtons {
        boolean isPageButtonsVisible();

        Rect getViewHitRectBtnAddPages();

        Rect getViewHitRectBtnRemPages();

        boolean isButtonRemoveEnabled();

        boolean isButtonAddEnabled();

        void setToolMode(PTE_CewePhotobook.ToolModePhotobook mToolMode);


    }

    public enum ToolModePhotobook {
        NONE,
        ADD_PAGES,
        REM_PAGES;
    }
}
