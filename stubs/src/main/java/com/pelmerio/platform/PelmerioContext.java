// Stand-in for the outside script engine's platform context: it has no session.
package com.pelmerio.platform;

import com.pelmerio.jsonstore.Session;

public class PelmerioContext {

	private static final PelmerioContext instance = new PelmerioContext();

	public static PelmerioContext get() {
		return instance;
	}

	public Session getSession() {
		return null;
	}
}
