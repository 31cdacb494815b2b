/*
 * Holds the text of an XML document together with the name and modification time of where it came
 * from, either a ClassFileWriter file or a named resource. lineOf turns a character offset into a
 * line number for error messages. The validate methods add a namespace to the root tag where
 * needed and check the text against XSD schemas loaded from the classpath, reporting failures as
 * VALIDATION_FAILED errors.
 */
package com.fenvedex.engine;

import java.io.StringReader;
import java.util.Date;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public final class XmlDocument {

    private String text;
    private ClassFileWriter file;
    private String name;
    private long lastModified;

    /**
     * Name and timestamp are read from the file once, here; later changes to the file are not
     * reflected.
     */
    public XmlDocument(String text, ClassFileWriter file) {
        this.text = text;
        this.file = file;
        this.name = file.getPath();
        this.lastModified = file.getLastModified();
    }

    /**
     * Leaves file null, which is what makes toString report the document as a resource.
     */
    public XmlDocument(String text, String name, long lastModified) {
        this.text = text;
        this.name = name;
        this.lastModified = lastModified;
    }

    public String getText() {
        return text;
    }

    public ClassFileWriter getFile() {
        return file;
    }

    public String getName() {
        return name;
    }

    public long getLastModified() {
        return lastModified;
    }

    public int lineOf(int pos) {
        int line = 1;
        while (pos-- > 0) {
            if (text.charAt(pos) == '\n') {
                line++;
            }
        }
        return line;
    }

    public void validateOdb() {
        validate(text, "META-INF/fenvedex_2_0.xsd");
    }

    public void validatePersistence() {
        // Only a bare "<persistence>" tag is rewritten; a root tag that already has attributes is
        // validated unchanged. The 2.0 schema is tried before 1.0.
        String xml = text.replace("<persistence>",
                "<persistence xmlns=\"http://java.sun.com/xml/ns/persistence\" version=\"2.0\">");
        validate(xml, "javax/persistence/persistence_2_0.xsd", "javax/persistence/persistence_1_0.xsd");
    }

    public void validateOrm() {
        String xml = text.replace("<entity-mappings>",
                "<entity-mappings xmlns=\"http://java.sun.com/xml/ns/persistence/orm\">");
        validate(xml, "javax/persistence/orm_2_0.xsd", "javax/persistence/orm_1_0.xsd");
    }

    public void validateJdo() {
        String xml = text.replace("<jdo>",
                "<jdo xmlns=\"http://java.sun.com/xml/ns/jdo/jdo\">");
        validate(xml, "javax/jdo/jdo_2_2.xsd");
    }

    // Succeeds as soon as one of the schemas accepts the document
    private void validate(String xml, String... xsds) {
        SAXException err = null;
        try {
            SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            for (String xsd : xsds) {
                Source source = new StreamSource(new StringReader(xml));
                Schema schema = factory.newSchema(getClass().getClassLoader().getResource(xsd));
                Validator validator = schema.newValidator();
                try {
                    validator.validate(source);
                    return; // No errors were found
                } catch (SAXException e) {
                    if (err == null) {
                        err = e;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw ErrorMessages.VALIDATION_FAILED.create(e, name, e.getMessage());
        }
        if (err != null) {
            err.printStackTrace();
            String prefix = name;
            // Only parse exceptions carry a line number, so other validation errors are reported
            // with the bare name.
            if (err instanceof SAXParseException) {
                prefix += " line " + ((SAXParseException) err).getLineNumber();
            }
            throw ErrorMessages.VALIDATION_FAILED.create(err, prefix, err.getMessage());
        }
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder(128);
        // The prefix follows which constructor was used: "file:" when a file was given, otherwise
        // "resource:".
        buf.append(file != null ? "file:" : "resource:");
        buf.append(name).append(" (");
        buf.append(SystemInfo.formatDate(new Date(lastModified))).append(')');
        return buf.toString();
    }

    /**
     * Reads the file named by the first argument, or a built-in default path, and validates it
     * against the fenvedex schema; any failure is thrown out of main.
     */
    public static void main(String[] args) {
        ClassFileWriter file = new ClassFileWriter(args.length > 0 ? args[0] : "D:\\odb\\dv\\rt\\objectdb.conf");
        String xml = StringHelper.readText(file.getPath());
        new XmlDocument(xml, file).validateOdb();

        StringHelper.println("Validation completed");
    }
}
