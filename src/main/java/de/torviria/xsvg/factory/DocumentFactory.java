package de.torviria.xsvg.factory;

import de.torviria.xsvg.CeWeComposedSVG;
import de.torviria.xsvg.CeWeSVGDocument;
import de.torviria.xsvg.CeWeSVGDocumentException;
import de.torviria.xsvg.CeWeSVGDocumentFactory;
import de.torviria.xsvg.CeWeSVGDocumentMetadata;
import de.torviria.xsvg.dom.DOMCeWeSVGDocumentFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;

import org.w3c.dom.Document;

/**
 * Creates CeWe SVG documents and composed SVGs using the chosen
 * implementation.
 */
public final class DocumentFactory {

	private DocumentFactory() {
		// Avoid generation of instances
	}

	/**
	 * Static and shared by every caller, so setImplementation changes the behaviour of all later
	 * factory calls.
	 */
	private static Implementation implementation = Implementation.DOM;

	/**
	 * This method affects all subsequent calls to
	 * {@link #createCeWeComposedSVG(de.torviria.xsvg.CeWeSVGDocument)} and
	 * {@link #createCeWeSVGDocument(java.net.URI)};
	 * 
	 * @param chosenImplementation
	 */
	public static void setImplementation(Implementation chosenImplementation) {
		// Null is ignored and the current implementation stays.
		if (chosenImplementation != null) {
			implementation = chosenImplementation;
		}
	}

	/**
	 * @return current implementation of auto-generated composed SVGs and parsed
	 *         documents.
	 */
	public static Implementation getImplementation() {
		return implementation;
	}

	/**
	 * Creates a new instance of a composed SVG with the given document and the
	 * chosen implementation from
	 * {@link #setImplementation(DocumentFactory.Implementation)} (DOM per default).
	 * 
	 * @param document
	 * @return new CeWe composed SVG
	 */
	public static CeWeComposedSVG createCeWeComposedSVG(CeWeSVGDocument document)
			throws CeWeSVGDocumentException {
		return implementation.factory.createCeWeComposedSVG(document);
	}

	/**
	 * Creates a new instance of a composed SVG with the given as a composed SVG
	 * and the chosen implementation from
	 * {@link #setImplementation(DocumentFactory.Implementation)} (DOM per
	 * default).
	 * 
	 * 
	 * @param uri
	 *            CeWe SVG Template URI:
	 *            <code>file:///home/user/calendar/compose/v1/landscape/landscape.svg</code>.
	 * @return new CeWe composed SVG
	 * @throws de.torviria.xsvg.CeWeSVGDocumentException
	 */
	public static CeWeComposedSVG createCeWeComposedSVG(URI uri)
			throws CeWeSVGDocumentException {
		CeWeSVGDocument document = createCeWeSVGDocument(uri);
		return createCeWeComposedSVG(document);
	}

	/**
	 * Creates a new instance of a CeWeSVGDocument form the document metadata
	 * 
	 * @param metadata
	 * @return new non-composeSVG
	 * @throws CeWeSVGDocumentException
	 */
	public static CeWeSVGDocument createCeWeSVGDocument(
			CeWeSVGDocumentMetadata metadata) throws CeWeSVGDocumentException {
		// The design element id from the metadata is set only after the document has loaded from
		// the metadata's URI.
		CeWeSVGDocument doc = createCeWeSVGDocument(metadata.getDocumentURI());
		doc.setDesignElementID(metadata.getDesignElementID());
		return doc;
	}

	/**
	 * Creates a new instance of a construct with the file. Internally calls
	 * {@link #createCeWeSVGDocument(java.net.URI)} with the URI of the specified
	 * file.
	 * 
	 * @param file
	 * @return new non-composeSVG
	 * @throws de.torviria.xsvg.CeWeSVGDocumentException
	 */
	public static CeWeSVGDocument createCeWeSVGDocument(File file)
			throws CeWeSVGDocumentException {
		return createCeWeSVGDocument(file.toURI());
	}

	/**
	 * Creates a new instance of a construct with the given URI and the chosen
	 * implementation from
	 * {@link #setImplementation(DocumentFactory.Implementation)} (DOM per
	 * default).
	 * 
	 * Note: The stream opened for the URI is closed afterwards.
	 * 
	 * @param uri
	 *            CeWe SVG Template URI:
	 *            <code>file:///home/user/calendar/compose/v1/landscape/landscape.svg</code>.
	 * @return new non-composeSVG
	 * @throws de.torviria.xsvg.CeWeSVGDocumentException
	 */
	public static CeWeSVGDocument createCeWeSVGDocument(URI uri)
			throws CeWeSVGDocumentException {
		// URI.toURL throws IllegalArgumentException for a relative URI, and that passes through
		// unwrapped. IOException from opening or parsing is wrapped with the URI in the message.
		URL url;
		InputStream stream = null;

		try {
			url = uri.toURL();
			stream = url.openStream();
			return createCeWeSVGDocument(uri, stream);
		} catch (IOException ex) {
			throw new CeWeSVGDocumentException(
					"Error while reading file " + uri.toString(), ex);
		} finally {
			// Closes even when parsing fails. Close errors are printed and swallowed so they do
			// not replace the returned document or the original exception.
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Creates a new instance of a construct with the given URI (to be used as
	 * an ID) and SVG data.
	 * 
	 * @param uri
	 *            CeWe SVG Template URI:
	 *            <code>file:///home/user/calendar/compose/v1/landscape/landscape.svg</code>.
	 * @param svgDataStream
	 *            The SVG data.
	 * @return The new non-composeSVG if successful
	 * @throws CeWeSVGDocumentException
	 *             If an error has occurred
	 */
	public static CeWeSVGDocument createCeWeSVGDocument(URI uri, InputStream svgDataStream)
			throws CeWeSVGDocumentException {
		// Always delegates with filepathMode false.
		return createCeWeSVGDocument(uri, svgDataStream, false);
	}
	

	/**
	 * Creates a new instance of a construct with the given URI (to be used as
	 * an ID) and SVG data.
	 * 
	 * @param uri
	 *            CeWe SVG Template URI:
	 *            <code>file:///home/user/calendar/compose/v1/landscape/landscape.svg</code>.
	 * @param svgDataStream
	 *            The SVG data.
	 * @param filepathMode ignored
	 * @return The new non-composeSVG if successful
	 * @throws CeWeSVGDocumentException
	 *             If an error has occurred
	 */
	public static CeWeSVGDocument createCeWeSVGDocument(URI uri, InputStream svgDataStream, boolean filepathMode)
			throws CeWeSVGDocumentException {
		// filepathMode is not passed on; only uri and stream reach the factory.
		return implementation.factory.createCeWeSVGDocument(uri, svgDataStream);
	}
	

	/**
	 * Creates a new instance of a construct with the given document.
	 * 
	 * @param document
	 *            CeWe SVG Document.
	 * @return The new non-composeSVG if successful
	 * @throws CeWeSVGDocumentException
	 *             If an error has occurred
	 */
	public static CeWeSVGDocument createCeWeSVGDocument(Document document) throws CeWeSVGDocumentException {
		// Built through the factory's composed-SVG method, so the result is a composed SVG typed
		// as a plain document.
		return implementation.factory.createCeWeComposedSVG(document);
	}

	/**
	 * The implementations available.
	 */
	public enum Implementation {
		/**
		 * The factory is created once, when the enum is initialised, and every call using DOM
		 * shares it.
		 */
		DOM(new DOMCeWeSVGDocumentFactory());

		private final CeWeSVGDocumentFactory factory;

		Implementation(CeWeSVGDocumentFactory factory) {
			this.factory = factory;
		}
	}

}
