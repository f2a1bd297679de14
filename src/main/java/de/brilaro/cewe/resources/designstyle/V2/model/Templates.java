package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.xml.serializer.reflection.CustomUnmarshalling;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * The style templates of a style.
 */
@Root(name = "templates")
public class Templates {
    @ElementList(entry = "template")
    List<Template> templates;

    public List<Template> getTemplates() {
        return templates == null ? new ArrayList<Template>() : templates;
    }

    public Template getTemplate(String name) {
        for (Template t : getTemplates()) {
            if (t.getName() != null && t.getName().equals(name)) {
                return t;
            }
        }
        return null;
    }

    /**
     * The layout collections all templates use for the format (all formats when null), each once.
     */
    public String[] gatherRequiredLayoutCollections(OrientationEnum orientation) {
        List<String> r = new ArrayList<>();
        for (Template t : getTemplates()) {
            for (Orientation o : t.getOrientations()) {
                if (orientation == null || o.getOrientation() == orientation) {
                    for (String lc : o.getLayoutCollections()) {
                        if (!r.contains(lc)) {
                            r.add(lc);
                        }
                    }
                }
            }
        }
        return r.toArray(new String[r.size()]);
    }

    /**
     * Gives every orientation the rule set it works with: the template's rule set joined with the
     * orientation's own (the orientation's parts win), or whichever of the two is named.
     */
    public void computeEffectiveRulesets(DesignStyleV2 style) throws CustomUnmarshalling.UnmarshallingException {
        for (Template t : getTemplates()) {
            Ruleset base = t.ruleset == null ? null : style.getRuleset(t.ruleset);
            for (Orientation o : t.getOrientations()) {
                Ruleset own = o.getRulesetName() == null ? null : style.getRuleset(o.getRulesetName());
                if (base != null && own != null) {
                    o.setEffectiveRuleset(base.join(own));
                } else {
                    o.setEffectiveRuleset(own != null ? own : base);
                }
            }
        }
    }
}
