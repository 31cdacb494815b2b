/*
 * Unchecked exception carrying no message or cause; only the default constructor exists.
 */
package com.fenvedex.o;

/**
 * RuntimeException is Serializable, so the missing serialVersionUID warning is suppressed.
 */
@SuppressWarnings("serial")
public final class StopException extends RuntimeException {
}
