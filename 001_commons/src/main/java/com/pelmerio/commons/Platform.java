package com.pelmerio.commons;

import com.pelmerio.commons.log.LogService;
import com.pelmerio.commons.log.Logger;
import com.pelmerio.commons.platform.ConsoleStreamService;
import com.pelmerio.commons.platform.ManagedBeansService;
import com.pelmerio.commons.platform.PlatformService;
import com.pelmerio.commons.platform.Plugin;
import com.pelmerio.commons.platform.PropertyService;
import com.pelmerio.commons.platform.SingletonService;
import com.pelmerio.commons.platform.impl.ExtensionLoader;
import com.pelmerio.commons.platform.impl.ExtensionLoaderFactory;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.Version;

import java.io.InputStream;
import java.io.PrintStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.List;

/**
 * Access to the run-time platform services.
 * <p>
 * This class centralizes all the access the platform-specific services, such as
 * loggers, properties, etc.
 * </p>
 */
public final class Platform {
    /**
     * Flags are single bits so that an OS flag (bits 0-5) and a runtime flag (bits 12 and up) can
     * be ORed into one type value and tested with is().
     */
    public static final int PLATFORM_WINDOWS    =     (1<<0);
    public static final int PLATFORM_OSX        =     (1<<1);
    public static final int PLATFORM_LINUX      =     (1<<2);
    public static final int PLATFORM_ANDROID    =     (1<<3);
    public static final int PLATFORM_IOS        =     (1<<4);
    public static final int PLATFORM_JAVASCRIPT =     (1<<5);

    // Runtime platforms are grouped
    public static final int PLATFORM_JRE        =     (1<<12);
    public static final int PLATFORM_DALVIK     =     (1<<13);
    public static final int PLATFORM_J2OBJC     =     (1<<14);
    public static final int PLATFORM_J2SWIFT    =     (1<<15);
    public static final int PLATFORM_ROBOVM     =     (1<<16);
    public static final int PLATFORM_MIGERAN    =     (1<<17);
    public static final int PLATFORM_DOTNET     =     (1<<20);
    public static final int PLATFORM_GWT        =     (1<<21);

	/**
	 * The default factory holds one ExtensionLoader for the whole class. It must stay declared
	 * above the static block: static initializers run in text order, so if it came after, it would
	 * overwrite any factory loaded there.
	 */
	private static ExtensionLoaderFactory extensionFactory = new ExtensionLoaderFactory() {
		ExtensionLoader loader = new ExtensionLoader();
		@Override
		public ExtensionLoader get() {
			return loader;
		}
	};
	
	static {
		try {
			// Under OSGi the bootstrap factory is looked up in the named bundle; otherwise the
			// class path alone is searched. A null result leaves the default factory in place.
			Class<ExtensionLoaderFactory> c = (Class<ExtensionLoaderFactory>)loadGlobalClass("com.pelmerio.commons.platform.bootstrap.ExtensionFactory","com.pelmerio.domino.libs");
			if(c!=null) {
				try {
					// The IllegalStateException thrown below is caught by the outer catch of this
					// block. A failing factory constructor therefore prints its trace twice and
					// keeps the default factory; class initialization still succeeds.
					extensionFactory = c.newInstance();
				} catch(Throwable t) {
					t.printStackTrace();
					throw new IllegalStateException(t);
				}
			}
		} catch(Throwable t) {
			t.printStackTrace();
		}
	}
	
	/**
	 * Returns null whenever the class cannot be obtained. Every failure, including the
	 * IllegalStateException thrown in the inner catch, ends in the outer catch, so callers never
	 * see an exception.
	 */
	public static Class<?> loadGlobalClass(final String className, String bundleName) {
		// First, check if we're under OSGi or not
    	try {
    		// OSGi is detected by the presence of this framework property. Without it, the class
    		// is resolved by Platform's own class loader and bundleName is ignored.
    		if(System.getProperty("org.osgi.framework.os.version")==null) {
    			return Class.forName(className);
    		}
    		
    		// Reached by reflection so that Platform has no compile-time dependency on the Eclipse
    		// runtime. If it is absent, the outer catch returns null.
    		final Object bundle = Platform.class.getClassLoader().loadClass("org.eclipse.core.runtime.Platform")
    			.getMethod("getBundle", String.class)
    			.invoke(null, bundleName);
    		// An unknown bundle name yields null rather than an exception.
    		if(bundle==null) {
    			return null;
    		}
    		try {
				// Runs the bundle lookup with this code's own permissions under a security
				// manager, regardless of the caller's permissions.
				return AccessController.doPrivileged(new PrivilegedExceptionAction<Class<?>>() {
				    @Override
                    public Class<?> run() throws Exception {
			    		return (Class<?>)bundle.getClass().getMethod("loadClass", String.class).invoke(bundle, className);
				    }
				});
			} catch(Throwable t) {
				t.printStackTrace();
				throw new IllegalStateException(t);
			}
    	} catch(Throwable t) {
    		return null;
    	}
	}
	
	/**
	 * Retrieves the extension to the current platform.
	 * @return an <code>ExtensionLoader</code> object
	 */
	private static final ExtensionLoader getExtensions() {
		// Every service accessor goes through this factory. The loader it returns is whichever one
		// the static initializer left in place.
		return extensionFactory.get();
	}
	
	/**
	 * Current Pelmerio computed version. 
	 */
	private static Version dwoVersion;

	/**
	 * Flag indicating if the environment is developer or not.
	 */
	private static Boolean devMode; 
	
	/**
	 * Give the current Pelmerio version.
	 * @return a <code>Version</code> object
	 */
	public static Version getPelmerioVersion() {
		// Computed lazily and not synchronized. Concurrent first calls may each parse, but they
		// produce equal values.
		if(dwoVersion==null) {
			dwoVersion = Version.parse("2.6.0");
		}
		return dwoVersion;
	}
	
	/**
	 * Log a message.
	 * @param message a message to print out, possibly with formatted arguments.
	 * @param parameters an optional list of arguments.
	 */
	public static void log(String message, Object...parameters) {
		((LogService)getExtensions().getService(LogService.class)).log(StringUtil.format(message, parameters));
	}
	
	/**
	 * Log a message without formatting.
	 * @param message a message to print out
	 */
	public static void _log(String message) {
		((LogService)getExtensions().getService(LogService.class)).log(message); 
	}
	
	
	/**
	 * Log an error message.
	 * @param message a message to print out, possibly with formatted arguments.
	 * @param parameters an optional list of arguments.
	 */
	public static void err(String message, Object...parameters) {
		((LogService)getExtensions().getService(LogService.class)).err(StringUtil.format(message, parameters),null); 
	}

	/**
	 * Log an error message without formatting.
	 * @param message a message to print out
	 */
	public static void _err(String message) {
		((LogService)getExtensions().getService(LogService.class)).err(message,null); 
	}
	
	/**
	 * Log an exception.
	 * @param ex exception to display
	 */
	public static void log(Throwable ex) {
		// Exceptions always go to the error channel, even when logged through log().
		err(ex);
	}

	/**
	 * Log an exception.
	 * @param ex exception to display
	 * @param message a message to print out, possibly with formatted arguments
	 * @param parameters an optional list of arguments.
	 */
	public static void log(Throwable ex, String message, Object...parameters) {
		// Same as log(Throwable): routed to err with the formatted message.
		err(ex,message,parameters);
	}
	
	/**
	 * Log an exception.
	 * @param ex exception to display.
	 */
	public static void err(Throwable ex) {
		((LogService)getExtensions().getService(LogService.class)).err(null,ex); 
	}

	/**
	 * Log an exception with a message
	 * @param ex exception to display
	 * @param message a message to print out, possibly with formatted arguments
	 * @param parameters an optional list of arguments.
	 */
	public static void err(Throwable ex, String message, Object...parameters) {
		((LogService)getExtensions().getService(LogService.class)).err(StringUtil.format(message, parameters),ex); 
	}
	
	/**
	 * Return a synchronizer for the log service.
	 */
	public static Object logSynchronizer() {
		// Returns the object the log service exposes, so callers can group several log calls under
		// one lock.
		return ((LogService)getExtensions().getService(LogService.class)).getLogSynchronizer();
	}

	/**
	 * Return the log service.
	 */
	public static LogService logService() {
		return (LogService)getExtensions().getService(LogService.class);
	}

	/**
	 * Return a Logger object used to log severity-tagged messages.
	 * @param loggerName name of the logger
	 */
	public static Logger logManager(String loggerName) {
		// Loggers are obtained from the current log service on every call; nothing is cached here.
		return logService().getLogMgr(loggerName);
	}
	

	public static ConsoleStreamService getConsoleStreamService() {
		return (ConsoleStreamService)getExtensions().getService(ConsoleStreamService.class);
	}

	/**
	 * Retrieve the current output stream.
	 * @return a <code>PrintStream</code> object 
	 */
	public static PrintStream getOutputStream() {
		return ((ConsoleStreamService)getExtensions().getService(ConsoleStreamService.class)).getOutputStream();
	}

	/**
	 * Retrieve the current error stream.
	 * @return a <code>PrintStream</code> object. 
	 */
	public static PrintStream getErrorStream() {
		return ((ConsoleStreamService)getExtensions().getService(ConsoleStreamService.class)).getErrorStream();
	}
	
	/**
	 * Retrieve the current input stream.
	 * @return an <code>InputStream</code> object. 
	 */
	public static InputStream getInputStream() {
		return ((ConsoleStreamService)getExtensions().getService(ConsoleStreamService.class)).getInputStream();
	}
	
	/**
	 * Retrieve the current property service.
	 * @return a <code>PropertyService</code> object. 
	 */
	public static PropertyService getPropertyService() {
		return (PropertyService)getExtensions().getService(PropertyService.class);
	}

	/*
	 * Environment properties
	 */
	
	
	/**
	 * Return the value of an environment property.
	 * @param key property name
	 * @return a <code>String</code>
	 */
	public static String getProperty(String key) {
		return ((PropertyService)getExtensions().getService(PropertyService.class)).getProperty(key);
	}

	/**
	 * Return the value of an environment property.
	 * @param key property name
	 * @param defaultValue the default value
	 * @return a <code>String</code>
	 */
	public static String getProperty(String key, String defaultValue) {
		return ((PropertyService)getExtensions().getService(PropertyService.class)).getProperty(key, defaultValue);
	}

	/**
	 * Save an environment property.
	 * @param key property name
	 * @param value new value. 
	 */
	public static void putProperty(String key, String value) {
		((PropertyService)getExtensions().getService(PropertyService.class)).putProperty(key, value);
	}
	
	/*
	 * Configuration
	 */
	
	public static String getConfigProperty(String configId, String key) {
		return ((PropertyService)getExtensions().getService(PropertyService.class)).getConfigProperty(configId, key);
	}
	public static String getConfigProperty(String configId, String key, String defaultValue) {
		return ((PropertyService)getExtensions().getService(PropertyService.class)).getConfigProperty(configId, key, defaultValue);
	}

	/*
	 * Typed Environment properties
	 */
	
	/**
	 * Convert the specified property to its equivalent <code>boolean</code> value.
	 * 
	 * @param key the property name to convert
	 * @return the property parsed as a <code>boolean</code> value
	 */
	public boolean getPropertyBoolean(String key) {
		return ((PropertyService)getExtensions().getService(PropertyService.class)).getPropertyBoolean(key);
	}
	
	/**
	 * Convert the specified property to its equivalent <code>boolean</code> value.
	 * 
	 * @param key the property name to convert
	 * @param defaultValue the default value
	 * @return the property parsed as a <code>boolean</code> value
	 */
	public boolean getPropertyBoolean(String key, boolean defaultValue) {
		return ((PropertyService)getExtensions().getService(PropertyService.class)).getPropertyBoolean(key, defaultValue);
	}
	
	/**
	 * Convert the specified property to its equivalent <code>int</code> value.
	 * 
	 * @param key the property name to convert
	 * @return the property parsed as an <code>int</code> value
	 */
	public int getPropertyInt(String key) {
		return ((PropertyService)getExtensions().getService(PropertyService.class)).getPropertyInt(key);
	}
	
	/**
	 * Convert the specified property to its equivalent <code>int</code> value.
	 * 
	 * @param key the property name to convert
	 * @param defaultValue the default value
	 * @return the property parsed as a <code>int</code> value
	 */
	public int getPropertyInt(String key, int defaultValue) {
		return ((PropertyService)getExtensions().getService(PropertyService.class)).getPropertyInt(key, defaultValue);
	}
	
	/**
	 * Convert the specified property to its equivalent <code>long</code> value.
	 * 
	 * @param key the property name to convert
	 * @return the property parsed as an <code>long</code> value
	 */
	public long getPropertyLong(String key) {
		return ((PropertyService)getExtensions().getService(PropertyService.class)).getPropertyLong(key);
	}
	
	/**
	 * Convert the specified property to its equivalent <code>long</code> value.
	 * 
	 * @param key the property name to convert
	 * @param defaultValue the default value
	 * @return the property parsed as a <code>long</code> value
	 */
	public long getPropertyLong(String key, long defaultValue) {
		return ((PropertyService)getExtensions().getService(PropertyService.class)).getPropertyLong(key, defaultValue);
	}
	
	/**
	 * Convert the specified property to its equivalent <code>double</code> value.
	 * 
	 * @param key the property name to convert
	 * @return the property parsed as an <code>double</code> value
	 */
	public double getPropertyDouble(String key) {
		return ((PropertyService)getExtensions().getService(PropertyService.class)).getPropertyDouble(key);
	}
	
	/**
	 * Convert the specified property to its equivalent <code>double</code> value.
	 * 
	 * @param key the property name to convert
	 * @param defaultValue the default value
	 * @return the property parsed as a <code>double</code> value
	 */
	public double getPropertyDouble(String key, double defaultValue) {
		return ((PropertyService)getExtensions().getService(PropertyService.class)).getPropertyDouble(key, defaultValue);
	}
    
	
	/*
	 * Managed beans: extension loader wrapper 
	 */

	/**
	 * Try to retrieve a managed bean service.
	 * @return a <code>ManagedBeansService</code> object
	 */
	public static ManagedBeansService getManagedBeansService() {
		return (ManagedBeansService)getExtensions().getService(ManagedBeansService.class);
	}

	/**
	 * Retrieve a service that implements a specific interface.
	 * @param type the name of a class or an interface implemented by the plug-in. 
	 * @return an object that implements the requested interface.
	 */
	public static <T> T getManagedBean(String type) {
		// The cast to String picks the single-name overload of get over the String[] one; a bare
		// null would be ambiguous.
		return (T)((ManagedBeansService)getExtensions().getService(ManagedBeansService.class)).get(type,(String)null);
	}

	/**
	 * Retrieve a service that implements a specific interface, with a given name.
	 * @param type the name of a class or an interface implemented by the plug-in. 
	 * @param name a friendly name for this object.
	 * @return an object that implements the requested interface.
	 */
	public static <T> T getManagedBean(String type, String name) {
		return (T)((ManagedBeansService)getExtensions().getService(ManagedBeansService.class)).get(type,name);
	}

	/**
	 * Retrieve a service that implements a specific interface, with one of the given names.
	 * @param type the name of a class or an interface implemented by the plug-in. 
	 * @param names a list of names for this object.
	 * @return an object that implements the requested interface.
	 */
	public static <T> T getManagedBean(String type, String[] names) {
		return (T)((ManagedBeansService)getExtensions().getService(ManagedBeansService.class)).get(type,names);
	}

	
	/**
	 * Retrieve a service that implements a specific interface, unchecked.
	 * @param type the name of a class or an interface implemented by the plug-in. 
	 * @return an object that implements the requested interface.
	 */
	public static <T> T getManagedBeanUnchecked(String type) {
		// Same overload selection as in getManagedBean.
		return (T)((ManagedBeansService)getExtensions().getService(ManagedBeansService.class)).getUnchecked(type,(String)null);
	}

	/**
	 * Retrieve a service that implements a specific interface, with a given name, unchecked.
	 * @param type the name of a class or an interface implemented by the plug-in. 
	 * @param name a friendly name for this object.
	 * @return an object that implements the requested interface.
	 */
	public static <T> T getManagedBeanUnchecked(String type, String name) {
		return (T)((ManagedBeansService)getExtensions().getService(ManagedBeansService.class)).getUnchecked(type,name);
	}

	/**
	 * Retrieve a service that implements a specific interface, with one of the given names, unchecked.
	 * @param type the name of a class or an interface implemented by the plug-in. 
	 * @param names a list of names for this object.
	 * @return an object that implements the requested interface.
	 */
	public static <T> T getManagedBeanUnchecked(String type, String[] names) {
		return (T)((ManagedBeansService)getExtensions().getService(ManagedBeansService.class)).getUnchecked(type,names);
	}


	/*
	 * Singleton services
	 */

	/**
	 * Retrieve an instance of the singleton service.
	 * @return a <code>SingletonService</code> object
	 */
	public static SingletonService getSingletonService() {
		return (SingletonService)getExtensions().getService(SingletonService.class);
	}

	/**
	 * Retrieve an attribute.
	 * @param key key of the attribute to return
	 * @return an <code>Object</code> or null it doesn't exist.
	 */
	public static Object getSingleton(String key) {
		return ((SingletonService)getExtensions().getService(SingletonService.class)).get(key);
	}

	/**
	 * Add an attribute.
	 * @param key key of the attribute to add 
	 * @param value an <code>Object</code>
	 */
	public static void putSingleton(String key, Object value) {
		((SingletonService)getExtensions().getService(SingletonService.class)).put(key,value);
	}
	
	/*
	 * Extensions management
	 */

	/**
	 * Destroy all the loaded extensions.
	 */
	public static void destroyExtensions() {
		// Destroys every loaded extension; later calls go back to the same loader.
		getExtensions().destroyAll();
	}
 
	/**
	 * Retrieve an extension using its class or interface name. 
	 * @param serviceClass the class or interface name to retrieve an
	 * implementation.
	 * @return an instance of the requested interface.
	 */
	public static <T> T getService(Class<T> serviceClass) {
		// The cast is unchecked; a service registered under a mismatched type fails only where the
		// caller uses the result.
		return (T)getExtensions().getService(serviceClass);
	}
 
	/**
	 * Retrieve an extension using its class or interface name, unchecked. 
	 * @param serviceClass the class or interface name to retrieve an
	 * implementation.
	 * @return an instance of the requested interface
	 */
	public static <T> T getServiceUnchecked(Class<T> serviceClass) {
		// Delegates to the loader's unchecked lookup; the distinction from getService is defined
		// there.
		return (T)getExtensions().getServiceUnchecked(serviceClass);
	}
	
	/**
	 * Retrieve a registered extension using its class or interface name. 
	 * @param serviceClass the class or interface name to retrieve an
	 * implementation.
	 * @return an instance of the requested interface.
	 */
	public static <T> T getRegisteredService(Class<T> serviceClass) {
		return (T)getExtensions().getRegisteredService(serviceClass);
	}
	
	/**
	 * Register a service.
	 * @param serviceClass a class or an interface, which is the exact class or
	 *  an interface of one of the object super-interfaces 
	 * @param service an instance that be registered for this interface.
	 */
	public static <T> void registerService(Class<T> serviceClass, T service) {
		// The service is stored under serviceClass, which may be an interface it implements rather
		// than its own class.
		getExtensions().registerService(serviceClass,service);
	}

	/**
	 * Find all available extensions of the specified type.
	 * 
	 * @param serviceClass the extension interface.
	 */
	public static <T> List<T> findExtensions(Class<T> serviceClass) {
		return (List<T>)(List<?>)getExtensions().findExtensions(serviceClass);
	}
	
	/*
	 * Platform management
	 */

	/**
	 * Check whether this platform matches all of the provided flags.
	 * @param flags an bitmask combination of the PLATFORM_XXX flags.
	 * @return <code>true</code> if all the flags are set for this platform
	 */
	public static boolean is(int flags) {
		PlatformService s = (PlatformService)getExtensions().getService(PlatformService.class);
		// True only if every requested bit is set in the platform type. For example,
		// PLATFORM_WINDOWS|PLATFORM_JRE is 1|4096 = 4097, and it matches only when the type has
		// both bits. Passing 0 always returns true.
		return (s.getType()&flags)==flags;
	}
	
	/**
	 * Return the current platform type.
	 */
	public static int getType() {
		 PlatformService s = (PlatformService)getExtensions().getService(PlatformService.class);
		 return s.getType();
	}
	
	/*
	 * Plugin management 
	 */
	
	/**
	 * Verify if a plugin has been registered.
	 * @param c plugin class
	 * @return true if the plugin has been registered
	 */
	public static <T extends Plugin> boolean hasPlugin(Class<T> c) {
		return getExtensions().hasPlugin(c);
	}
	
	/**
	 * Register a plugin and return its instance.
	 * If a plugin with that class name already exists, it is returned instead.
	 * @param c plugin class to register
	 * @return instance of the plugin
	 */
	public static <T extends Plugin> T registerPlugin(Class<T> c) {
		try {
			// An existing plugin of exactly this class wins, and no new instance is created.
			T p = getExtensions().getPlugin(c);
			if(p==null) {
				// Needs an accessible no-argument constructor. Any failure here or in addPlugin
				// surfaces as IllegalStateException.
				p = c.newInstance();
				getExtensions().addPlugin(p);
			}
			return p;
		} catch(Exception e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Register a plugin and return its instance.
	 * If a plugin with that class already exists, it is returned instead.
	 * @param plugin plugin to register
	 * @return instance of the plugin
	 */
	public static <T extends Plugin> T registerPlugin(T plugin) {
		try {
			// The lookup is keyed by the runtime class of the argument, so an instance of a
			// subclass is checked under the subclass. If one exists, the passed instance is not
			// registered and is returned to no one.
			T p = (T)getExtensions().getPlugin(plugin.getClass());
			if(p!=null) {
				return p;
			}
			getExtensions().addPlugin(plugin);
			return plugin;
		} catch(Exception e) {
			throw new IllegalStateException(e);
		}
	}
	
	/*
	 * Load a class
	 */
	public static Class<?> loadClass(final String className) throws ClassNotFoundException {
		try {
			return AccessController.doPrivileged(new PrivilegedExceptionAction<Class<?>>() {
			    @Override
                public Class<?> run() throws Exception {
					ClassLoader cl = Thread.currentThread().getContextClassLoader();
					// The context loader is tried first so that classes visible only to the
					// calling thread's application can be found. Note that loadClass does not run
					// static initializers.
					if(cl!=null) {
						try {
							return cl.loadClass(className);
						} catch(java.lang.ClassNotFoundException e) {
							// The fallback uses Platform's own loader and initializes the class,
							// unlike the context-loader path.
							return Class.forName(className,true,Platform.class.getClassLoader());
						}
					} else {
						// With no context loader, forName resolves through Platform's class
						// loader.
						return Class.forName(className);
					}
			    }
			});
		} catch(Throwable e) {
			Throwable ex = e;
			// doPrivileged wraps checked exceptions from run(), so the cause is unwrapped to let
			// ClassNotFoundException reach the caller unchanged.
			if(ex instanceof PrivilegedActionException) {
				ex = ((PrivilegedActionException) ex).getCause();
			}
			if(ex instanceof ClassNotFoundException) {
				throw (ClassNotFoundException)ex;
			}
			// Any other failure is rethrown unchecked.
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Create an instance of the specified class. 
	 * 
	 * @param className name of the class
	 * @return a instance of the specified class
	 */
	public static <T> T createInstance(String className) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		Class<?> c = loadClass(className);
		// Requires an accessible no-argument constructor. Checked exceptions thrown by that
		// constructor propagate without being declared.
		return (T)c.newInstance();
	}
	
	/**
	 * Determine if we are executing in development mode. 
	 * The development mode is used for some warnings or specific checks. 
	 */
	public static final boolean isDevelopment() {
		// Null means not yet known. After the first query the answer is cached, and
		// PlatformService is not asked again.
		if(devMode==null) {
			 PlatformService s = (PlatformService)getExtensions().getService(PlatformService.class);
			 // A null PlatformService here throws NullPointerException, and devMode stays null.
			 devMode = s.isDevelopment();
		}
		return devMode;
	}
	/**
	 * External API to override the development mode.
	 */
	public static final void setDevelopment(boolean devMode) {
		// Setting a value here means isDevelopment returns it from then on without consulting
		// PlatformService.
		Platform.devMode = devMode;
	}
}
