/*
 * Checks that AbstractLicenseService.getLicense trims whitespace at both ends of a file while
 * keeping inner line breaks, and returns null once the file is gone.
 */
package com.pelmerio.commons.platform.license.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Test;

import com.pelmerio.commons.util.io.StreamUtil;

public class LicenseServiceTest {

	@Test
	public void getLicenseReadsTrimmedFile() throws Exception {
		AbstractLicenseService service = new AbstractLicenseService() {
			@Override
			public String getLicenseKey() {
				return null;
			}
		};
		File f = File.createTempFile("license", ".txt");
		try {
			StreamUtil.writeString(f, "\n  some text\nline 2 \t\n");
			assertEquals("some text\nline 2", service.getLicense(f));
			f.delete();
			assertNull(service.getLicense(f));
		} finally {
			// The delete is repeated here so the temporary file is removed even if an assertion
			// fails first.
			f.delete();
		}
	}
}
