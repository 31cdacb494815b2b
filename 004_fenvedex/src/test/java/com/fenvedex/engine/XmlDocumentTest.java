/*
 * Tests XmlDocument's schema validation of engine configuration, persistence, ORM and JDO
 * documents, and XmlParser's parsing. Every input carries the source name test.conf, so the tests
 * can check that an error message points at the right file and line.
 */
package com.fenvedex.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class XmlDocumentTest {

    static XmlDocument doc(String xml) {
        return new XmlDocument(xml, "test.conf", 0);
    }

    /** Runs the check and returns the message of the UserException it must throw. */
    static String failure(ErrorMessage expected, Runnable check) {
        try {
            check.run();
        } catch (UserException e) {
            // The message is the assertion text, so an unexpected error kind shows what was
            // actually thrown.
            assertTrue(e.getMessage(), expected.matches(e));
            return e.getMessage();
        }
        // Reached only if the check threw nothing; the return after fail only satisfies the
        // compiler.
        fail("no error");
        return null;
    }

    @Test
    public void validatesConfigurationAgainstTheSchema() {
        doc("<fenvedex>\n  <database>\n    <processing synchronized=\"true\" max-threads=\"10\"/>\n"
                + "  </database>\n  <entities><cache ref=\"weak\"/></entities>\n</fenvedex>\n").validateOdb();

        String syntax = failure(ErrorMessages.VALIDATION_FAILED,
                () -> doc("<fenvedex>\n  <general>\n</fenvedex>\n").validateOdb());
        assertTrue(syntax, syntax.contains("test.conf line 3"));

        // max-threads="many" is well-formed but breaks the schema, and the message must name both
        // the line and the bad value.
        String schema = failure(ErrorMessages.VALIDATION_FAILED,
                () -> doc("<fenvedex>\n  <database>\n    <processing max-threads=\"many\"/>\n"
                        + "  </database>\n</fenvedex>\n").validateOdb());
        assertTrue(schema, schema.contains("test.conf line 3") && schema.contains("many"));
    }

    @Test
    public void validatesPersistenceOrmAndJdoAgainstTheApiSchemas() {
        doc("<persistence>\n  <persistence-unit name=\"u\"/>\n</persistence>").validatePersistence();
        doc("<entity-mappings xmlns=\"http://java.sun.com/xml/ns/persistence/orm\" version=\"2.0\">\n"
                + "  <entity class=\"A\"/>\n</entity-mappings>").validateOrm();
        doc("<jdo>\n  <package name=\"p\"><class name=\"A\"/></package>\n</jdo>").validateJdo();
        // A unit element in place of persistence-unit must fail.
        failure(ErrorMessages.VALIDATION_FAILED,
                () -> doc("<persistence>\n  <unit/>\n</persistence>").validatePersistence());
    }

    @Test
    public void parserReadsNestedElementsAndReportsTheLineOfASyntaxError() {
        // The input mixes an entity, an empty element and text; the returned node is named ROOT,
        // not a.
        XmlNode root = new XmlParser(doc("<a x=\"1\">\n  <b/>&lt;<c></c>\n</a>")).parse();
        assertEquals("ROOT", root.getName());

        String error = failure(ErrorMessages.XML_SYNTAX_ERROR,
                () -> new XmlParser(doc("<a>\n  <b>\n</a>")).parse());
        assertTrue(error, error.contains("(test.conf, line 3)"));
    }
}
