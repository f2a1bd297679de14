package de.torviria.xsvg;

/**
 * What a user may do with the content of a document, named in its cewe:operations attribute.
 */
public enum ContentOperation {
    MOVE,
    SCALE,
    ROTATE,
    EDIT_TEXT,
    REPLACE_IMAGE
}
