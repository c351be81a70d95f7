/*
 * Declares access to an exception's map of extra details, controlled by a create flag.
 */
package com.pelmerio.commons.util;

import java.util.Map;

public interface IExceptionEx {
	Map<String,Object> getExtraInformation(boolean create);
}
