package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.xml.serializer.reflection.CustomUnmarshalling;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * The text formats of a rule set, one per text type.
 */
@Root(name = "texts")
public class Texts {
    @ElementList(entry = "text")
    List<Text> texts;

    public List<Text> getTexts() {
        return texts == null ? new ArrayList<Text>() : texts;
    }

    /**
     * The format of a text type, or null.
     */
    public Text getText(String type) {
        for (Text t : getTexts()) {
            if (t.getType().equals(type)) {
                return t;
            }
        }
        return null;
    }

    /**
     * Formats of the same type are joined (the other's attributes win), the other types of both
     * are kept. A null other gives this.
     */
    public Texts join(Texts other) throws CustomUnmarshalling.UnmarshallingException {
        if (other == null) {
            return this;
        }
        Texts r = new Texts();
        r.texts = new ArrayList<>();
        List<Text> rest = new ArrayList<>(other.getTexts());
        for (Text t : getTexts()) {
            Text match = other.getText(t.getType());
            if (match != null) {
                r.texts.add(t.join(match));
                rest.remove(match);
            } else {
                r.texts.add(t);
            }
        }
        r.texts.addAll(rest);
        return r;
    }

    public String[] gatherRequiredFonts() {
        List<String> fonts = new ArrayList<>();
        for (Text t : getTexts()) {
            if (t.getFont() != null && !fonts.contains(t.getFont())) {
                fonts.add(t.getFont());
            }
        }
        return fonts.toArray(new String[fonts.size()]);
    }
}
