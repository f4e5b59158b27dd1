/*
 * Parses INI text into insertion-ordered maps: properties holds the keys before any header, and
 * sections maps each section name to its own key map. load reads the lines once and switches a
 * current-map pointer at each header. The accessors only read these maps, so a second load call
 * adds to what is there and overwrites it.
 */
package com.jalriza.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads INI text: "[section]" headers and "key=value" lines. Keys before the first header belong
 * to no section; those are the ones getProperty(key) and the iteration see. Blank lines, lines
 * starting with ';' or '#' and lines without '=' are skipped. Keys and values are trimmed, and a
 * repeated key keeps its last value.
 */
public class IniProperties implements Iterable<String> {
    private final Map<String, String> properties = new LinkedHashMap<String, String>();
    private final Map<String, Map<String, String>> sections = new LinkedHashMap<String, Map<String, String>>();

    public void load(InputStream in) throws IOException {
        // An InputStreamReader without a charset uses the platform default. The reader is not
        // closed here, so the caller still owns in.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        Map<String, String> current = properties;
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.startsWith("[") && line.endsWith("]")) {
                String name = line.substring(1, line.length() - 1).trim();
                // A header seen twice reopens the same map. For example, "[a]", "x=1", "[b]",
                // "[a]", "y=2" leaves section a with both x and y.
                current = sections.get(name);
                if (current == null) {
                    current = new LinkedHashMap<String, String>();
                    sections.put(name, current);
                }
            } else if (!line.startsWith(";") && !line.startsWith("#") && line.indexOf('=') > 0) {
                int eq = line.indexOf('=');
                // Only the first '=' splits the line, so "url = a=b" stores key "url" with value
                // "a=b".
                current.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
    }

    public Iterator<String> sections() {
        return sections.keySet().iterator();
    }

    /**
     * The keys of a section; none for an unknown section.
     */
    public Iterator<String> properties(String section) {
        Map<String, String> map = sections.get(section);
        return map == null ? Collections.<String>emptyList().iterator() : map.keySet().iterator();
    }

    /**
     * Null when the section or the key is absent.
     */
    public String getProperty(String section, String key) {
        Map<String, String> map = sections.get(section);
        return map == null ? null : map.get(key);
    }

    /**
     * A key outside any section; null when absent.
     */
    public String getProperty(String key) {
        return properties.get(key);
    }

    /**
     * Iterates over the keys outside any section.
     */
    @Override
    public Iterator<String> iterator() {
        return properties.keySet().iterator();
    }
}
