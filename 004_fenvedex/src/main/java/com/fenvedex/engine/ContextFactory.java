/*
 * Holds one database store and type manager for a persistence unit and hands out managers over
 * them. A subclass sets unitInfo, then calls applyProperties to open the store and load managed
 * classes, and only then may call initMetamodel or createManager. Managers are tracked under the
 * factory's lock so close can shut them before the store; after close, checkOpen throws.
 */
package com.fenvedex.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.persistence.Cache;
import javax.persistence.spi.PersistenceUnitInfo;
import javax.persistence.spi.PersistenceUnitTransactionType;
import javax.transaction.TransactionSynchronizationRegistry;

/**
 * A factory of managers over one database file. The file is the unit's
 * "javax.persistence.jdbc.url" property when it has one, else the unit's name; a path starting
 * with the engine's home prefix is resolved by {@link SystemInfo#resolveHomePath}.
 */
public abstract class ContextFactory {

    protected PersistenceUnitInfo unitInfo;
    protected final HashMapping properties = new HashMapping();
    protected final SharedCache sharedCache = new SharedCache();
    protected PersistenceUnitTransactionType transactionType = PersistenceUnitTransactionType.RESOURCE_LOCAL;
    protected TransactionSynchronizationRegistry transactionRegistry;
    protected TypeManager typeManager;
    /**
     * Declared before classPath, so it is already set when the classPath initializer passes it on.
     */
    protected final Config classPathSource = new Config();

    private ClassPath classPath = new ClassPath(classPathSource);
    private Storage storage;
    private boolean open = true;
    private final List<AbstractEntityManager> managers = new ArrayList<AbstractEntityManager>();

    protected final void setClassPath(ClassPath classPath) {
        this.classPath = classPath;
    }

    public final Config getConfig() {
        return classPathSource;
    }

    /** Takes the unit's properties and opens the database file. */
    protected final void applyProperties(Map props) {
        // unitInfo must already be set: its class loader is read whatever the URL is.
        properties.putAll(props);
        Object url = properties.get("javax.persistence.jdbc.url");
        // A non-empty String URL wins; an empty string or a non-String value falls back to the
        // unit name.
        String path = (url instanceof String && ((String)url).length() > 0) ? (String)url : unitInfo.getPersistenceUnitName();
        ClassLoader loader = unitInfo.getClassLoader();
        if (loader == null) loader = Thread.currentThread().getContextClassLoader();
        storage = Storage.open(path);
        typeManager = new TypeManager(storage, loader);
        for (String name : unitInfo.getManagedClassNames()) {
            Class c = typeManager.loadClass(name);
            // Classes the type manager cannot load (null) are skipped rather than failing the
            // unit.
            if (c != null) typeManager.getTypeOf(c);
        }
    }

    protected final synchronized AbstractEntityManager createManager(String username, String password) {
        checkOpen();
        AbstractEntityManager m = newManager(storage, typeManager);
        managers.add(m);
        return m;
    }

    protected abstract AbstractEntityManager newManager(Storage storage, TypeManager typeManager);

    final synchronized void managerClosed(AbstractEntityManager m) {
        managers.remove(m);
    }

    public final void checkOpen() {
        // CLOSED is among the codes toJpa turns into IllegalStateException.
        if (!open) throw onObjectDBError(ErrorMessages.CLOSED.create("EntityManagerFactory"));
    }

    protected final Cache createCache() {
        return sharedCache;
    }

    /** Makes the types the database file holds known. */
    protected void initMetamodel(String unitName, String config) {
        // typeManager is created in applyProperties, so that must run first.
        typeManager.initialize(null);
    }

    /** Closes the factory, its open managers and its hold on the database file. */
    public final void close() {
        checkOpen();
        List<AbstractEntityManager> open;
        // Closing runs on a copy taken under the lock, outside it, so a manager that removes
        // itself through managerClosed while closing does not alter the list being iterated.
        synchronized (this) {
            open = new ArrayList<AbstractEntityManager>(managers);
        }
        for (AbstractEntityManager m : open) {
            if (m.isOpen()) m.close();
        }
        storage.close();
        // Set only after the store is closed; a second close fails in checkOpen.
        this.open = false;
    }

    public final boolean isOpen() {
        return open;
    }

    public final RuntimeException onObjectDBError(RuntimeException e) {
        return classPath.translate(e);
    }
}
