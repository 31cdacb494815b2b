/*
 * Collects attributes in insertion order and renders them on one line; adding a name again
 * replaces its value but keeps its first place.
 */
package com.fenvedex.engine;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named log entry with attributes, printed as an XML-like element.
 */
public final class LogNode {

    private final String name;
    private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();

    public LogNode(String name) {
        this.name = name;
    }

    public void addAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    @Override
    public String toString() {
        // Example: name "commit" with attribute id=7 prints <commit id="7" />, and a null value
        // prints as null.
        StringBuilder sb = new StringBuilder("<").append(name);
        for (Map.Entry<String, Object> e : attributes.entrySet()) {
            sb.append(' ').append(e.getKey()).append("=\"").append(e.getValue()).append('"');
        }
        return sb.append(" />").toString();
    }
}
