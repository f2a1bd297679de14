package de.brilaro.cewe.applib.core.ui.task.workspace;

import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.ProjectType;

/**
 * The groups of project types the workspace filter offers; each shows under the name of its first
 * type (ViewWorkspace.getProjectTypeName).
 */
public enum ProjectCategory {
    PHOTOBOOK(ProjectType.PHOTOBOOK),
    PUREBOOK(ProjectType.PUREBOOK),
    PHOTOS(ProjectType.PRINT_CREATIVE, ProjectType.PHOTODESK_XTCI, ProjectType.PHOTODESK_OMS),
    WALL_DECOR(ProjectType.POSTER, ProjectType.WALLDECO, ProjectType.PHOTOSCREEN),
    CARD(ProjectType.CARD),
    POSTCARD(ProjectType.POSTCARD),
    CALENDAR(ProjectType.CALENDAR, ProjectType.ADVENT_CALENDAR),
    MOBILECASE(ProjectType.MOBILECASE);

    private final ProjectType[] mTypes;

    ProjectCategory(ProjectType... types) {
        mTypes = types;
    }

    public ProjectType[] getTypes() {
        return mTypes.clone();
    }

    /**
     * @return the category holding the type, null for none (as DAMAGED)
     */
    public static ProjectCategory fromType(ProjectType type) {
        for (ProjectCategory c : values()) {
            for (ProjectType t : c.mTypes) {
                if (t == type) {
                    return c;
                }
            }
        }
        return null;
    }
}
