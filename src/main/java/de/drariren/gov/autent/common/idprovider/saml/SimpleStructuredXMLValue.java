/*
 * Describes an XML element as a serializable value: namespace URI, type and prefix are fixed at
 * construction, while named child values and attributes are added afterwards. Children are
 * appended through addSubtag or addOptionalSubtag and read back in insertion order through
 * entrySet. Because child values may be any Serializable, including another
 * SimpleStructuredXMLValue, nested structures can be built.
 */
package de.drariren.gov.autent.common.idprovider.saml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class SimpleStructuredXMLValue implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String nameSpaceUri;
    private final String type;
    private final String prefix;
    /**
     * A list rather than a map, so subtag order is kept and the same name may appear more than
     * once.
     */
    private final ArrayList<Entry> subtags = new ArrayList<>();
    private final HashMap<String, String> attributes = new HashMap<>();


    public SimpleStructuredXMLValue(String nameSpaceUri, String type, String prefix) {
        this.nameSpaceUri = nameSpaceUri;
        this.type = type;
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getNameSpaceUri() {
        return nameSpaceUri;
    }

    public String getType() {
        return type;
    }

    /**
     * Implements Map.Entry so entrySet can expose subtags as key/value pairs without the class
     * being a map.
     */
    private static class Entry implements Map.Entry<String, Serializable>, Serializable {
        private static final long serialVersionUID = 1L;
        private final String key;
        private Serializable value;

        public Entry(String key, Serializable value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public Serializable getValue() {
            return value;
        }

        @Override
        public Serializable setValue(Serializable value) {
            Serializable previous = this.value;
            this.value = value;
            return previous;
        }

    }

    /**
     * Returns the internal list itself, not a copy, so later additions show up to the caller.
     */
    public Collection<? extends Map.Entry<String, Serializable>> entrySet() {
        return subtags;
    }

    public void addSubtag(String name, Serializable value) {
        subtags.add(new Entry(name, value));
    }

    /**
     * Adds a subtag only if the value is not null and not blank.
     *
     * @param name
     * @param value
     */
    public void addOptionalSubtag(String name, String value) {
        // Whitespace-only strings such as "  " trim to empty and are skipped like null.
        if (value == null || value.trim().isEmpty())
            return;
        subtags.add(new Entry(name, value));
    }


    public void setAttribute(String name, String value) {
        // A second call with the same name replaces the earlier value.
        attributes.put(name, value);
    }


    public Map<String, String> getAttributes() {
        return attributes;
    }


    @Override
    public String toString() {
        return "SimpleStructuredXMLValue(" + attributes + subtags + ")";
    }
}
