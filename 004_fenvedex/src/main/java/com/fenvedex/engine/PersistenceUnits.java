/*
 * Lets a JPA bootstrap open a database file directly: findUnitInfo checks the name and, when it
 * qualifies, builds a fresh PersistenceUnitInfo. That unit is resource-local and has no data
 * sources, mapping files, jars or listed classes. The singleton holds no state, so one instance
 * serves every caller.
 */
package com.fenvedex.engine;

import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.persistence.SharedCacheMode;
import javax.persistence.ValidationMode;
import javax.persistence.spi.ClassTransformer;
import javax.persistence.spi.PersistenceUnitInfo;
import javax.persistence.spi.PersistenceUnitTransactionType;
import javax.sql.DataSource;

/**
 * Answers the persistence units that this engine serves without a persistence.xml: a unit name
 * that is a database file path (ending with ".odb", or starting with the home prefix "$").
 */
public final class PersistenceUnits {

    public static final PersistenceUnits INSTANCE = new PersistenceUnits();

    private PersistenceUnits() {
    }

    /** The unit for a database path, or null when the name is not one. */
    public PersistenceUnitInfo findUnitInfo(ClassLoader loader, String name) {
        // The suffix test ignores case but the prefix test does not: "data/Points.ODB" and
        // "$/points" qualify, while "points" and null yield null.
        if (name == null || !(name.toLowerCase().endsWith(".odb") || name.startsWith("$"))) return null;
        return new UnitInfo(loader, name);
    }

    /**
     * Each call gets its own instance, so the Properties returned by getProperties belong to that
     * unit only.
     */
    private static final class UnitInfo implements PersistenceUnitInfo {

        private final ClassLoader loader;
        private final String name;
        private final Properties properties = new Properties();

        UnitInfo(ClassLoader loader, String name) {
            this.loader = loader;
            this.name = name;
        }

        public String getPersistenceUnitName() {
            return name;
        }

        public String getPersistenceProviderClassName() {
            // Null leaves the provider unspecified.
            return null;
        }

        public PersistenceUnitTransactionType getTransactionType() {
            // Only resource-local transactions are described, which matches the absence of a JTA
            // data source.
            return PersistenceUnitTransactionType.RESOURCE_LOCAL;
        }

        public DataSource getJtaDataSource() {
            return null;
        }

        public DataSource getNonJtaDataSource() {
            return null;
        }

        public List<String> getMappingFileNames() {
            return Collections.emptyList();
        }

        public List<URL> getJarFileUrls() {
            return Collections.emptyList();
        }

        public URL getPersistenceUnitRootUrl() {
            return null;
        }

        public List<String> getManagedClassNames() {
            return Collections.emptyList();
        }

        /**
         * False lets classes that are not listed still be managed, which matters because the
         * listed set is empty.
         */
        public boolean excludeUnlistedClasses() {
            return false;
        }

        public SharedCacheMode getSharedCacheMode() {
            return SharedCacheMode.UNSPECIFIED;
        }

        public ValidationMode getValidationMode() {
            return ValidationMode.NONE;
        }

        /**
         * The live object is returned, so properties a caller adds are seen by later calls on this
         * unit.
         */
        public Properties getProperties() {
            return properties;
        }

        public String getPersistenceXMLSchemaVersion() {
            return "2.0";
        }

        public ClassLoader getClassLoader() {
            return loader;
        }

        public void addTransformer(ClassTransformer transformer) {
        }

        public ClassLoader getNewTempClassLoader() {
            return loader;
        }
    }
}
