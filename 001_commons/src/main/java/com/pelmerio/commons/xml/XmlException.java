/*
 * Exception for XML handling failures that wraps a cause, optionally with a message and arguments.
 */
package com.pelmerio.commons.xml;

import com.pelmerio.commons.util.AbstractException;

public class XmlException extends AbstractException {
	private static final long serialVersionUID = 1L;

    public XmlException(Throwable e) {
        super(e);
    }
    public XmlException(Throwable e,String msg, Object... args) {
        super(e,msg,args);
    }
}
