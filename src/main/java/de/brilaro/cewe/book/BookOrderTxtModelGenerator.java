package de.brilaro.cewe.book;

import com.brilaro.wdg.RectF;
import com.brilaro.wdg.Scalar;

import de.brilaro.cewe.cart.ProducerContext;
import de.brilaro.cewe.ordertxt.OrderTxTModelGenerator;
import de.brilaro.cewe.ordertxt.model.TxTDocument;
import de.brilaro.cewe.ordertxt.model.TxTObject;
import de.brilaro.cewe.ordertxt.model.TxTPage;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;

import java.util.ArrayList;

/**
 * Order text of a photo book: the cover first, then every inner page (empty ones too, a book is
 * priced by its pages).
 */
public class BookOrderTxtModelGenerator extends BookWDYPPM2TxT implements OrderTxTModelGenerator {

	private final CWResources mResources;
	private final CWProjectBook mProject;

	public BookOrderTxtModelGenerator(CWResources resources, CWProjectBook project) {
		mResources = resources;
		mProject = project;
	}

	/**
	 * The light document for price calculation: article, count, design style and page sizes, no
	 * files.
	 */
	@Override
	public TxTDocument convertDocument(int count) throws Exception {
		ProjectDocumentBook doc = mProject.getModel().get();
		BookEditor editor = BookEditor.edit(mResources, doc, mProject);
		TxTDocument txt = new TxTDocument();
		txt.setArticleId(doc.getArticleIdAsInt());
		txt.setQuantity(count);
		txt.setPages(new ArrayList<TxTPage>());
		if (doc.getDesignStyle() != null) {
			txt.setProperty(null, PROPERTY_STYLE_DESIGN_ELEMENT_ID, doc.getDesignStyle());
		}
		Group cover = doc.getGroup(GroupId.Cover);
		if (cover != null && cover.getPlane(PlaneType.SinglePageBleed) != null) {
			addPage(txt, cover.getPlane(PlaneType.SinglePageBleed).getInset().asRectF());
		}
		for (Group g : editor.getGroups(false)) {
			for (PlaneType t : new PlaneType[]{PlaneType.LeftPageBleed, PlaneType.RightPageBleed}) {
				if (g.getPlane(t) != null) {
					addPage(txt, g.getPlane(t).getInset().asRectF());
				}
			}
		}
		txt.setPageCount(Math.max(0, txt.getPages().size() - 1));
		return txt;
	}

	private static void addPage(TxTDocument txt, RectF bleed) {
		TxTPage page = new TxTPage();
		page.setPosition(txt.getPages().size());
		page.setObjects(new ArrayList<TxTObject>());
		page.setWidth(Scalar.UnitLength.length(bleed.width(), Scalar.UnitLength.TenthsOfAMillimeter));
		page.setHeight(Scalar.UnitLength.length(bleed.height(), Scalar.UnitLength.TenthsOfAMillimeter));
		txt.getPages().add(page);
	}

	/**
	 * The full document with the produced files of every page.
	 */
	@Override
	public TxTDocument produceDocument(ProducerContext context, int count) throws Exception {
		return convert(context, count);
	}
}
