/*
 * Parses XmlDocument text in a single pass of a character state machine and builds an XmlNode tree
 * under a dummy "ROOT" node. Open elements are kept on an ActiveList stack: an opening tag adds a
 * node to the current top and pushes it, and a closing tag pops and checks the name. Text and
 * CDATA become kind-2 children and comments kind-3 children. Processing instructions and DOCTYPE
 * are skipped. Entities are decoded into a shared buffer. Errors are thrown through error, which
 * reports the document name and the line from lineOf.
 */
package com.fenvedex.engine;

// Simple XML parser that builds a tree of XmlNode objects
public final class XmlParser {

    /**
     * The values only tell states apart in the parse switch.
     */
    private static final int INIT = 1;
    private static final int PRE_ENTITY = 2;
    private static final int PRE_NAME = 3;
    private static final int IN_NAME = 4;
    private static final int PRE_ATTR = 5;
    private static final int EMPTY = 6;
    private static final int IN_CLOSE = 7;
    private static final int IN_CDATA = 8;
    private static final int IN_PROC_INSTR = 9;
    private static final int IN_COMMENT = 10;
    private static final int IN_ATTR_KEY = 11;
    private static final int POST_ATTR_KEY = 12;
    private static final int PRE_ATTR_VALUE = 13;
    private static final int IN_ATTR_VALUE = 14;
    private static final int IN_ATTR_ENTITY = 15;

    private XmlDocument source;
    /**
     * Reset at the start of every parse, so one parser must not run two parses at the same time.
     */
    private ActiveList stack;

    public XmlParser(XmlDocument source) {
        this.source = source;
    }

    // Node kinds: 1 element, 2 text, 3 comment
    public XmlNode parse() {
        String xml = source.getText();
        int state = INIT;
        char quotation = '"';
        String name = null;
        int pos1name = -1;
        int pos1key = -1;
        int pos2key = -1;
        XmlAttribute head = null;
        XmlAttribute last = null;
        int pos1text = -1;
        int pos1entity = -1;
        int pos1comment = -1;
        // Shared by element text and attribute values. It is always emptied before a tag starts
        // and after each attribute value, so the two never mix.
        StringBuilder buf = new StringBuilder(16);
        // Offset stored in each node. After a tag ends it moves to the next character, so a text
        // node's offset is where that text starts.
        int tagPos = -1;
        int pos = 0;
        stack = new ActiveList(16);
        stack.push(new XmlNode(source, -1, 1, "ROOT", null)); // Add dummy root node
        for (int len = xml.length(); pos < len; pos++) {
            char ch = xml.charAt(pos);
            switch (state) {
                case INIT:
                    if (ch == '<') {
                        // Text is flushed when the next tag starts, so whitespace between tags
                        // also becomes a text node.
                        if (buf.length() > 0) {
                            addText(tagPos, buf.toString());
                            buf.setLength(0);
                        }
                        tagPos = pos;
                        name = null;
                        state = PRE_NAME;
                    } else if (ch == '&') {
                        pos1entity = pos + 1;
                        state = PRE_ENTITY;
                    } else {
                        buf.append(ch);
                    }
                    break;
                case PRE_ENTITY:
                case IN_ATTR_ENTITY:
                    if (ch == ';') {
                        // The key runs from just after '&' up to ';', so "&#x3C;" gives "#x3C" and
                        // "&#60;" gives "#60", both '<'.
                        String key = StringHelper.substring(xml, pos1entity, pos);
                        if (key.equals("lt")) {
                            buf.append('<');
                        } else if (key.equals("gt")) {
                            buf.append('>');
                        } else if (key.equals("amp")) {
                            buf.append('&');
                        } else if (key.equals("quot")) {
                            buf.append('"');
                        } else if (key.equals("apos")) {
                            buf.append('\'');
                        } else if (key.startsWith("#x")) {
                            buf.append((char) Integer.parseInt(StringHelper.substringFrom(key, 2), 16));
                        } else if (key.startsWith("#")) {
                            buf.append((char) Integer.parseInt(StringHelper.substringFrom(key, 1)));
                        } else {
                            error(pos1entity, "Unknown entity: &" + key + ";");
                        }
                        // Both entity states share this decoding and differ only in where they
                        // return: element text or the attribute value.
                        state = state == PRE_ENTITY ? INIT : IN_ATTR_VALUE;
                    }
                    break;
                case PRE_NAME:
                    // "</" starts a closing tag and "<?" a skipped instruction, "<>" is an error,
                    // and whitespace right after '<' is ignored.
                    if (ch == '/') {
                        pos1name = pos + 1;
                        state = IN_CLOSE;
                    } else if (ch == '?') {
                        state = IN_PROC_INSTR;
                    } else if (ch == '>') {
                        error(tagPos, "Empty tag");
                    } else if (!Character.isWhitespace(ch)) {
                        head = last = null;
                        pos1name = pos;
                        state = IN_NAME;
                    }
                    break;
                case IN_NAME:
                    if (ch == '>') {
                        name = StringHelper.substring(xml, pos1name, pos);
                        pushElement(tagPos, name, head);
                        state = INIT;
                        tagPos = pos + 1;
                    } else if (ch == '/') {
                        if (name == null) {
                            name = StringHelper.substring(xml, pos1name, pos);
                        }
                        state = EMPTY;
                    } else if (ch == '-' && pos - pos1name == 2 && "!--".equals(StringHelper.substringLength(xml, pos1name, 3))) {
                        pos1comment = pos1name;
                        state = IN_COMMENT;
                    } else if (ch == '[' && pos - pos1name == 7 && "![CDATA[".equals(StringHelper.substringLength(xml, pos1name, 8))) {
                        pos1text = pos + 1;
                        state = IN_CDATA;
                    } else if (ch == 'E' && pos - pos1name == 7 && "!DOCTYPE".equals(StringHelper.substringLength(xml, pos1name, 8))) {
                        state = IN_PROC_INSTR;
                    } else if (Character.isWhitespace(ch)) {
                        name = StringHelper.substring(xml, pos1name, pos);
                        state = PRE_ATTR;
                    }
                    break;
                case PRE_ATTR:
                    if (ch == '>') {
                        pushElement(tagPos, name, head);
                        state = INIT;
                        tagPos = pos + 1;
                    } else if (ch == '/') {
                        state = EMPTY;
                    } else if (!Character.isWhitespace(ch)) {
                        state = IN_ATTR_KEY;
                        pos1key = pos;
                    }
                    break;
                case IN_ATTR_KEY:
                    // The key runs from pos1key up to, but not including, the '=' or whitespace
                    // that ends it.
                    if (ch == '=') {
                        state = PRE_ATTR_VALUE;
                        pos2key = pos;
                    } else if (Character.isWhitespace(ch)) {
                        state = POST_ATTR_KEY;
                        pos2key = pos;
                    }
                    break;
                case PRE_ATTR_VALUE:
                    if (ch == '"' || ch == '\'') {
                        quotation = ch;
                        state = IN_ATTR_VALUE;
                    } else if (!Character.isWhitespace(ch)) {
                        error(pos1key, "Missing attribute's quotation mark");
                    }
                    break;
                case POST_ATTR_KEY:
                    if (ch == '=') {
                        state = PRE_ATTR_VALUE;
                    } else if (!Character.isWhitespace(ch)) {
                        error(pos1key, "Missing attribute's equals sign");
                    }
                    break;
                case IN_ATTR_VALUE:
                    // Only the quote that opened the value closes it, so the other quote kind can
                    // appear inside. Attributes are chained in source order.
                    if (ch == quotation) {
                        String key = StringHelper.substring(xml, pos1key, pos2key);
                        XmlAttribute attr = new XmlAttribute(key, buf.toString());
                        if (head == null) {
                            head = last = attr;
                        } else {
                            last.setNext(attr);
                            last = attr;
                        }
                        buf.setLength(0);
                        state = PRE_ATTR;
                    } else if (ch == '&') {
                        pos1entity = pos + 1;
                        state = IN_ATTR_ENTITY;
                    } else {
                        buf.append(ch);
                    }
                    break;
                case EMPTY:
                    // After '/' in a tag the next character must be '>'. The element is then
                    // pushed and popped at once, so it has no children.
                    if (ch != '>') {
                        error(tagPos, "Unclosed tag");
                    }
                    pushElement(tagPos, name, head);
                    popElement(tagPos, name);
                    state = INIT;
                    tagPos = pos + 1;
                    break;
                case IN_CLOSE:
                    if (ch == '>') {
                        popElement(tagPos, StringHelper.substring(xml, pos1name, pos));
                        state = INIT;
                        tagPos = pos + 1;
                    }
                    break;
                case IN_CDATA:
                    // CDATA ends at the first "]]>", and the text stops before "]]".
                    if (ch == '>' && pos >= 2 && xml.charAt(pos - 2) == ']' && xml.charAt(pos - 1) == ']') {
                        addText(pos1text, StringHelper.substring(xml, pos1text, pos - 2));
                        state = INIT;
                        tagPos = pos + 1;
                    }
                    break;
                case IN_PROC_INSTR:
                    if (ch == '>') {
                        state = INIT;
                        tagPos = pos + 1;
                    }
                    break;
                case IN_COMMENT:
                    if (ch == '>' && pos >= 2 && xml.charAt(pos - 2) == '-' && xml.charAt(pos - 1) == '-') {
                        addComment(tagPos, StringHelper.substring(xml, pos1comment, pos));
                        state = INIT;
                        tagPos = pos + 1;
                    }
                    break;
                default:
                    throw new InternalException();
            }
        }
        // Only the innermost unclosed element is named, because error throws on the first problem.
        if (stack.size() > 1) {
            error(pos, "Closing tag of element '" + ((XmlNode) stack.pop()).getName() + "' is missing");
        }
        return (XmlNode) stack.pop();
    }

    /**
     * The new node is attached to the current top before being pushed, so nesting follows tag
     * order.
     */
    private void pushElement(int tagPos, String name, XmlAttribute head) {
        XmlNode n = new XmlNode(source, tagPos, 1, name, head);
        ((XmlNode) stack.peek()).addChild(n);
        stack.push(n);
        cache.intern(name);
    }

    private void popElement(int tagPos, String name) {
        // Stack empty after the pop means the dummy root itself was popped, so the closing tag
        // matched no opening tag.
        XmlNode n = (XmlNode) stack.pop();
        if (stack.isEmpty()) {
            error(tagPos, "Closing tag </" + name + "> with no matching opening tag");
        }
        if (!name.equals(n.getName())) {
            error(tagPos, "Closing tag of element '" + n.getName() + "' is missing");
        }
    }

    HashTable cache = new HashTable(11, 0.5f);

    private void addText(int pos, String text) {
        ((XmlNode) stack.peek()).addChild(new XmlNode(source, pos, 2, text, null));
    }

    private void addComment(int pos, String comment) {
        ((XmlNode) stack.peek()).addChild(new XmlNode(source, pos, 3, comment, null));
    }

    private void error(int pos, String message) {
        StringBuilder detail = new StringBuilder(64);
        detail.append(" (").append(source.getName()).append(", ");
        detail.append("line ").append(source.lineOf(pos)).append(")");
        throw ErrorMessages.XML_SYNTAX_ERROR.create(message).withDetail(detail.toString());
    }
}
