/*
 * Holds a named query's name, language and text, plus optional string properties. It serializes
 * them in a fixed binary layout that readArray reads back: a reserved byte, three strings, a
 * reserved four-byte int, then the property map or a packed zero. Ordering uses the name only,
 * while equals also compares language, text and properties. The result descriptor is transient and
 * set separately, so it is neither written nor compared.
 */
package com.fenvedex.engine;

public final class NamedQuery extends SchemaEntry implements Comparable{

    public static final NamedQuery[] EMPTY = new NamedQuery[0];

    private final String name;
    private final String language;
    private final String query;
    
    private HashMapping properties;

    private transient ResultDescriptor resultDescriptor;

    public NamedQuery(String name, String language, String query) {
        this.name = name;
        this.language = language;
        this.query = query;
    }
    
    /**
     * Creates the map only on the first call, so a query with no properties keeps null. Returns
     * this so calls can be chained.
     */
    public NamedQuery addProperty(String name, String value) {
        if (properties == null) {
            properties = new HashMapping(5, 1.0f);
        }
        properties.put(name, value);
        return this;
    }

    @Override
    public String getName() {
        return name;
    }
    
    public String getLanguage() {
        return language;
    }
    
    public String getQuery() {
        return query;
    }

    public HashMapping getProperties() {
        return properties;
    }

    public String getProperty(String key) {
        // Gives null both for a missing key and when no property was ever added.
        return properties == null ? null : (String)properties.get(key);
    }
    
    public void setResultDescriptor(ResultDescriptor rd) {
        resultDescriptor = rd;
    }

    public ResultDescriptor getResultDescriptor() {
        return resultDescriptor;
    }

    /**
     * @see SchemaEntry#write(ByteWriter, boolean)
     */
    @Override
    public void write(ByteWriter output, boolean includeResult) {
        // includeResult is not used. The field order here must match read, which skips this byte
        // and the four bytes after the query text.
        output.writeByte(0); /* reserved */
        output.writeString(name);
        output.writeString(language);
        output.writeString(query);
        output.writeInt(0); /* reserved, skipped on read */
        if (properties != null) {
            properties.write(output);
        }
        else {
            // Writes a zero count where the property map would go, so the layout keeps the same
            // shape.
            output.writePackedInt(0);
        }
    }
    
    private static NamedQuery read(ByteReader input) {
        // Skips exactly what write reserved; changing either side alone misaligns every field read
        // after it.
        input.skip(1);
        final String name = input.readString();
        final String language = input.readString();
        final String query = input.readString();
        input.skip(4);
        final HashMapping properties = HashMapping.read(input);
        final NamedQuery q = new NamedQuery(name, language, query);
        q.properties = properties;
        return q;
    }

    public static NamedQuery[] readArray(ByteReader input) {
        final int count = input.readCount();
        // A zero count returns the shared EMPTY array instead of allocating a new one.
        if (count == 0) {
            return EMPTY;
        }
        else {
            final NamedQuery[] queries = new NamedQuery[count];
            for (int i=0 ; i<count ; i++) {
                queries[i] = read(input);
            }
            return queries;
        }
    }

    public int compareTo(Object o) {
        // Orders by name alone, so two queries with equal names compare as 0 even when equals is
        // false.
        return name.compareTo(((NamedQuery)o).name);
    }

    @Override
    public boolean equals(Object o) {
        final NamedQuery other = (NamedQuery)o;
        return
            ArrayUtil.isEqual(name, other.name) &&
            ArrayUtil.isEqual(language, other.language) &&
            ArrayUtil.isEqual(query, other.query) &&
            ArrayUtil.isEqual(properties, other.properties);
    }
    
    public DebugNode toXml() {
        final DebugNode elm = new DebugNode("Query", name);
        elm.addField("Name", name);
        elm.addField("Language", language);
        elm.addField("Query", query);
        if (properties != null) {
            // Properties appear as a child element labelled Hints.
            elm.addChild(XmlUtil.fromMap("Hints", properties));
        }
        return elm;
    }
    
    /**
     * @see SchemaEntry#toNode()
     */
    @Override
    public LogNode toNode() {
        final LogNode n = new LogNode("namedQuery");
        n.put("name", name);
        n.put("language", language);
        n.put("query", query);
        if (properties != null) {
            n.put("properties", properties);
        }
        return n;
    }

}
