package com.fenvedex.engine;

/**
 * Error messages are defined statically in the {@link ErrorMessages} class
 * which is used as a container for exception creation.
 */
public final class ErrorMessage {
	
	private final int module; // The error module number
	private final int code;   // The error number
	private final String template; // The error message template
	
	ErrorMessage(final int module, final int code, final String template) {
		this.module = module;
		this.code = code;
		this.template = template;
	}
	
	public UserException create(final String... params) {
		return new UserException(module, code, format(template, params), null);
	}	

	public UserException create(final Throwable cause, final String... params) {
		return new UserException(module, code, format(template, params), cause);
	}

	/**
	 * An empty list gives no cause. Otherwise the first entry is the direct cause and the whole
	 * list is attached.
	 */
	public UserException create(final Throwable[] causeList, final String... params) {
		if (causeList.length == 0) {
			return create(params);
		} else {
			UserException ex = create(causeList[0], params);
			ex.setCauses(causeList);
			return ex;
		}
	}
	
	/**
	 * This always uses INVALID_VALUE with the value as $1. The value is also carried by the
	 * exception.
	 */
	public static UserException wrap(final String value, final Throwable cause) {
        ErrorMessage msg = ErrorMessages.INVALID_VALUE;
        return new TypeException(msg.module, msg.code, format(msg.template, value), cause, value);
	}

	public UserException newException(final String... params) {
		return create(params);
	}

	public UserException exception(final String... params) {
		return create(params);
	}

	public int getCode() {
		return code;
	}
	
	/**
	 * Only the code is compared, not the module.
	 */
	public boolean matches(final Throwable th) {
		return th instanceof UserException && ((UserException)th).getCode() == code;
	}

	// Replaces $1, $2, ... by the non null parameters in order
	private static String format(String format, final String... params) {
		int i = 0;
		for (final String param : params) {
			if (param != null) {
				format = format.replace("$" + ++i, param);
			}
		}
		return format;
	}
}
