/*
 * Tests the JRE platform service: OS flags, the development flag, and properties and managed beans
 * read from the class path and from JNDI. JNDI reaches the test through two hooks. JndiPlugin
 * contributes a JndiPropertiesExtension when the platform collects PropertiesExtension instances.
 * JndiFactory then hands out a proxy Context whose lookup supplies the properties text.
 */
package com.pelmerio.commons.platform;

import static org.junit.Assert.*;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.platform.impl.PluginImpl;
import com.pelmerio.commons.platform.jre.PlatformJreServiceImpl;
import com.pelmerio.commons.platform.properties.PropertiesExtension;
import com.pelmerio.commons.platform.properties.impl.JndiPropertiesExtension;

import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;

import org.junit.Assume;
import org.junit.Test;

public class PluginJreTest {

	/**
	 * Bean that the test fetches as managed bean "jre.test/bean"; testClasspathPropertiesAndBeans
	 * expects its text to arrive already set to "from classpath!".
	 */
	public static class Bean {
		private String text;
		public String getText() {
			return text;
		}
		public void setText(String text) {
			this.text = text;
		}
	}

	/** Listed in the test META-INF/services: hands on the JNDI properties. */
	public static class JndiPlugin extends PluginImpl {
		public JndiPlugin() {
			super("jre-test-jndi");
		}
		@Override
		public void findExtensions(Class<?> serviceClass, List<Object> extensions) {
			// Only the PropertiesExtension request gets an extension; every other service type
			// leaves the list untouched.
			if(serviceClass==PropertiesExtension.class) {
				extensions.add(new JndiPropertiesExtension());
			}
		}
	}

	/** Named in the test jndi.properties. */
	public static class JndiFactory implements InitialContextFactory {
		@Override
		public Context getInitialContext(Hashtable<?,?> environment) {
			// Every Context method except lookup returns null. A lookup of DEFAULT_JNDIPATH
			// returns one properties line, and any other name throws NameNotFoundException
			// carrying that name.
			return (Context)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Context.class}, (p, m, a) -> {
				if(!m.getName().equals("lookup")) {
					return null;
				}
				if(JndiPropertiesExtension.DEFAULT_JNDIPATH.equals(a[0])) {
					return "jre.test.jndi=from jndi";
				}
				throw new NameNotFoundException(String.valueOf(a[0]));
			});
		}
	}

	@Test
	public void testJrePlatformService() {
		// Skipped rather than failed off Linux, because the next assertion names Linux.
		Assume.assumeTrue(System.getProperty("os.name").toLowerCase().contains("linux"));
		assertTrue(Platform.is(Platform.PLATFORM_JRE|Platform.PLATFORM_LINUX));
		// JRE is true in both checks, so this failing check shows that one matching flag out of
		// the OR'd set is not enough.
		assertFalse(Platform.is(Platform.PLATFORM_JRE|Platform.PLATFORM_WINDOWS));
	}

	@Test
	public void testDevelopmentFromSystemProperty() {
		try {
			System.setProperty("com.pelmerio.development", "true");
			assertTrue(new PlatformJreServiceImpl().isDevelopment());
		} finally {
			// Cleared in finally so the flag does not leak into later tests in the same JVM.
			System.clearProperty("com.pelmerio.development");
		}
	}

	@Test
	public void testClasspathPropertiesAndBeans() {
		assertEquals("from classpath", Platform.getProperty("jre.test.classpath"));
		Bean b = Platform.getManagedBean("jre.test/bean");
		assertEquals("from classpath!", b.getText());
	}

	@Test
	public void testJndiProperties() {
		assertEquals("from jndi", Platform.getProperty("jre.test.jndi"));
	}
}
