/*
 * Runs script text sent in a POST body and writes its output and result to the response. Each
 * request gets a fresh runtime context built on one shared environment and bound to the response
 * writer. Non-POST requests are rejected, and any failure while reading, compiling or running
 * becomes a 500 error.
 */
package com.pelmerio.commons.services.debug.script;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.commons.services.debug.script.impl.ScriptEnvironment;
import com.pelmerio.commons.services.debug.script.impl.ScriptRuntimeContext;
import com.pelmerio.jsonstore.Session;
import com.pelmerio.platform.PelmerioContext;
import com.pelmerio.script.DSEnvironment;
import com.pelmerio.script.DSProgramRuntimeContext;
import com.pelmerio.script.DSRuntimeException;
import com.pelmerio.script.DSScript;

import java.io.PrintWriter;

public class ScriptRest extends HttpService {
	/**
	 * Static, so every request and instance shares this environment; only the runtime context is
	 * per request.
	 */
	private static DSEnvironment scriptEnvironment = new ScriptEnvironment();
	
	@Override
	public void service(HttpServiceContext context) {
		if( context.isPost() ) {
			executeScript(context);
			return;
		}
		throw HttpServiceError.errorUnsupportedMethod(context.getMethod());
	}

	
	protected void executeScript(HttpServiceContext context) {
		try {
			// Script output printed through the context lands in this same writer, ahead of the
			// result line.
			PrintWriter pw = new PrintWriter(context.getWriter());
			try {
		        String text = context.getContentAsString();
		        DSProgramRuntimeContext ctx = createProgramRuntimeContext(pw);

		        DSScript expr = ctx.getEnvironment().createScript(text);
		        Object result = expr.execute(ctx);
		        if( result!=null ) {
		        	// A non-null result follows a newline and "=", e.g. a result 3 appends "\n="
		        	// plus its string form.
		        	pw.println("\n="+ctx.getObjectString(result));
		        } else {
		        	pw.println("");
		        }
            } finally {
            	// Flushing in finally sends whatever the script printed even when it throws before
            	// the 500 is raised.
            	pw.flush();
            }
		} catch( Throwable t ) {
			throw HttpServiceError.error500(t);
		}
	}
	
	protected DSProgramRuntimeContext createProgramRuntimeContext(PrintWriter pw) throws JsonException {
		try {
	        PelmerioContext pelmerioContext = PelmerioContext.get();
	        DSProgramRuntimeContext ctx = new ScriptRuntimeContext(scriptEnvironment,pw);
	        
	        //
	        // Create variables
	        // - Session, if available
	        Session session = pelmerioContext.getSession();
	        if( session!=null ) {
	            // Scripts can refer to "session" only when the platform context has one for this
	            // call.
	            ctx.createVariable("session",session,1);                
	        }
	        return ctx;
	        
		} catch( DSRuntimeException ex ) {
			// This wrapped exception is then caught in executeScript and turned into a 500.
			throw new JsonException(ex,"Error while creating context");
		}
	}
}
