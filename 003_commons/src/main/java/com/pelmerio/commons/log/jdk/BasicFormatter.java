/*
 * Turns a JDK LogRecord into one text line: the message filled in with its parameters through
 * StringUtil.format, optionally preceded by level, time and thread ID, and always ended by the
 * platform line separator.
 */
package com.pelmerio.commons.log.jdk;

import com.pelmerio.commons.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class BasicFormatter extends Formatter {
    /**
     * Each thread gets its own SimpleDateFormat because that class is not thread-safe; the pattern
     * gives a 12-hour time with no AM/PM and no date.
     */
    public static ThreadLocal<SimpleDateFormat> format = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
                return new SimpleDateFormat("h:mm:ss");
        }
};
	private boolean extraInfo;

	public BasicFormatter(boolean extraInfo) {
		this.extraInfo = extraInfo;
	}

	@Override
	public String format(LogRecord record) {
		if (extraInfo) {
			// Produces for example "[INFO|3:04:05][12]: message " with a space before the line
			// separator.
			StringBuilder output = new StringBuilder()
				.append("[").append(record.getLevel()).append('|')
				.append(format.get().format(new Date(record.getMillis())))
				.append("][").append(record.getThreadID()).append("]: ")
				.append(StringUtil.format(record.getMessage(), record.getParameters()))
				.append(' ')
				.append(StringUtil.getLineSeparator());
			return output.toString();
		} else {
	        StringBuilder output = new StringBuilder()
				.append(StringUtil.format(record.getMessage(), record.getParameters()))
				.append(StringUtil.getLineSeparator());
	        return output.toString();
		}
	}
}
