package de.brilaro.cewe.project.check.issues;

import de.brilaro.cewe.project.check.issues.base.AreaIssue;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.Plane;

import java.util.List;

/**
 * A text holds characters (emoji) that cannot be printed.
 */
public class TextEmojiIssue extends AreaIssue {
    private final Throwable mCause;

    public TextEmojiIssue(Area area, List<Plane> areaPlanes, Throwable cause) {
        super(area, areaPlanes);
        mCause = cause;
    }

    public Throwable getCause() {
        return mCause;
    }
}
