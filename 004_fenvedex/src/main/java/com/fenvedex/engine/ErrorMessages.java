package com.fenvedex.engine;

/**
 * The engine's error messages; $1, $2 ... in a template are replaced by the parameters.
 */
public final class ErrorMessages {

    private ErrorMessages() {
    }

    // General (module 1):
    public static final ErrorMessage INVALID_VALUE = new ErrorMessage(1, 1, "Invalid value: $1");
    public static final ErrorMessage INVALID_ARGUMENT = new ErrorMessage(1, 2, "Invalid argument: $1");
    public static final ErrorMessage NOT_SUPPORTED = new ErrorMessage(1, 3, "Operation $1 is not supported");
    public static final ErrorMessage UNSUPPORTED_UNWRAP = new ErrorMessage(1, 4, "Cannot unwrap $2 to $1");
    public static final ErrorMessage MISSING_PROPERTY = new ErrorMessage(1, 5, "Missing property: $1");
    public static final ErrorMessage INVALID_COMMAND = new ErrorMessage(1, 6, "Invalid command: $1");
    public static final ErrorMessage CLOSED = new ErrorMessage(1, 7, "$1 is closed");
    public static final ErrorMessage VALIDATION_FAILED = new ErrorMessage(1, 8, "Failed to validate $1: $2");
    public static final ErrorMessage XML_SYNTAX_ERROR = new ErrorMessage(1, 9, "XML syntax error in $1 (line $2): $3");

    // Database file (module 2):
    public static final ErrorMessage DATABASE_IO = new ErrorMessage(2, 10, "Failed to access database file $1: $2");
    public static final ErrorMessage INVALID_DATABASE = new ErrorMessage(2, 11, "File $1 is not a valid database file");

    // Types (module 3):
    public static final ErrorMessage UNKNOWN_TYPE = new ErrorMessage(3, 20, "Type $1 is not found");
    public static final ErrorMessage NOT_ENTITY = new ErrorMessage(3, 21, "Type $1 is not an entity class");
    public static final ErrorMessage MEMBER_NOT_FOUND = new ErrorMessage(3, 22, "$1 is not found in type $2");
    public static final ErrorMessage INVALID_METAMODEL_TYPE = new ErrorMessage(3, 23, "Type $1 is not $2");
    public static final ErrorMessage INVALID_KEY = new ErrorMessage(3, 24, "Invalid primary key $1 for $2");

    // Objects and transactions (module 4):
    public static final ErrorMessage ENTITY_NOT_FOUND = new ErrorMessage(4, 30, "Entity object $1 is not found");
    public static final ErrorMessage ENTITY_EXISTS = new ErrorMessage(4, 31, "Entity object $1 already exists");
    public static final ErrorMessage STATE_MISMATCH = new ErrorMessage(4, 32, "Attempt to $1 ($2)");
    public static final ErrorMessage REMOVE_DETACHED_OBJECT = new ErrorMessage(4, 33, "Attempt to $1");
    public static final ErrorMessage NO_TRANSACTION = new ErrorMessage(4, 34, "Attempt to $1 outside an active transaction");
    public static final ErrorMessage TRANSACTION_STATE = new ErrorMessage(4, 35, "Transaction is $1");
    public static final ErrorMessage COMMIT_FAILED = new ErrorMessage(4, 36, "Failed to commit transaction: $1");
    public static final ErrorMessage OPTIMISTIC_LOCK = new ErrorMessage(4, 37, "Optimistic lock failed for $1");
    public static final ErrorMessage NO_JTA_REGISTRY = new ErrorMessage(4, 38, "No JTA transaction synchronization registry is available");
    public static final ErrorMessage RESOURCE_LOCAL_NO_JTA = new ErrorMessage(4, 39, "A RESOURCE_LOCAL unit cannot join a JTA transaction");
    public static final ErrorMessage UNMANAGED_REFERENCE = new ErrorMessage(4, 40, "Attempt to store a reference to an unmanaged entity object $1 in $2");

    // Queries (module 5):
    public static final ErrorMessage QUERY_SYNTAX = new ErrorMessage(5, 50, "Query syntax error at position $2 in $1: $3");
    public static final ErrorMessage NO_RESULT = new ErrorMessage(5, 51, "No matching results for a unique query");
    public static final ErrorMessage NON_UNIQUE_RESULT = new ErrorMessage(5, 52, "Several results for a unique query: $1");
    public static final ErrorMessage QUERY_PARAMETER = new ErrorMessage(5, 53, "Query parameter $1 is not set");
}
