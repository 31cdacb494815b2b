/*
 * Maps engine user errors to the exceptions the JPA API defines by comparing the error's code
 * against known ErrorMessages entries. A single static translator, built over its own fresh
 * Config, serves every caller through translate; constructing a ClassPath does not change it.
 */
package com.fenvedex.engine;

import javax.persistence.EntityExistsException;
import javax.persistence.EntityNotFoundException;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.OptimisticLockException;
import javax.persistence.PersistenceException;
import javax.persistence.RollbackException;
import javax.persistence.TransactionRequiredException;

/**
 * The JPA face of the error translator: user errors become javax.persistence exceptions.
 */
public class ClassPath {

    private static final ErrorTranslator TRANSLATOR = new ErrorTranslator(new Config()) {
        @Override
        protected RuntimeException translateUser(UserException ex, boolean orig) {
            // The orig flag is ignored, so every user error reaching this hook is converted by
            // toJpa.
            return toJpa(ex);
        }
    };

    public ClassPath(Config settings) {
    }

    public static RuntimeException translate(RuntimeException e) {
        return TRANSLATOR.translate(e);
    }

    static RuntimeException toJpa(UserException ex) {
        String msg = ex.getMessage();
        int code = ex.getCode();
        // Assigned by whichever branch matches; the two branches that produce non-JPA exceptions
        // return at once instead, since IllegalArgumentException and IllegalStateException are not
        // PersistenceException subtypes.
        PersistenceException pe;
        // NO_RESULT, NON_UNIQUE_RESULT, ENTITY_NOT_FOUND and NO_TRANSACTION keep only the message;
        // COMMIT_FAILED passes ex's own cause; every other branch keeps ex as the cause. Example:
        // a NO_RESULT error becomes a NoResultException with the same message and no cause.
        if (code == ErrorMessages.NO_RESULT.getCode()) pe = new NoResultException(msg);
        else if (code == ErrorMessages.NON_UNIQUE_RESULT.getCode()) pe = new NonUniqueResultException(msg);
        else if (code == ErrorMessages.ENTITY_EXISTS.getCode()) pe = new EntityExistsException(msg, ex);
        else if (code == ErrorMessages.ENTITY_NOT_FOUND.getCode()) pe = new EntityNotFoundException(msg);
        else if (code == ErrorMessages.OPTIMISTIC_LOCK.getCode()) pe = new OptimisticLockException(msg, ex);
        else if (code == ErrorMessages.NO_TRANSACTION.getCode()) pe = new TransactionRequiredException(msg);
        else if (code == ErrorMessages.COMMIT_FAILED.getCode()) pe = new RollbackException(msg, ex.getCause());
        else if (code == ErrorMessages.INVALID_ARGUMENT.getCode() || code == ErrorMessages.UNSUPPORTED_UNWRAP.getCode()
                || code == ErrorMessages.UNKNOWN_TYPE.getCode() || code == ErrorMessages.QUERY_SYNTAX.getCode()
                || code == ErrorMessages.INVALID_KEY.getCode() || code == ErrorMessages.NOT_ENTITY.getCode()
                || code == ErrorMessages.MEMBER_NOT_FOUND.getCode() || code == ErrorMessages.INVALID_METAMODEL_TYPE.getCode()
                || code == ErrorMessages.REMOVE_DETACHED_OBJECT.getCode()) {
            return new IllegalArgumentException(msg, ex);
        }
        else if (code == ErrorMessages.STATE_MISMATCH.getCode() || code == ErrorMessages.CLOSED.getCode()
                || code == ErrorMessages.TRANSACTION_STATE.getCode() || code == ErrorMessages.QUERY_PARAMETER.getCode()) {
            return new IllegalStateException(msg, ex);
        }
        else pe = new PersistenceException(msg, ex);
        return pe;
    }
}
