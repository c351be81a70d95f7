/*
 * Tests of Platform's service registry, plugin registration, extension lookup, extension disposal
 * and singleton store. All tests share Platform's static state, so two tests remove what they
 * registered and the disposal test calls destroyExtensions before it starts. DisposableSvc counts
 * its dispose calls and can look up another class from inside dispose, to check that Platform
 * still answers lookups while it disposes services.
 */
package com.pelmerio.commons;

import static org.junit.Assert.*;

import com.pelmerio.commons.platform.DisposableExtension;
import com.pelmerio.commons.platform.PlatformTestPlugin;
import com.pelmerio.commons.platform.impl.PluginImpl;
import com.pelmerio.commons.util.Factory;

import java.util.List;

import org.junit.Test;

public class PlatformTest {

	public interface Svc {}

	static class DisposableSvc implements Svc, DisposableExtension {
		final Class<?> lookup;
		int disposed;
		DisposableSvc(Class<?> lookup) {
			this.lookup = lookup;
		}
		@Override
		public void dispose() {
			disposed++;
			if(lookup!=null) {
				// The unchecked lookup gives null for an absent service where getService throws
				// IllegalStateException, so dispose itself does not fail.
				Platform.getServiceUnchecked(lookup);
			}
		}
	}

	public interface RegisteredExtension {}

	/**
	 * Adds one new RegisteredExtension each time it is asked for that class, and nothing for other
	 * classes.
	 */
	public static class RegisteredPlugin extends PluginImpl {
		public RegisteredPlugin() {
			super("registered");
		}
		@Override
		public void findExtensions(Class<?> serviceClass, List<Object> extensions) {
			if(serviceClass==RegisteredExtension.class) {
				extensions.add(new RegisteredExtension() {});
			}
		}
	}

	public static class InstancePlugin extends PluginImpl {
		public InstancePlugin() {
			super("instance");
		}
	}

	@Test
	public void servicesAreRegisteredAndLookedUp() {
		DisposableSvc a = new DisposableSvc(null), b = new DisposableSvc(null);
		try {
			Platform.registerService(Svc.class, a);
			assertSame(a, Platform.getService(Svc.class));
			// Registering the same instance again must not dispose it; replacing it with b then
			// disposes a once.
			Platform.registerService(Svc.class, a);
			assertEquals(0, a.disposed);
			Platform.registerService(Svc.class, b);
			assertEquals(1, a.disposed);
			assertSame(b, Platform.getRegisteredService(Svc.class));
		} finally {
			// Registering null removes Svc and disposes b; it is in finally so later tests never
			// see a or b registered.
			Platform.registerService(Svc.class, null);
		}
		assertEquals(1, b.disposed);
		assertNull(Platform.getServiceUnchecked(Svc.class));
		try {
			Platform.getService(Svc.class);
			fail();
		} catch(IllegalStateException e) {
		}
		assertNotNull(Platform.getService(PlatformTestPlugin.TestDefaultService.class));
		assertTrue(Platform.is(Platform.PLATFORM_JRE));
	}

	@Test
	public void pluginsComeFromMetaInfServicesAndRegistration() {
		assertTrue(Platform.hasPlugin(PlatformTestPlugin.class));
		assertEquals(1, Platform.findExtensions(PlatformTestPlugin.TestExtension.class).size());

		RegisteredPlugin p = Platform.registerPlugin(RegisteredPlugin.class);
		// Registering the class again, or another instance of it, returns the first plugin, so the
		// extension count below stays 1.
		assertSame(p, Platform.registerPlugin(RegisteredPlugin.class));
		assertSame(p, Platform.registerPlugin(new RegisteredPlugin()));
		List<RegisteredExtension> ext = Platform.findExtensions(RegisteredExtension.class);
		assertEquals(1, ext.size());

		InstancePlugin ip = new InstancePlugin();
		assertSame(ip, Platform.registerPlugin(ip));
		assertTrue(Platform.hasPlugin(InstancePlugin.class));
	}

	@Test
	public void destroyExtensionsLetsDisposingServicesUsePlatform() {
		Platform.destroyExtensions();
		DisposableSvc a = new DisposableSvc(Runnable.class), b = new DisposableSvc(Comparable.class);
		Platform.registerService(Svc.class, a);
		Platform.registerService(DisposableSvc.class, b);
		Platform.getManagedBeansService();
		Platform.destroyExtensions();
		// Each service is disposed exactly once, even though both call back into Platform during
		// dispose.
		assertEquals(1, a.disposed);
		assertEquals(1, b.disposed);
		assertNull(Platform.getRegisteredService(Svc.class));
	}

	@Test
	public void singletonsArePutAndCreatedOnce() throws InstantiationException {
		String key = "test.platform.singleton";
		Platform.putSingleton(key, "v");
		assertEquals("v", Platform.getSingleton(key));
		Platform.putSingleton(key, null);
		assertNull(Platform.getSingleton(key));

		int[] calls = new int[1];
		// Returns null on the first call and "made" after it; calls is a one-element array so the
		// lambda can change it.
		Factory<Object> f = () -> ++calls[0]==1 ? null : "made";
		assertNull(Platform.getSingletonService().add(key, f));
		// The null from the first add is not kept, so this add calls the factory again; the third
		// add reuses "made", which makes two calls in all.
		assertEquals("made", Platform.getSingletonService().add(key, f));
		assertEquals("made", Platform.getSingletonService().add(key, f));
		assertEquals(2, calls[0]);
		Platform.putSingleton(key, null);
	}
}
