package com.fenvedex.engine;

import java.util.ArrayList;

/**
 * A node of a parsed XML document: kind 1 is an element (name is its tag name, head its first
 * attribute), kind 2 a text and kind 3 a comment (name is the text). pos is the node's offset in
 * the document's text.
 */
public final class XmlNode {

    private final XmlDocument source;
    private final int pos;
    private final int kind;
    private final String name;
    private final XmlAttribute head;
    private final ArrayList<XmlNode> children = new ArrayList<>();

    public XmlNode(XmlDocument source, int pos, int kind, String name, XmlAttribute head) {
        this.source = source;
        this.pos = pos;
        this.kind = kind;
        this.name = name;
        this.head = head;
    }

    public void addChild(XmlNode child) {
        children.add(child);
    }

    public String getName() {
        return name;
    }
}
