package com.brilaro.wiz;

/**
 * Kinds of nodes in a pack; the id is the type byte written in front of each node.
 */
public enum NodeType {
    Blob(1),
    Block(2),
    Tree(3),
    Commit(4),
    Index(5),
    HashList(6),
    WizMeta(7);

    private final int id;

    NodeType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public static NodeType fromId(int id) {
        for (NodeType t : values()) {
            if (t.id == id) {
                return t;
            }
        }
        return null;
    }
}
