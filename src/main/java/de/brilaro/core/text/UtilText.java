package de.brilaro.core.text;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UtilText {

    private static final Pattern NAMED_PLACEHOLDER = Pattern.compile("\\$\\{([^}]*)\\}");

    private UtilText() {
    }

    /**
     * @return true for null, "" and whitespace only
     */
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    /**
     * Splits at each separator and leaves out empty pieces, e.g. "a,,b," gives "a", "b" and "" gives none.
     */
    public static String[] split(String s, char separator) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == separator) {
                if (i > start) {
                    parts.add(s.substring(start, i));
                }
                start = i + 1;
            }
        }
        return parts.toArray(new String[0]);
    }

    public static String join(Iterable<?> parts, String separator) {
        StringBuilder b = new StringBuilder();
        for (Iterator<?> it = parts.iterator(); it.hasNext(); ) {
            b.append(it.next());
            if (it.hasNext()) {
                b.append(separator);
            }
        }
        return b.toString();
    }

    /**
     * Writes the text as UTF-8 into the file (replaced).
     */
    public static void writeUTF(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @return the names of the placeholders "${name}" in the text, in order of appearance, each once
     */
    public static List<String> getNamedPlaceholders(String text) {
        List<String> names = new ArrayList<>();
        Matcher m = NAMED_PLACEHOLDER.matcher(text);
        while (m.find()) {
            if (!names.contains(m.group(1))) {
                names.add(m.group(1));
            }
        }
        return names;
    }

    public static SimpleDateFormat createSimpleDateFormat(String pattern) {
        return new SimpleDateFormat(pattern);
    }
}
