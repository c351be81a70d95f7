/*
 * Exception for user directory failures that carries a Type, so callers can tell a failed login
 * from other errors.
 */
package com.pelmerio.commons.security.acl;

import com.pelmerio.commons.util.AbstractException;

public class UserException extends AbstractException {
    private static final long serialVersionUID = 1L;

    public static enum Type {
        LOGIN_FAILED,
        OTHER
    }

    /**
     * Constructors without a type argument set OTHER, so this is null only when a caller passes
     * null explicitly.
     */
    private final Type type;

    public UserException(Throwable nextException) {
        super(nextException);
        this.type = Type.OTHER;
    }

    public UserException(Throwable nextException, Type type) {
        super(nextException);
        this.type = type;
    }

    public UserException(Throwable nextException, String msg, Object... parameters) {
        super(nextException, msg, parameters);
        this.type = Type.OTHER;
    }

    public UserException(Throwable nextException, Type type, String msg, Object... parameters) {
        super(nextException, msg, parameters);
        this.type = type;
    }

    public Type getType() {
        return this.type;
    }
}
