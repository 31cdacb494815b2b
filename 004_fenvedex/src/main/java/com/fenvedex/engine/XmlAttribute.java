package com.fenvedex.engine;

/**
 * An attribute of an XML element; the attributes of an element are chained through next.
 */
public final class XmlAttribute {

    private final String key;
    private final String value;
    private XmlAttribute next;

    public XmlAttribute(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public void setNext(XmlAttribute next) {
        this.next = next;
    }
}
