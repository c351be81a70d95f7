/*
 * Base checked exception with a formatted message, an optional cause and a lazily created map of
 * extra information. Static helpers turn any throwable into text: full stack, trimmed trace,
 * chained messages, or a JSON object that includes the cause chain and the extra map.
 */
package com.pelmerio.commons.util;

import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.Map;

public class AbstractException extends Exception implements IExceptionEx {
	private static final long serialVersionUID = -2271442234643208879L;

	private Map<String,Object> extraInformation;
	
    public AbstractException(Throwable nextException) {
        this(nextException, defaultMessage(nextException));
    }
    /**
     * A null cause gives an empty message. A message over 32 characters is cut to 32 and gets
     * "..." appended, so 40 characters become 35.
     */
    private static String defaultMessage(Throwable nextException) {
    	if(nextException!=null) {
    		String msg = StringUtil.toString(nextException.getMessage());
    		if(msg.length()>32) {
    			msg = msg.substring(0,32)+"...";
    		}
    		return msg;
    	} else {
    		return "";
    	}
    }
    
    public AbstractException(Throwable nextException, String msg, Object... params) {
        super(StringUtil.format(msg, params)); 
        // The cause is attached after super() because the message-only constructor leaves it
        // unset, and Throwable allows initCause only once.
        initCause(nextException);
    }
	
    @Override
    public Map<String,Object> getExtraInformation(boolean create) {
    	// The map is created only when create is true, so readers such as exceptionAsJson pass
    	// false and get null when nothing was added.
    	if(extraInformation==null && create) {
    		extraInformation = new JsonObject.LinkedMap();
    	}
    	return extraInformation;
    }
    
	public static Throwable initCause(Throwable ext, Throwable cause) {
		ext.initCause(cause);
		return ext;
	}
	public static Throwable getCause(Throwable t) {
		Throwable cause = null;
		// An SQLException chain is followed through getNextException rather than getCause, and a
		// self-reference becomes null so walking loops stop.
		if(t instanceof SQLException) {
			cause = ((SQLException)t).getNextException();
		} else {
			cause = t.getCause();
		}
		if(cause==t) {
			cause = null;
		}
		return cause;
	}
	
	/**
	 * Generate a stack trace
	 */
	public static String getStackAsString(Throwable t) {
	    StringWriter sw = new StringWriter();
	    PrintWriter pw = new PrintWriter(sw);
	    t.printStackTrace(pw);
	    return sw.toString();	
	}

	/**
	 * Get the current stack trace (starting at the caller)
	 * @param maxRows Maximum number of output rows
	 * @return Stack
	 */
	public static String getCurrentTrace(int maxRows) {
		// A skip of 2 drops the two getCurrentTrace frames, so output starts at the caller.
		return getCurrentTrace(2,maxRows,null);
	}
	/**
	 * Get the current stack trace
	 * @param skip Number of rows to skip
	 * @param maxRows Maximum number of output rows
	 * @param indent Optional indent
	 * @return Stack
	 */
	public static String getCurrentTrace(int skip, int maxRows, String indent) {
		return getTrace(new Throwable(),skip,maxRows,indent);
	}

	public static String getTrace(Throwable t, int skip, int maxRows, String indent) {
		StringBuilder b = new StringBuilder();
		StackTraceElement[] elt = t.getStackTrace();
		// Stops at the end of the stack or after maxRows lines, so maxRows of 0 or less gives an
		// empty string.
		for(int i=skip; i<elt.length && maxRows>0; i++,maxRows--) {
			if(indent!=null) {
				b.append(indent);
			}
			b.append(elt[i].toString());
			b.append('\n');
		}
		return b.toString();
	}
	
	public static String getStackedMessages(Throwable t) {
		StringBuilder b = new StringBuilder();
		addExceptionMsg(b,t);
		return b.toString();
	}
	
	private static void addExceptionMsg(StringBuilder b, Throwable t) {
		if(t!=null) {
			if(b.length()>0) b.append('\n');
			b.append(t.toString());
			Throwable c = t.getCause();
			// Each cause's toString goes on a new line; a cause equal to its own throwable stops
			// the recursion.
			if(c!=null && c!=t) {
				addExceptionMsg(b,c);
			}
		}
	}

	/**
	 * Throwables implementing this marker get no "trace" key in exceptionAsJson.
	 */
	public static interface NoStackException {}
	public static JsonObject exceptionAsJson(Throwable t, boolean addCause) {
		return exceptionAsJson(t,addCause,true);
	}
	
	public static JsonObject exceptionAsJson(Throwable t, boolean addCause, boolean trace) {
		JsonObject ex = new JsonObject.LinkedMap();
		ex.put("class",t.getClass().toString());
		String s = t.getLocalizedMessage();
		if(StringUtil.isEmpty(s)) {
			s = t.getMessage();
		}
		if(StringUtil.isEmpty(s)) {
			s = t.toString();
		}
		ex.put("message",s);
		// Add extra information
		if(t instanceof IExceptionEx) {
			Map<String,Object> extraInfo = ((IExceptionEx)t).getExtraInformation(false);
			if(extraInfo!=null) {
				// Extra entries are merged at the top level, so keys named "class" or "message"
				// overwrite those values.
				ex.putAll(extraInfo);
			}
		}
		if(trace && !(t instanceof NoStackException)) {
			ex.put("trace", readExceptionTrace(t,0));
		}
		if(addCause) {
			Throwable cause = t.getCause();
			if(cause!=null && cause!=t) {
				JsonObject jCause = AbstractException.exceptionAsJson(cause,addCause,trace);
				ex.put("cause",jCause);
			}
		}
		return ex;
	}
	private static JsonArray readExceptionTrace(Throwable e, int rows) {
		JsonArray list = new JsonArray();
		StackTraceElement[] elt = e.getStackTrace();
		for(int i=0; i<elt.length; i++) { 
			list.add(elt[i].toString());
			// Counting starts from rows, so with 0 at most 26 entries are kept before the break.
			if(++rows>25) {
				break;
			}
		}
		return list;
	}
}
