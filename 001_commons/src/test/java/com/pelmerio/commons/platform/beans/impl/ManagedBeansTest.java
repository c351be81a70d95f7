/*
 * Checks managed beans built through Platform. A bean type plus a name, an alias or a list of
 * candidate names selects a definition. The bean's setters are filled from that definition, and
 * beanInitialize runs once per built instance. The global bean is shared, while "fresh" is built
 * anew on each lookup.
 */
package com.pelmerio.commons.platform.beans.impl;

import static org.junit.Assert.*;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.platform.beans.ManagedBean;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The beans are read from the test pelmerio-beans.xml, handed on by PlatformTestPlugin.
 */
public class ManagedBeansTest {

	/**
	 * The initialized counter is package-private so tests can read how often beanInitialize ran.
	 */
	public static class Bean implements ManagedBean {
		private String text;
		private int count;
		private List<String> items;
		private Map<String,Object> options;
		private Bean other;
		private int[] numbers;
		int initialized;

		public String getText() { return text; }
		public void setText(String text) { this.text = text; }
		public int getCount() { return count; }
		public void setCount(int count) { this.count = count; }
		public List<String> getItems() { return items; }
		public void setItems(List<String> items) { this.items = items; }
		public Map<String,Object> getOptions() { return options; }
		public void setOptions(Map<String,Object> options) { this.options = options; }
		public Bean getOther() { return other; }
		public void setOther(Bean other) { this.other = other; }
		public int[] getNumbers() { return numbers; }
		public void setNumbers(int[] numbers) { this.numbers = numbers; }
		@Override
		public void beanInitialize() { initialized++; }
		@Override
		public void beanDispose() {}
	}

	@Test
	public void globalBeanIsBuiltFromXmlOnce() {
		Bean b = Platform.getManagedBean("test/bean", "main");
		assertEquals("hello from text", b.getText());
		assertEquals(42, b.getCount());
		assertEquals(Arrays.asList("a", "b"), b.getItems());
		// The definition stores "7" as text, yet the bean's map holds the number 7.
		assertEquals(Collections.singletonMap("k", 7), b.getOptions());
		// Set from a reference to the test/bean named "fresh", as the definition shows.
		assertNotNull(b.getOther());
		assertArrayEquals(new int[] {1, 2}, b.getNumbers());
		assertEquals(1, b.initialized);
		assertSame(b, Platform.getManagedBean("test/bean", "main"));
		assertSame(b, Platform.getManagedBean("test/bean", "first"));
		// A name that is not found is skipped, and the alias "primary" resolves to the same bean
		// as "main".
		assertSame(b, Platform.getManagedBean("test/bean", new String[] {"missing", "primary"}));
	}

	@Test
	public void noneScopeBuildsEveryTime() {
		Bean a = Platform.getManagedBean("test/bean", "fresh");
		Bean b = Platform.getManagedBean("test/bean", "fresh");
		assertNotSame(a, b);
		// Each new instance is initialized once, by itself.
		assertEquals(1, b.initialized);
	}

	@Test
	public void missingAndUnsupportedBeans() {
		try {
			Platform.getManagedBean("test/bean", "nope");
			fail();
		} catch(IllegalStateException e) {
		}
		try {
			// The session bean cannot be obtained here: the checked lookup throws, and the
			// unchecked one returns null.
			Platform.getManagedBean("test/bean", "session");
			fail();
		} catch(IllegalStateException e) {
		}
		assertNull(Platform.getManagedBeanUnchecked("test/bean", "session"));
	}

	@Test
	public void definitionKeepsValues() {
		JsonObject def = Platform.getManagedBeansService().getDefinition("test/bean", "main");
		assertEquals("global", def.getString("scope"));
		assertEquals(Arrays.asList("primary", "first"), def.get("aliases"));
		List<?> props = (List<?>)def.get("properties");
		assertEquals(JsonObject.of("list", Arrays.asList("a", "b")), props.get(2));
		assertEquals(JsonObject.of("map", JsonObject.of("k", "7")), props.get(3));
		assertEquals(JsonObject.of("property", JsonObject.of("other", JsonObject.of("ref", JsonObject.of("type", "test/bean", "name", "fresh")))), props.get(4));
		// Definitions are found by the main name only; an alias gives null.
		assertNull(Platform.getManagedBeansService().getDefinition("test/bean", "primary"));
	}
}
