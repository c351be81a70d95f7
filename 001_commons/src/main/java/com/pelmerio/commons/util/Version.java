/*
 * An immutable major.minor.micro number with value equality, where toString always prints all
 * three parts, so "2" parses to 2.0.0.
 */
package com.pelmerio.commons.util;

/**
 * A major.minor.micro version number.
 */
public class Version {

	private final int major;
	private final int minor;
	private final int micro;

	public Version(int major, int minor, int micro) {
		this.major = major;
		this.minor = minor;
		this.micro = micro;
	}

	/**
	 * Parses "major[.minor[.micro]]"; missing parts are 0. A part that is not a number throws
	 * NumberFormatException.
	 */
	public static Version parse(String s) {
		// Parts are trimmed and any fourth or later part is ignored, so "1. 2.3.4" gives 1.2.3.
		String[] p = StringUtil.splitString(s.trim(), '.', true);
		return new Version(Integer.parseInt(p[0]), p.length>1 ? Integer.parseInt(p[1]) : 0, p.length>2 ? Integer.parseInt(p[2]) : 0);
	}

	@Override
	public boolean equals(Object o) {
		if(!(o instanceof Version)) {
			return false;
		}
		Version v = (Version)o;
		return major==v.major && minor==v.minor && micro==v.micro;
	}

	@Override
	public int hashCode() {
		// Folds the three fields with multiplier 31, matching equals; 1.2.3 gives (1*31+2)*31+3 =
		// 1026.
		return (major*31+minor)*31+micro;
	}

	@Override
	public String toString() {
		return major+"."+minor+"."+micro;
	}
}
