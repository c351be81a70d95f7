/*
 * Checks property lookup through Platform against values from PlatformTestPlugin's text,
 * classpath, file and URL extensions. It also covers ${...} placeholder expansion and local
 * overrides.
 */
package com.pelmerio.commons.platform.properties;

import static org.junit.Assert.*;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.util.ParameterProcessor;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * The properties come from the extensions handed on by PlatformTestPlugin.
 */
public class PropertiesTest {

	@Test
	public void propertiesComeFromEveryExtension() {
		assertEquals("from text", Platform.getProperty("test.props.text"));
		assertEquals("from classpath", Platform.getProperty("test.props.classpath"));
		assertEquals("from file", Platform.getProperty("test.props.file"));
		assertEquals("from url", Platform.getProperty("test.props.url"));
		assertEquals("dflt", Platform.getProperty("test.props.none", "dflt"));
		assertEquals(12, Platform.getPropertyService().getPropertyInt("test.props.number", 0));
	}

	@Test
	public void placeholdersAreExpanded() {
		// Traced: ${test.props.text} gives "from text", ${key=dflt} falls back to dflt for a
		// missing key, and a bare missing key expands to nothing.
		assertEquals("from text/dflt/", ParameterProcessor.processProperties("${test.props.text}/${test.props.none=dflt}/${test.props.none}"));
		// A default is ignored when the key exists.
		assertEquals("from url", ParameterProcessor.processProperties("${test.props.url=dflt}"));
		try {
			ParameterProcessor.processProperties("${test.props.text");
			fail();
		} catch(IllegalArgumentException e) {
		}
	}

	@Test
	public void lookupOrder() {
		assertEquals("text", Platform.getProperty("test.props.shared"));
		// A locally put value wins over the extensions. Putting null removes it, in finally so
		// that other tests see the original.
		Platform.putProperty("test.props.shared", "local");
		try {
			assertEquals("local", Platform.getProperty("test.props.shared"));
		} finally {
			Platform.putProperty("test.props.shared", null);
		}
		assertEquals(System.getProperty("java.version"), Platform.getProperty("java.version"));
		// The prefix and name join to test.props.file. For the unknown prefix "nocfg", the lookup
		// falls back to the bare name.
		assertEquals("from file", Platform.getConfigProperty("test.props", "file", "dflt"));
		assertEquals("from text", Platform.getConfigProperty("nocfg", "test.props.text", "dflt"));
		// A non-numeric value yields the given default.
		assertEquals(3, Platform.getPropertyService().getPropertyInt("test.props.text", 3));
		Set<String> keys = new HashSet<String>();
		Platform.getPropertyService().enumerate(keys);
		assertTrue(keys.containsAll(Arrays.asList("test.props.text", "test.props.classpath", "test.props.file", "test.props.url")));
	}
}
