package com.pelmerio.commons.json;

/**
 * When generating JSON, the JSON entries can indicate progress.
 */
public interface JsonProgress {
    public static final String PROGRESS_TAG = "%=";
    public static final String PROGRESS_COMMENT_START = "/*"+PROGRESS_TAG;
    public static final String PROGRESS_COMMENT_END = "*/";

	/**
	 * Callback for progression information.
	 * @param value the progression value
	 */
	public void progress(Object value);
}
