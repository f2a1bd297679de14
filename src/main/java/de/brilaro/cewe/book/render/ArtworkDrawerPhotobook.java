/*
 * Draws the photobook decorations around a page preview. On the cover it draws shadow strips along
 * both edges of the spine. On inner double pages it draws a stretched fold bitmap at the page
 * centre and stacks of page-fold strips at the outer edges, whose counts follow how far through
 * the book the page is. setGroupId, called by the constructor and by setProjectGroup, sets the
 * cover, first and last flags, the book position and the expected border widths. drawForeground
 * draws from that state and rewrites the widths that getPaddingLeft and getPaddingRight report,
 * while the spine rectangle is read from the document on the first background draw.
 */
package de.brilaro.cewe.book.render;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.Rect;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.RuntimeContext;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.UtilCanvas;

import de.brilaro.cewe.book.BookEditor;
import de.brilaro.cewe.render.ArtworkDrawer;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;

public class ArtworkDrawerPhotobook extends ArtworkDrawer {

    private final BookEditor mBookEditor;

    /**
     * Caps the number of page-fold strips per side; at book position 0.5 each side gets
     * Math.round(2.5) = 3 strips.
     */
    private static final int MAX_COUNT_OF_BORDER_LINES = 5;
    /**
     * Widths of the page-fold strip stacks; they are zero on the cover and on any side that draws
     * no strips.
     */
    private int mWidthBorderLeft = 0;
    private int mWidthBorderRight = 0;

    private boolean mIsOnCover;
    private boolean mIsOnFirstPage;
    private boolean mIsOnLastPage;

    private IBitmap mBmpPageFoldLeft;
    private IBitmap mBmpPageFoldRight;

    private IBitmap mBmpInnerSpineLeft;
    private IBitmap mBmpInnerSpineRight;

    /**
     * Scratch rectangles reused by drawInnerSpine, so each draw allocates none.
     */
    private RectF mRFdst = new RectF();
    private Rect mRsrc = new Rect();

    private RectF mRectSpine;
    /**
     * Logical page number of the active group divided by that of the last double page, so the last
     * double page gives exactly 1.
     */
    private float mBookPosition;

    private UtilCanvas.Tileable mTileable = new UtilCanvas.Tileable();

    public ArtworkDrawerPhotobook(IGraphics g, CWResources r, BookEditor e, float screenToDevicePix) {
        super(g, r, screenToDevicePix);

        mBookEditor = e;
        mRectSpine = new RectF();
        initBitmaps(r, screenToDevicePix);

        setGroupId(e.getDocument().getEditorSettings().getActiveGroup());
    }

    private void initBitmaps(CWResources resources, float screenToDevicePix) {

        // The first screen's density sizes the shadow strips.
        RuntimeContext.Screen richOs = RuntimeContext.getInstance().getScreens().get(0);

        // scale the png's of the shadows
        int bookShadowWidthPix = (int) (richOs.dipToPix(7) / screenToDevicePix);
        // The strip width is divided by screenToDevicePix, while this height stays in device
        // pixels.
        int bookShadowHeightDevPix = richOs.dipToPix(200);

        IBitmap bmpShadowBorderLeft = decode("prj_shadow_pagefold_left.png");
        mBmpPageFoldLeft = UtilBitmap.createBitmap(bmpShadowBorderLeft, bookShadowWidthPix,
                bookShadowHeightDevPix, true);
        // createBitmap can hand back its input unchanged, so the source is destroyed only when a
        // new bitmap was made; otherwise the kept bitmap would be freed.
        if (mBmpPageFoldLeft != bmpShadowBorderLeft) {
            bmpShadowBorderLeft.destroy();
        }

        IBitmap bmpShadowBorderRight = decode("prj_shadow_pagefold_right.png");
        mBmpPageFoldRight = UtilBitmap.createBitmap(bmpShadowBorderRight, bookShadowWidthPix,
                bookShadowHeightDevPix, true);
        if (mBmpPageFoldRight != bmpShadowBorderRight) {
            bmpShadowBorderRight.destroy();
        }


        // The inner spine bitmaps keep their decoded size, and drawInnerSpine stretches them on
        // each draw.
        mBmpInnerSpineLeft = decode("photobook_pagefold_left.png");
        mBmpInnerSpineRight = decode("photobook_pagefold_right.png");


    }


    @Override
    public void drawBackground(ICanvas c, RectF dirtyRect, RectF pageRect, float sX, float sY, float eX, float eY) {

        // mRectSpine starts as all zeros, so left >= right holds until the spine rectangle is
        // first read from the document; later draws skip the lookup.
        if (mRectSpine.left >= mRectSpine.right) {
            updateSpineRect();
        }

        super.drawBackground(c, dirtyRect, pageRect, sX, sY, eX, eY);
    }

    /**
     * Copies the inset of the cover's spine-cut plane into mRectSpine and can be called again to
     * refresh it.
     */
    public void updateSpineRect() {
        de.brilaro.cewe.wdyppm.v1.Rect rectDPix = mBookEditor.getDocument()
                .getPlane(GroupId.Cover, PlaneType.CoverSpineCut).getInset();
        mRectSpine.set(rectDPix.getLeft(), rectDPix.getTop(), rectDPix.getRight(), rectDPix.getBottom());
    }

    @Override
    public void drawForeground(ICanvas c, RectF dirtyRect, RectF pageRect, float sX, float sY, float eX, float eY) {
        // clipping
        drawClipping(c, pageRect, sX, sY, eX, eY);

        // Reset before drawing, so on the cover, where no page folds are drawn, the paddings hold
        // only the shadow widths.
        mWidthBorderLeft = 0;
        mWidthBorderRight = 0;

        // On the cover the shadows sit just outside the spine: the left one ends at
        // mRectSpine.left and the right one starts at mRectSpine.right, both running from 0 to the
        // page bottom.
        if (mIsOnCover) {

            // ShadowLeft
            mTileable.stretchHorTileVerExactly(mBmpShadowLeft_Center, c,
                    (int) mRectSpine.left - mBmpShadowLeft_Center.getWidth(), 0,
                    (int) (mRectSpine.left), (int) pageRect.bottom, null);

            // ShadowRight
            mTileable.stretchHorTileVerExactly(mBmpShadowRight_Center, c, (int) (mRectSpine.right), 0,
                    (int) mRectSpine.right + mBmpShadowRight_Center.getWidth(), (int) pageRect.bottom, null);


        } else {

            // draw inner spines
            drawInnerSpine(c, (int) (pageRect.width() / 2f), 0, (int) pageRect.height(), mBookPosition < 0.5f);

            // draw page Fold
            int numberOfLines;
            // The first double page gets no left stack. Elsewhere, position 0.2 gives round(1.0) =
            // 1 strip, and 0.05 gives round(0.25) = 0, which is raised to the minimum of 1.
            if (!mIsOnFirstPage) {
                numberOfLines = Math.max(Math.round(mBookPosition * MAX_COUNT_OF_BORDER_LINES), 1);
                mWidthBorderLeft = drawOpenBookBorderLeft(c, 0, 0,
                        (int) pageRect.height(), numberOfLines);
            }

            if (!mIsOnLastPage) {
                // The right stack shrinks as the position grows: position 0.2 gives round(4.0) = 4
                // strips, and 0.95 gives 0, which is raised to 1.
                numberOfLines = Math.max(Math.round(MAX_COUNT_OF_BORDER_LINES * (1 - mBookPosition)), 1);
                mWidthBorderRight = drawOpenBookBorderRight(c, (int) pageRect.width(), 0,
                        (int) pageRect.height(), numberOfLines);
            }
        }

        // Passes the fold widths just measured, zero on the cover, to the inherited drawShadows
        // together with the page bounds.
        drawShadows(c, mWidthBorderLeft, mWidthBorderRight, (int) pageRect.left,
                (int) (pageRect.top), (int) pageRect.right, (int) pageRect.bottom);
    }

    @Override
    public int getPaddingLeft() {
        // Padding is the fold stack plus the inherited left shadow bitmap width, as left by the
        // last setGroupId or drawForeground call.
        return mWidthBorderLeft + mBmpShadowLeft_Center.getWidth();
    }

    @Override
    public int getPaddingRight() {
        return mWidthBorderRight + mBmpShadowRight_Center.getWidth();
    }

    public int getWidthBorderRight() {
        return mWidthBorderRight;
    }

    public void setGroupId(GroupId groupId) {
        // GroupId values are compared by identity.
        mIsOnCover = groupId == GroupId.Cover;
        mIsOnFirstPage = groupId == mBookEditor.getFirstDoublePage();
        mIsOnLastPage = groupId == mBookEditor.getLastDoublePage();

        // Example: logical page 3, with the last double page at 10, gives 0.3.
        mBookPosition = (float) groupId.getLogicalPageNumber() / (float) mBookEditor.getLastDoublePage()
                .getLogicalPageNumber();

        int numberOfLines = 0;
        mWidthBorderLeft = 0;
        mWidthBorderRight = 0;

        // Repeats drawForeground's strip counts without drawing, so the border widths and paddings
        // are valid before the first draw.
        if (!mIsOnCover && !mIsOnFirstPage) {
            numberOfLines = Math.max(Math.round(mBookPosition * MAX_COUNT_OF_BORDER_LINES), 1);
            // page Fold Left
            mWidthBorderLeft = numberOfLines * mBmpPageFoldLeft.getWidth();
        }

        if (!mIsOnCover && !mIsOnLastPage) {
            numberOfLines = Math.max(Math.round(MAX_COUNT_OF_BORDER_LINES * (1 - mBookPosition)), 1);
            // page Fold RIGHT
            mWidthBorderRight = numberOfLines * mBmpPageFoldRight.getWidth();
        }

    }

    /**
     * draw the shadow of the open book and return the width
     *
     * @param width -> height of project
     */
    public int drawOpenBookBorderLeft(ICanvas c, int xR, int yL, int width, int mLines) {
        int totalWidth = 0;
        int lineWidth = mBmpPageFoldLeft.getWidth();

        // Strips are laid leftwards, ending at xR. With lineWidth 7 and 3 lines they cover -7..0,
        // -14..-7 and -21..-14, and 21 is returned. The width argument is used as the strips'
        // bottom edge, and drawForeground passes xR 0, so the stack lies left of the page.
        int iLeft = xR - lineWidth;
        for (int i = 0; i < mLines; i++) {
            mTileable.stretchHorTileVerExactly(mBmpPageFoldLeft, c, iLeft, yL, iLeft + lineWidth, width, null);
            totalWidth += lineWidth;
            iLeft -= lineWidth;
        }
        return totalWidth;
    }

    public int drawOpenBookBorderRight(ICanvas c, int xL, int yR, int width, int mLines) {
        int totalWidth = 0;
        int lineWidth = mBmpPageFoldRight.getWidth();

        // Strips are laid rightwards from xL, which drawForeground sets to the page width, so the
        // stack lies right of the page; the result is mLines times the bitmap width.
        int iLEFT = xL;
        for (int i = 0; i < mLines; i++) {
            mTileable.stretchHorTileVerExactly(mBmpPageFoldRight, c, iLEFT, yR, iLEFT + lineWidth, width, null);
            totalWidth += lineWidth;
            iLEFT += lineWidth;
        }
        return totalWidth;
    }

    public void drawInnerSpine(ICanvas c, float centerX, float yLeft, float yRight, boolean isLeft) {
        // decide which side to draw
        IBitmap bm = isLeft ? mBmpInnerSpineLeft : mBmpInnerSpineRight;

        // get the width to draw
        float bookPos = mBookPosition;
        // The left fold uses the complement of the position, so it narrows as the book advances
        // while the right fold widens.
        if (isLeft) {
            bookPos = 1 - bookPos;
        }
        // half width of the fold: a sixth of the center, scaled by the book position
        float bookFoldWidth = centerX / 6f * bookPos;
        // Example: centerX 600, position 0.3 and isLeft true give bookPos 0.7 and a half width of
        // 70, so the whole bitmap is stretched into 530..670 horizontally and yLeft..yRight
        // vertically.
        mRsrc.set(0, 0, bm.getWidth(), bm.getHeight());
        mRFdst.set(centerX - bookFoldWidth, yLeft, centerX + bookFoldWidth, yRight);
        c.drawBitmap(bm, mRsrc, mRFdst, null);
    }

    @Override
    public void setProjectGroup(GroupId id, int pageType) {
        // pageType is ignored; only the group decides the decorations.
        setGroupId(id);
    }
}
