/*
 * Turns a book project into an order TxT document. It scans the project's model and builds a
 * scanned document from createCopy, then opens that document in a BookEditor. It emits the cover
 * first, followed by the pages of each double-page group the editor returns. Empty left or right
 * pages are left out. A single countAll counter is threaded through every page conversion.
 */
package de.brilaro.cewe.book;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.cart.ProducerContext;
import de.brilaro.cewe.ordertxt.model.TxTDocument;
import de.brilaro.cewe.ordertxt.model.TxTPage;
import de.brilaro.cewe.ppm.WDYPPM2OrderTxT;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.core.lang.RefInt;

import java.util.ArrayList;
import java.util.List;

public class BookWDYPPM2TxT extends WDYPPM2OrderTxT {


	/**
	 * Key for the design style property, which is written only when the document has a style.
	 */
	public static final String PROPERTY_STYLE_DESIGN_ELEMENT_ID = "style";

	@Override
	public TxTDocument convert(ProducerContext ctx, int copies) throws Exception {

		RefInt countAll = new RefInt();

		((ProjectDocumentBook) ctx.getProject().getModel().get()).scanDocument();
		ProjectDocumentBook doc = ProjectDocumentBook.createCopy(
				(ProjectDocumentBook) ctx.getProject().getModel().get());

		// The copy is scanned again before the editor opens it.
		doc.scanDocument();

		BookEditor editor = BookEditor.edit(ctx.getCWResources(), doc, null);

		TxTDocument txt = new TxTDocument();

		txt.setPages(new ArrayList<TxTPage>());
		txt.setQuantity(copies);
		txt.setArticleId(doc.getArticleIdAsInt());

		String designStyle = doc.getDesignStyle();

		if (designStyle != null) {
			// store the design style as a document property
			txt.setProperty(null, PROPERTY_STYLE_DESIGN_ELEMENT_ID, designStyle);
		}

		TxTPage cover = convertCover(ctx, doc.getGroup(GroupId.Cover), editor, countAll);

		txt.getPages().add(cover);

		for (Group group : editor.getGroups(false)) {
			List<TxTPage> result = convertDoublePage(ctx, group, editor, countAll);
			txt.getPages().addAll(result);
		}

		// The cover is the first page and is not counted. A cover plus 24 pages gives a page count
		// of 24.
		txt.setPageCount(txt.getPages().size() - 1);

		setProjectMetaFile(txt, ctx);

		return txt;
	}


    private TxTPage convertCover(ProducerContext ctx, Group cover, BookEditor editor, RefInt countAll) throws Exception {

        RectF bleed = cover.getPlane(PlaneType.SinglePageBleed).getInset().asRectF();
        RectF serviceCutMark = cover.getPlane(PlaneType.SinglePageCut).getInset().asRectF();
        // serviceCutMark and cut are both taken from the SinglePageCut inset.
        RectF cut = cover.getPlane(PlaneType.SinglePageCut).getInset().asRectF();
        // The cover always gets page index 0.
        return convertGenericPage(ctx, null, cover, 0,
                bleed, serviceCutMark, cut, countAll, editor.getDocument().getAreaCount());


    }

    private List<TxTPage> convertDoublePage(ProducerContext ctx, Group doublePage, BookEditor editor, RefInt countAll) throws Exception {
        List<TxTPage> result = new ArrayList<TxTPage>();

        RectF bleedLeft = doublePage.getPlane(PlaneType.LeftPageBleed).getInset().asRectF();
        RectF cutLeft = doublePage.getPlane(PlaneType.LeftPageCut).getInset().asRectF();

        // Separate counter handed to a left page only when a right page follows. countAll
        // therefore goes to whichever page is emitted last in the spread.
        RefInt pageNum = new RefInt(-1);


        // Page indexes come from the logical number: logical page 3 gives 4 on the left and 5 on
        // the right.
        if (!editor.isLeftPageEmpty(doublePage.getId())) {
            //if left page is occupied, the page is output
            result.add(convertGenericPage(ctx, null, doublePage, (doublePage.getId().getLogicalPageNumber() - 1) * 2,
                    bleedLeft, cutLeft, doublePage.getPlane(PlaneType.LeftPageCut).getInset().asRectF(),
                    editor.isRightPageEmpty(doublePage.getId()) ? countAll : pageNum, editor.getDocument().getAreaCount()));
        }

        if (!editor.isRightPageEmpty(doublePage.getId())) {
            // shift the bleed rectangle so that it starts at zero
            float off = -bleedLeft.left;
            bleedLeft.left = 0;
            bleedLeft.right += off;
            // The right page reuses the left bleed and left cut rectangles. Only its last
            // rectangle comes from the RightPageCut plane.
            result.add(convertGenericPage(ctx, null, doublePage, (doublePage.getId().getLogicalPageNumber() - 1) * 2 + 1,
                    bleedLeft, cutLeft, doublePage.getPlane(PlaneType.RightPageCut).getInset().asRectF(), countAll, editor.getDocument().getAreaCount()));
        }

        return result;
    }

}
