package com.fenvedex.engine;

import javax.persistence.PersistenceException;

/**
 * Wraps a user error raised while a persistence unit is opened.
 */
public final class PersistenceExceptions {

    private PersistenceExceptions() {
    }

    /**
     * With translate set, the error is first mapped to its JPA exception type.
     */
    public static PersistenceException create(boolean translate, UserException ue) {
        RuntimeException e = translate ? ClassPath.translate(ue) : ue;
        return (e instanceof PersistenceException) ? (PersistenceException)e : new PersistenceException(ue.getMessage(), ue);
    }
}
