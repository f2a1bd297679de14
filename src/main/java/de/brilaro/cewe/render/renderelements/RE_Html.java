/*
 * Renders an HTML element by parsing its markup to a DOM, laying it out at the element's width and
 * height, and painting it scaled onto the canvas. Parsed documents are kept in a caller-supplied
 * map shared across instances.
 */
package de.brilaro.cewe.render.renderelements;

import com.brilaro.wdg.Color;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;

import de.brilaro.cewe.render.model.RHTML;
import de.brilaro.core.io.UtilHash;
import de.brilaro.html.HTMLEngine;
import de.brilaro.xml.serializer.reflection.XMLHelper;

import java.util.HashMap;

import org.w3c.dom.Document;

public class RE_Html extends AbsRenderElementProduction<RHTML> {

    private final HashMap<String, Document> mCache;

    public RE_Html(IGraphics context, RHTML object, HashMap<String, Document> cache) {
        super(context, object);
        mCache = cache;
    }


    @Override
    protected void render(ICanvas canvas, float scaleFactor) throws Exception {

        String markup = getObject().getMarkup();
        // Documents are keyed by the MD5 of the markup, so identical markup parses only once and
        // later elements reuse the stored Document.
        String hash = UtilHash.getMD5(markup);
        Document doc = mCache.get(hash);
        if (doc == null) {
            doc = XMLHelper.load(markup);
            mCache.put(hash, doc);
        }

        HTMLEngine engine = new HTMLEngine(getContext());
        engine.buildRenderTree(doc);
        engine.layoutRenderTree(getObject().getWidth(), getObject().getHeight());

        canvas.save();
        canvas.scale(scaleFactor, scaleFactor);
        int backgroundColor = getObject().getBackgroundColor();
        // A fully transparent background is skipped; otherwise the fill is clipped to the element
        // bounds so drawColor does not cover the whole canvas.
        if (Color.alpha(backgroundColor) > 0) {
            try {
                canvas.save();
                canvas.clipRect(0, 0, getObject().getWidth(), getObject().getHeight());
                canvas.drawColor(backgroundColor);
            } finally {
                canvas.restore();
            }
        }
        engine.paintRenderTree(canvas);
        canvas.restore();
    }
}
