/*
 * Four sides in turn order plus inside variants of RIGHT and BOTTOM, which rotate and
 * convertToOutside map to their plain side.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks;

public enum OutsideToolLocation {
    LEFT, TOP, RIGHT, BOTTOM,

    RIGHT_INSIDE,

    BOTTOM_INSIDE;
    public OutsideToolLocation rotate(float degrees) {
        OutsideToolLocation me = this == RIGHT_INSIDE ? RIGHT :
                this == BOTTOM_INSIDE ? BOTTOM : this;
        // Java's % keeps the sign, so -90 stays -90 here and becomes 270 after the loop, giving
        // three turns.
        degrees = degrees % 360.f;
        while (degrees < 0.f) {
            degrees += 360.f;
        }
        int turns = 0;
        if (degrees <= 45.f) {
            turns = 0;
        } else if (degrees <= 135.f) {
            turns = 1;
        } else if (degrees <= 225.f) {
            turns = 2;
        } else if (degrees <= 315.f) {
            turns = 3;
        } else {
            turns = 0;
        }
        // RIGHT_INSIDE at 100 degrees becomes RIGHT, ordinal 2, plus one turn gives ordinal 3,
        // BOTTOM.
        return values()[(me.ordinal() + turns) % 4];
    }

    public OutsideToolLocation convertToOutside() {
        // RIGHT_INSIDE (4) gives 2 + 0 = RIGHT, and BOTTOM_INSIDE (5) gives 2 + 1 = BOTTOM.
        return (ordinal() >= 4) ? values()[2 + ordinal() % 4] : values()[ordinal()];
    }
}
