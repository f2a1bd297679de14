package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.resources.designstyle.V2.exceptions.InvalidReferenceException;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * The named rule sets of a style; lookups by name search all of them in order.
 */
@Root(name = "rulesets")
public class Rulesets {
    @ElementList(entry = "ruleset")
    List<Ruleset> rulesets;

    public List<Ruleset> getRulesets() {
        return rulesets == null ? new ArrayList<Ruleset>() : rulesets;
    }

    public Ruleset getRuleset(String name) {
        for (Ruleset r : getRulesets()) {
            if (r.getName() != null && r.getName().equals(name)) {
                return r;
            }
        }
        return null;
    }

    public Borders.Border findBorder(String name) {
        for (Ruleset r : getRulesets()) {
            if (r.getBorders() != null) {
                for (Borders b : r.getBorders()) {
                    Borders.Border found = b.findBorder(name);
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        return null;
    }

    public DesignElement findClipart(String name) {
        for (Ruleset r : getRulesets()) {
            if (r.getCliparts() != null) {
                DesignElement found = r.getCliparts().findClipart(name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public DesignElement findPassepartout(String name) {
        for (Ruleset r : getRulesets()) {
            if (r.getPassepartouts() != null) {
                for (DesignElement d : r.getPassepartouts().getPassepartout()) {
                    if (name.equals(d.getName())) {
                        return d;
                    }
                }
            }
        }
        return null;
    }

    public String[] gatherRequiredFonts() {
        List<String> r = new ArrayList<>();
        for (Ruleset rs : getRulesets()) {
            addAll(r, rs.gatherRequiredFonts());
        }
        return r.toArray(new String[r.size()]);
    }

    public String[] gatherRequiredCliparts() {
        List<String> r = new ArrayList<>();
        for (Ruleset rs : getRulesets()) {
            addAll(r, rs.gatherRequiredCliparts());
        }
        return r.toArray(new String[r.size()]);
    }

    public String[] gatherRequiredBackgrounds() {
        List<String> r = new ArrayList<>();
        for (Ruleset rs : getRulesets()) {
            Backgrounds b = rs.getBackgrounds();
            if (b != null) {
                for (int i = 0; i < b.getBackgroundCount(); i++) {
                    addAll(r, new String[]{b.getBackgroundId(i)});
                }
            }
        }
        return r.toArray(new String[r.size()]);
    }

    public String[] gatherRequiredPassepartouts() {
        List<String> r = new ArrayList<>();
        for (Ruleset rs : getRulesets()) {
            if (rs.getPassepartouts() != null) {
                for (DesignElement d : rs.getPassepartouts().getPassepartout()) {
                    addAll(r, new String[]{d.getDesignElementId()});
                }
            }
        }
        return r.toArray(new String[r.size()]);
    }

    public void processReferences(DesignStyleV2 style) throws InvalidReferenceException {
        for (Ruleset r : getRulesets()) {
            r.processReferences(style);
        }
    }

    private static void addAll(List<String> to, String[] values) {
        if (values != null) {
            for (String v : values) {
                if (v != null && !to.contains(v)) {
                    to.add(v);
                }
            }
        }
    }
}
