package de.brilaro.cewe.applib.core.ui.task.info.licenses.license;

import java.util.ArrayList;
import java.util.List;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * A part of the app as its Bundle.xml describes it: name, version, licence (a URL) and the libraries it uses, e.g.
 * &lt;bundle name="..." version="..." license="..."&gt;&lt;library name="..." version="..." license="..."/&gt;&lt;/bundle&gt;.
 */
@Root(name = "bundle")
public class Bundle {

    /** A library a bundle uses. */
    @Root(name = "library")
    public static class Library {
        @Attribute(name = "name", required = true)
        private String name;
        @Attribute(name = "version")
        private String version;
        @Attribute(name = "license")
        private String license;

        public String getName() {
            return name;
        }

        public String getVersion() {
            return version;
        }

        public String getLicense() {
            return license;
        }
    }

    @Attribute(name = "name", required = true)
    private String name;
    @Attribute(name = "version")
    private String version;
    @Attribute(name = "license")
    private String license;
    @ElementList(entry = "library")
    private List<Library> libraries;

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    /**
     * @return the licence's URL, null for the maker's own
     */
    public String getLicense() {
        return license;
    }

    public List<Library> getLibraries() {
        return libraries != null ? libraries : new ArrayList<>();
    }
}
