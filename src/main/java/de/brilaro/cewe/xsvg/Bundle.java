/*
 * Exposes fixed build metadata for the module through three static, read-only views: a property
 * map, a change log keyed by version and a list of license records. A static initializer fills
 * them once when the class loads, and the getters hand out those same instances, which callers
 * cannot change. Each license is turned into a string map by convert before it is stored.
 */
package de.brilaro.cewe.xsvg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Bundle {
    /**
     * Sorted by key, since a TreeMap backs it.
     */
    private static final Map<String, String> sProperties;
    private static final Map<String, String> sLog;
    private static final List<Map<String, String>> sLicenses;

    static {
        Map<String, String> tmp = new TreeMap<String, String>();
        tmp.put("Bundle-Name","xsvg");
        tmp.put("Bundle-SymbolicName","de.brilaro.cewe");
        tmp.put("Bundle-ManifestVersion","2");
        tmp.put("Bundle-Description","Provides SVG Builder");
        tmp.put("Bundle-Version","1.3");
        tmp.put("Bundle-Activator","");
        tmp.put("Bundle-git-commit","06751c9bdfde7d2d154fff3874d908e10fe5696f");
        tmp.put("Bundle-git-branch","master");
        tmp.put("Bundle-git-consistent","false");
        tmp.put("Bundle-git-remotetrackingbranch","origin/master");
        tmp.put("Bundle-git-remoteorigin","/scm/git/libs_cewe");
        tmp.put("Bundle-compile-user","builduser");
        tmp.put("Bundle-compile-date","Mon Jan 25 12:32:12 CET 2016");
        // Wraps the map as a read-only view. tmp is rebound to a new TreeMap next, so the property
        // map and the change log share nothing.
        sProperties = Collections.unmodifiableMap(tmp);

        tmp = new TreeMap<String, String>();
        List<License> licenses = new ArrayList<License>();
        // Keys are version strings, each mapped to a short note.
        tmp.put("1.0", "Initial version.");
        
        licenses.add(new License("vendor client-exclusive license", "xsvg", "bundle", "http://vendor.example", "", "vendor/client"));
        sLog = Collections.unmodifiableMap(tmp);
        sLicenses = convert(licenses);
    }

    /**
     * Holds one immutable license entry, and its getters only feed asMap.
     */
    private static final class License{
        private final String name;
        private final String description;
        private final String type;
        private final String link;
        private final String fullLicense;
        private final String author;

        private License(String name, String description, String type, String link, String fullLicense, String author){
            this.name = name;
            this.description = description;
            this.type = type;
            this.link = link;
            this.fullLicense = fullLicense;
            this.author = author;
        }

        public String getName() {
            return name;
        }

        public String getModuleDescription() {
            return description;
        }

        public String getType() {
            return type;
        }

        public String getLink() {
            return link;
        }

        public String getFullLicense() {
            return fullLicense;
        }

        public String getAuthor() {
            return author;
        }

        /**
         * Two keys differ from the field names: description is stored under "module" and
         * fullLicense under "fulllicense". A null field would go in as a null value, which a
         * TreeMap allows.
         */
        public Map<String, String> asMap(){
            Map<String, String> map = new TreeMap<String, String>();
            map.put("name", getName());
            map.put("module", getModuleDescription());
            map.put("type", getType());
            map.put("link", getLink());
            map.put("fulllicense", getFullLicense());
            map.put("author", getAuthor());

            return Collections.unmodifiableMap(map);
        }
    }

    /**
     * Keeps the input order and wraps the result read-only. The maps inside are already read-only,
     * so neither level can be changed.
     */
    private static List<Map<String, String>> convert(List<License> in){
        List<Map<String, String>> licenses = new ArrayList<Map<String, String>>(in.size());

        for(int i = 0; i < in.size(); i++){
            licenses.add(in.get(i).asMap());
        }

        return Collections.unmodifiableList(licenses);
    }

    /**
     * Each of the three getters returns the shared instance built at class load.
     */
    public static Map<String, String> getProperties() {
        return sProperties;
    }

    public static Map<String, String> getChangeLog() {
        return sLog;
    }

    public static List<Map<String, String>> getLicenses() {
        return sLicenses;
    }
}
