package de.brilaro.html;

import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPaint;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Lays out and paints the HTML of a text area. Lengths are document units (1/10 mm). Supported:
 * block elements (p, div, h1-h6, li) as paragraphs, br as line break, inline styles and font
 * attributes for font-size (pt, px, mm), color (#rgb, #rrggbb, rgb()) and text-align (left,
 * center, right); text is wrapped at spaces to the layout width.
 */
public class HTMLEngine {

    /**
     * One document unit per 1/10 mm: a point is 0.3528 mm.
     */
    private static final float UNITS_PER_PT = 3.5277778f;
    private static final float DEFAULT_SIZE_PT = 12f;

    private final IGraphics mGraphics;
    private final List<Paragraph> mParagraphs = new ArrayList<>();
    private final List<Line> mLines = new ArrayList<>();

    private static final class Style {
        float size = DEFAULT_SIZE_PT * UNITS_PER_PT;
        int color = 0xFF000000;
        String align = "left";

        Style copy() {
            Style s = new Style();
            s.size = size;
            s.color = color;
            s.align = align;
            return s;
        }
    }

    private static final class Run {
        final String text;
        final Style style;

        Run(String text, Style style) {
            this.text = text;
            this.style = style;
        }
    }

    private static final class Paragraph {
        final List<Run> runs = new ArrayList<>();
        String align = "left";
    }

    private static final class Piece {
        final String text;
        final Style style;
        float x;
        final float width;

        Piece(String text, Style style, float width) {
            this.text = text;
            this.style = style;
            this.width = width;
        }
    }

    private static final class Line {
        final List<Piece> pieces = new ArrayList<>();
        float baseline;
    }

    public HTMLEngine(IGraphics graphics) {
        mGraphics = graphics;
    }

    /**
     * Collects the paragraphs and their styled text runs of the document.
     */
    public void buildRenderTree(Document doc) {
        mParagraphs.clear();
        Paragraph p = new Paragraph();
        mParagraphs.add(p);
        walk(doc.getDocumentElement(), new Style());
        mParagraphs.removeIf(x -> x.runs.isEmpty() && mParagraphs.size() > 1 && x == mParagraphs.get(mParagraphs.size() - 1));
    }

    private Paragraph current() {
        return mParagraphs.get(mParagraphs.size() - 1);
    }

    private void walk(Node n, Style parent) {
        if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
            String t = n.getNodeValue().replace('\u00a0', ' ').replaceAll("\\s+", " ");
            if (!t.isEmpty() && !(t.trim().isEmpty() && current().runs.isEmpty())) {
                current().runs.add(new Run(t, parent));
            }
            return;
        }
        if (n.getNodeType() != Node.ELEMENT_NODE) {
            return;
        }
        Element e = (Element) n;
        String tag = e.getTagName().toLowerCase(Locale.ROOT);
        Style s = parent.copy();
        if (tag.length() == 2 && tag.charAt(0) == 'h' && Character.isDigit(tag.charAt(1))) {
            s.size = parent.size * (2.2f - 0.2f * (tag.charAt(1) - '0'));
        }
        applyStyle(e, s);
        if ("br".equals(tag)) {
            newParagraph(s.align);
            return;
        }
        boolean block = "p".equals(tag) || "div".equals(tag) || "li".equals(tag) || (tag.length() == 2 && tag.charAt(0) == 'h'
                && Character.isDigit(tag.charAt(1)));
        if (block && !current().runs.isEmpty()) {
            newParagraph(s.align);
        }
        if (block) {
            current().align = s.align;
        }
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
            walk(c, s);
        }
        if (block) {
            newParagraph(parent.align);
        }
    }

    private void newParagraph(String align) {
        Paragraph p = new Paragraph();
        p.align = align;
        mParagraphs.add(p);
    }

    private static void applyStyle(Element e, Style s) {
        if (e.hasAttribute("color")) {
            s.color = parseColor(e.getAttribute("color"), s.color);
        }
        if (e.hasAttribute("align")) {
            s.align = e.getAttribute("align").trim().toLowerCase(Locale.ROOT);
        }
        String style = e.getAttribute("style");
        if (style == null || style.isEmpty()) {
            return;
        }
        for (String decl : style.split(";")) {
            int i = decl.indexOf(':');
            if (i < 0) {
                continue;
            }
            String k = decl.substring(0, i).trim().toLowerCase(Locale.ROOT);
            String v = decl.substring(i + 1).trim().toLowerCase(Locale.ROOT);
            switch (k) {
                case "font-size":
                    s.size = parseLength(v, s.size);
                    break;
                case "color":
                    s.color = parseColor(v, s.color);
                    break;
                case "text-align":
                    s.align = v;
                    break;
                default:
                    break;
            }
        }
    }

    private static float parseLength(String v, float fallback) {
        try {
            if (v.endsWith("pt")) {
                return Float.parseFloat(v.substring(0, v.length() - 2).trim()) * UNITS_PER_PT;
            }
            if (v.endsWith("px")) {
                // CSS pixel: 0.75 pt
                return Float.parseFloat(v.substring(0, v.length() - 2).trim()) * 0.75f * UNITS_PER_PT;
            }
            if (v.endsWith("mm")) {
                return Float.parseFloat(v.substring(0, v.length() - 2).trim()) * 10f;
            }
            return Float.parseFloat(v) * UNITS_PER_PT;
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    private static int parseColor(String v, int fallback) {
        v = v.trim();
        try {
            if (v.startsWith("#") && v.length() == 7) {
                return 0xFF000000 | Integer.parseInt(v.substring(1), 16);
            }
            if (v.startsWith("#") && v.length() == 4) {
                int r = Integer.parseInt(v.substring(1, 2), 16);
                int g = Integer.parseInt(v.substring(2, 3), 16);
                int b = Integer.parseInt(v.substring(3, 4), 16);
                return 0xFF000000 | (r * 17 << 16) | (g * 17 << 8) | b * 17;
            }
            if (v.startsWith("rgb(") && v.endsWith(")")) {
                String[] c = v.substring(4, v.length() - 1).split(",");
                return 0xFF000000 | (Integer.parseInt(c[0].trim()) << 16) | (Integer.parseInt(c[1].trim()) << 8) | Integer.parseInt(c[2].trim());
            }
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException ex) {
            return fallback;
        }
        return fallback;
    }

    /**
     * Breaks the paragraphs into lines of at most width (a word longer than the width gets a line
     * of its own); lines below height are still laid out and clipped by the caller.
     */
    public void layoutRenderTree(float width, float height) {
        mLines.clear();
        IPaint paint = mGraphics.createPaint();
        float y = 0;
        for (Paragraph p : mParagraphs) {
            List<Line> lines = new ArrayList<>();
            Line line = new Line();
            float x = 0;
            for (Run r : p.runs) {
                paint.setTextSize(r.style.size);
                for (String word : r.text.split("(?<= )")) {
                    float w = paint.measureText(word);
                    if (x > 0 && x + paint.measureText(word.trim()) > width) {
                        lines.add(line);
                        line = new Line();
                        x = 0;
                        if (word.trim().isEmpty()) {
                            continue;
                        }
                    }
                    Piece piece = new Piece(word, r.style, w);
                    piece.x = x;
                    line.pieces.add(piece);
                    x += w;
                }
            }
            lines.add(line);
            for (Line l : lines) {
                float size = DEFAULT_SIZE_PT * UNITS_PER_PT;
                if (!l.pieces.isEmpty()) {
                    size = 0;
                    for (Piece pc : l.pieces) {
                        size = Math.max(size, pc.style.size);
                    }
                }
                l.baseline = y + size;
                y += size * 1.2f;
                float used = 0;
                for (Piece pc : l.pieces) {
                    paint.setTextSize(pc.style.size);
                    used = Math.max(used, pc.x + (pc.text.endsWith(" ") ? pc.width - paint.measureText(" ") : pc.width));
                }
                float shift = "center".equals(p.align) ? (width - used) / 2f : "right".equals(p.align) ? width - used : 0f;
                for (Piece pc : l.pieces) {
                    pc.x += shift;
                }
                mLines.add(l);
            }
        }
    }

    /**
     * Draws the laid out lines at (0,0) of the canvas.
     */
    public void paintRenderTree(ICanvas canvas) {
        IPaint paint = canvas.getGraphics().createPaint();
        paint.setAntiAlias(true);
        paint.setStyle(IPaint.Style.FILL);
        for (Line l : mLines) {
            for (Piece pc : l.pieces) {
                paint.setTextSize(pc.style.size);
                paint.setColor(pc.style.color);
                canvas.drawText(pc.text, pc.x, l.baseline, paint);
            }
        }
    }
}
