/*
 * Holds the content placed into one slot element of a composed document: a private DOM copy of the
 * placed document plus its URI, price classes, slot rectangle, trimming and supported operations.
 * setDocument fills these from a document, or clears the document, URI, price classes and template
 * properties when given null; cloneContentFrom copies them from another slot.
 * getBoundingBoxForText needs a prior setDocument with a non-null document, since it reads the
 * slot rectangle and trimming.
 */
package de.torviria.xsvg.dom;

import de.torviria.xsvg.CeWeSVGDocument;
import de.torviria.xsvg.CeWeSVGDocumentException;
import de.torviria.xsvg.ContentOperation;
import de.torviria.xsvg.Rectangle;
import de.torviria.xsvg.ViewportRotation;
import de.torviria.xsvg.geometry.DefaultPoint;
import de.torviria.xsvg.geometry.DefaultRectangle;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Package-private helper that keeps the DOM of a CeWeSVGDocument placed in a
 * slot.
 */
class DocumentSlot {
	private Document document;
	private URI uri;
	private Collection<String> priceClasses = new ArrayList<String>(0);
	private DOMComposedSVGSlotRectangle slotRectangle;
	private float[] trimming;
	private Set<ContentOperation> contentOperations;
	private Map<String, String> templateProperties = Collections.emptyMap();

	public Document getDocument() {
		return document;
	}

	/**
	 * Deep copy, so callers can edit the result without changing the slot's DOM.
	 */
	public Document getDocumentClone() {
		if (document != null) {
			return (Document) document.cloneNode(true);
		} else {
			return null;
		}
	}

	public Collection<String> getPriceClasses() {
		return priceClasses;
	}

	public URI getURI() {
		return uri;
	}

	public boolean hasDocument() {
		return document != null;
	}

	private final Element element;

	Element getElement() {
		return element;
	}

	DocumentSlot(Element element) {
		this.element = element;
	}

	/**
	 * The DOM and slot rectangle are deep-copied and the operations copied into a fresh set, while
	 * the price classes, trimming array and template properties are shared with the other slot.
	 */
	void cloneContentFrom(DocumentSlot other) throws CloneNotSupportedException {
		document = other.getDocumentClone();
		uri = other.uri;
		priceClasses = other.priceClasses;
		slotRectangle = other.slotRectangle != null ? other.slotRectangle
				.clone() : null;
		trimming = other.trimming;
		if (other.contentOperations != null) {
			contentOperations = EnumSet.noneOf(ContentOperation.class);
			contentOperations.addAll(other.contentOperations);
		}
		templateProperties = other.templateProperties;
	}

	void setDocument(DOMCeWeComposedSVG svg, Element svgElement,
			CeWeSVGDocument doc) throws CeWeSVGDocumentException {
		if (doc != null) {
			document = (Document) doc.getDom().cloneNode(true);

			priceClasses = doc.getPriceClasses();
			uri = doc.getDocumentURI();
			// Rotation is forced to NORMAL while the rectangle and trimming are read, so both
			// describe the unrotated document; the caller's rotation is put back afterwards.
			ViewportRotation rotate = doc.getViewportRotation();
			doc.setViewportRotation(ViewportRotation.NORMAL);
			slotRectangle = new DOMComposedSVGSlotRectangle(svg, svgElement,
					doc);
			trimming = doc.getTrimmingMM();
			// konvertieren -->
			double scale = svg.getPixelToMMScale();
			for (int i = 0; i < trimming.length; i++) {
				trimming[i] = (float) (trimming[i] / scale);
			}
			// <--
			doc.setViewportRotation(rotate);
			contentOperations = doc.getSupportedOperations();
			templateProperties = doc.getTemplateProperties();
		} else {
			document = null;
			priceClasses = new ArrayList<String>(0);
			uri = null;
			templateProperties = Collections.emptyMap();
		}
	}

	/*
	 * Bezieht sich Koordinatensystem wird auf das gesamte Kompositum bezogen.
	 * (nicht auf das Hintergrundimage)
	 */
	protected Rectangle getBoundingBoxForText(DOMCeWeComposedSVG svg,
			float zoom) {

		DefaultPoint origin = new DefaultPoint(slotRectangle
				.getBoundingBoxOrigin(1, true));

		// Trimming shifts the unscaled origin, with its two values swapped and signed per
		// rotation; in NORMAL an origin of (100, 50) with trimming {4, 6} becomes (106, 54) before
		// zoom scales the rectangle.
		switch (svg.getViewportRotation()) {
		case CLOCKWISE:
			origin.translate(-trimming[0], trimming[1]);
			break;
		case NORMAL:
			origin.translate(trimming[1], trimming[0]);
			break;
		case HALF:
			origin.translate(-trimming[1], -trimming[0]);
			break;
		case COUNTERCLOCKWISE:
			origin.translate(trimming[0], -trimming[1]);
			break;
		default:
			break;
		}
		DefaultRectangle result = new DefaultRectangle(origin,
				slotRectangle.getBoundingBoxDimension(1));
		result.scale(zoom);

		return result;
	}

	public Collection<ContentOperation> getContentOperations() {
		return contentOperations;
	}

	public Map<String, String> getTemplateProperties() {
		return templateProperties;
	}
}
