package de.brilaro.wacom.model;

import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.IPath;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A freehand drawing: pen strokes, each with colour, width and its points, in the coordinates of
 * the drawing's area. Stored as UTF-8 text, one stroke a line:
 * {@code <ARGB colour as hex> <width> <x>,<y> <x>,<y> ...}; empty lines and lines starting with '#'
 * are skipped.
 */
public class Drawing {

    private static final class Stroke {
        int color;
        float width;
        float[] points;
    }

    private final List<Stroke> mStrokes = new ArrayList<>();

    /**
     * Reads the strokes of the stream (replacing those held); a malformed line throws IOException.
     */
    public void readFromStream(InputStream in) throws IOException {
        mStrokes.clear();
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        int n = 0;
        while ((line = r.readLine()) != null) {
            n++;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\s+");
            try {
                Stroke s = new Stroke();
                s.color = (int) Long.parseLong(parts[0], 16);
                s.width = Float.parseFloat(parts[1]);
                s.points = new float[(parts.length - 2) * 2];
                for (int i = 2; i < parts.length; i++) {
                    String[] xy = parts[i].split(",");
                    s.points[(i - 2) * 2] = Float.parseFloat(xy[0]);
                    s.points[(i - 2) * 2 + 1] = Float.parseFloat(xy[1]);
                }
                mStrokes.add(s);
            } catch (RuntimeException e) {
                throw new IOException("malformed stroke in line " + n, e);
            }
        }
    }

    /**
     * Draws the strokes with round ends onto the canvas in its current matrix; a stroke of one
     * point is a dot.
     */
    public void draw(ICanvas canvas) {
        IPaint p = canvas.getGraphics().createPaint();
        p.setAntiAlias(true);
        for (Stroke s : mStrokes) {
            if (s.points.length < 2) {
                continue;
            }
            p.setColor(s.color);
            if (s.points.length == 2) {
                p.setStyle(IPaint.Style.FILL);
                float h = s.width / 2f;
                canvas.drawArc(new com.brilaro.wdg.RectF(s.points[0] - h, s.points[1] - h, s.points[0] + h, s.points[1] + h), 0, 360, true, p);
                continue;
            }
            p.setStyle(IPaint.Style.STROKE);
            p.setStrokeWidth(s.width);
            IPath path = canvas.getGraphics().createPath();
            path.moveTo(s.points[0], s.points[1]);
            for (int i = 2; i < s.points.length; i += 2) {
                path.lineTo(s.points[i], s.points[i + 1]);
            }
            canvas.drawPath(path, p);
        }
    }
}
