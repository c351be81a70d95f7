package com.pelmerio.commons.json.binding.utils.enforcement;

/**
 * Coerces a parsed JSON value to a target class.
 */
public interface TypeEnforcer {

	Object enforce(Object value);

}
