package de.brilaro.cewe.wdyppm.v1;

/**
 * Typed access to the restriction, flag and state markers of one area.
 */
public class MarkerHelper {
    private final Markers mMarkers;

    public MarkerHelper(Markers markers) {
        mMarkers = markers;
    }

    public Markers.MarkerSet<Markers.AreaRestrictionFlag> getRestrictions() {
        return mMarkers.get(Markers.Namespace.AREA_RESTRICTION, Markers.AreaRestrictionFlag.class);
    }

    private void setRestriction(Markers.AreaRestrictionFlag flag, boolean on) {
        if (on) {
            getRestrictions().put(flag);
        } else {
            getRestrictions().remove(flag);
        }
    }

    public void setFixedZ(boolean on) {
        setRestriction(Markers.AreaRestrictionFlag.FIXED_Z, on);
    }

    public void setFixedTopLeft(boolean on) {
        setRestriction(Markers.AreaRestrictionFlag.FIXED_TOP_LEFT, on);
    }

    public void setFixedWidthHeight(boolean on) {
        setRestriction(Markers.AreaRestrictionFlag.FIXED_WIDTH_HEIGHT, on);
    }

    public void setFixedRotation(boolean on) {
        setRestriction(Markers.AreaRestrictionFlag.FIXED_ROTATION, on);
    }

    public void setFixedRemovalArea(boolean on) {
        setRestriction(Markers.AreaRestrictionFlag.FIXED_REMOVAL_AREA, on);
    }

    public void setFixedRemovalContent(boolean on) {
        setRestriction(Markers.AreaRestrictionFlag.FIXED_REMOVAL_CONTENT, on);
    }

    public void setFixedContentSwappable(boolean on) {
        setRestriction(Markers.AreaRestrictionFlag.FIXED_CONTENT_SWAPPABLE, on);
    }

    public boolean isFixedBorder() {
        return getRestrictions().has(Markers.AreaRestrictionFlag.FIXED_BORDER);
    }

    private void setSetting(String name, boolean on) {
        Markers.MarkerSet<String> s = mMarkers.get(Markers.Namespace.AREA_SETTINGS);
        if (on) {
            s.put(name);
        } else {
            s.remove(name);
        }
    }

    public void setKeepOutZone(boolean on) {
        setSetting("keepOutZone", on);
    }

    public boolean isKeepOutZone() {
        return mMarkers.get(Markers.Namespace.AREA_SETTINGS).has("keepOutZone");
    }

    public void setIsSolid(boolean on) {
        setSetting("solid", on);
    }

    public boolean isSolid() {
        return mMarkers.get(Markers.Namespace.AREA_SETTINGS).has("solid");
    }

    public void setEditorHint(boolean on) {
        setSetting("editorHint", on);
    }

    public boolean isEditorHint() {
        return mMarkers.get(Markers.Namespace.AREA_SETTINGS).has("editorHint");
    }

    public void setAreaFlag(Markers.AreaFlag flag, boolean on) {
        Markers.MarkerSet<Markers.AreaFlag> s = mMarkers.get(Markers.Namespace.AREA_FLAG, Markers.AreaFlag.class);
        if (on) {
            s.put(flag);
        } else {
            s.remove(flag);
        }
    }

    public boolean hasAreaFlag(Markers.AreaFlag flag) {
        return mMarkers.get(Markers.Namespace.AREA_FLAG, Markers.AreaFlag.class).has(flag);
    }

    /**
     * Replaces the current state by the given one.
     */
    public void changeStateTo(Markers.AreaState state) {
        Markers.MarkerSet<Markers.AreaState> s = mMarkers.get(Markers.Namespace.AREA_STATE, Markers.AreaState.class);
        s.clear();
        s.put(state);
    }

    /**
     * An area without a state marker is in state OK.
     */
    public boolean hasState(Markers.AreaState state) {
        Markers.MarkerSet<Markers.AreaState> s = mMarkers.get(Markers.Namespace.AREA_STATE, Markers.AreaState.class);
        if (s.getSize() == 0) {
            return state == Markers.AreaState.OK;
        }
        return s.has(state);
    }
}
