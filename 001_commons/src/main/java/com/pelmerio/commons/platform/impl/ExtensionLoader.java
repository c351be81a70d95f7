package com.pelmerio.commons.platform.impl;

import com.pelmerio.commons.httpclnt.HttpClientService;
import com.pelmerio.commons.httpclnt.jre.JsonUrlHttpClientServiceImpl;
import com.pelmerio.commons.json.jsonpath.JsonPathFactoryService;
import com.pelmerio.commons.json.jsonpath.impl.JsonPathFactoryServiceImpl;
import com.pelmerio.commons.log.ConsoleLogServiceImpl;
import com.pelmerio.commons.log.LogService;
import com.pelmerio.commons.platform.ConsoleStreamService;
import com.pelmerio.commons.platform.DisposableExtension;
import com.pelmerio.commons.platform.ManagedBeansService;
import com.pelmerio.commons.platform.PlatformService;
import com.pelmerio.commons.platform.Plugin;
import com.pelmerio.commons.platform.PropertyService;
import com.pelmerio.commons.platform.SingletonService;
import com.pelmerio.commons.platform.beans.impl.ManagedBeansServicesImpl;
import com.pelmerio.commons.platform.jre.ConsoleStreamServiceImpl;
import com.pelmerio.commons.platform.jre.DefaultPlatformServiceImpl;
import com.pelmerio.commons.platform.properties.PropertyServiceImpl;
import com.pelmerio.commons.sysinfo.SystemInformation;
import com.pelmerio.commons.tasks.TaskExecutorService;
import com.pelmerio.commons.tasks.impl.DefaultTaskExecutorService;
import com.pelmerio.commons.tasks.scheduler.TaskScheduler;
import com.pelmerio.commons.tasks.scheduler.impl.TaskSchedulerImpl;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.io.StreamUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Load the platform APIs.
 */
public class ExtensionLoader {

	////////////////////////////////////////////////////////////////////////////
	// Static plugins.
	// The plugins are created globally, but the services are created per instance.
	////////////////////////////////////////////////////////////////////////////

	private static List<Plugin> plugins;						// At this point, the plug-ins are static...

	/**
	 * Returns the process-wide plug-in list shared by every ExtensionLoader instance, not a copy.
	 */
	public static List<Plugin> _getPlugins() {
		return plugins;
	}

	
	////////////////////////////////////////////////////////////////////////////
	// Instance dependent variables
	////////////////////////////////////////////////////////////////////////////

	private Map<Class<?>,Object> services;
	/**
	 * Extension lists by class, built on first lookup; an empty list is cached too, so plug-ins
	 * are not re-queried until resetExtensions.
	 */
	private Map<Class<?>,List<Object>> extensions;


	////////////////////////////////////////////////////////////////////////////
	// Extension services
	////////////////////////////////////////////////////////////////////////////

	/**
	 * Constructor.
	 */
	public ExtensionLoader() {
		services = new HashMap<Class<?>,Object>();
		extensions = new HashMap<Class<?>,List<Object>>();
		
		// Plug-ins load only once per class. The list is assigned before loading, so a failure in
		// loadPlugins leaves a partial list that later instances reuse without retrying.
		synchronized(ExtensionLoader.class) {
			if(plugins==null) {
				plugins = new CopyOnWriteArrayList<Plugin>();
				loadPlugins();
			}
		}
		
	}
	protected List<Plugin> getPlugins() {
		return plugins;
	}
	/**
	 * Matches the exact runtime class only; a subclass of c is not found.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Plugin> T getPlugin(Class<T> c) {
		List<Plugin> plugins = getPlugins();
		int len = plugins.size();
		for(int i=0; i<len; i++) {
			Plugin p = plugins.get(i);
			if(p.getClass()==c) {
				return (T)p;
			}
		}
		return null;
	}
	public boolean hasPlugin(Class<? extends Plugin> c) {
		return getPlugin(c)!=null;
	}
	/**
	 * Adds to the static list, so the plug-in becomes visible to every loader instance.
	 */
	public synchronized void addPlugin(Plugin plugin) {
		getPlugins().add(plugin);
	}
	public boolean isPluginAvailable(Plugin plugin) {
		return plugin.isAvailableInContext(this);
	}

	
	/**
	 * Prefers the thread context class loader. Falls back to this class's loader when there is
	 * none or the security manager denies access.
	 */
	public ClassLoader getClassLoader() {
		try {
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			if(cl!=null) {
				return cl;
			}
		} catch(AccessControlException e) {}
		return getClass().getClassLoader();
	}
	
	/**
	 * Return a platform service.
	 * @param serviceClass The class representing the platform service
	 * @return The registered service
	 * @throws IllegalStateException if the service has not been registered
	 */
	public Object getService(Class<?> serviceClass) {
		Object srv = getServiceUnchecked(serviceClass);
		if(srv==null) {
			throw new IllegalStateException(StringUtil.format("Service {0} is not registered",serviceClass));
		}
		return srv;
	}

	/**
	 * Return a registered platform service.
	 * <ol>
	 * <li>This version does not look-up registered plugins.</li>
	 * <li>Unlike getService(), null is returned when the service is not found.
	 * </ol>
	 * @param serviceClass The class representing the platform service
	 * @return The registered service, <code>null</code> if it hasn't been registered.
	 */
	public synchronized Object getRegisteredService(Class<?> serviceClass) {
		return services.get(serviceClass);
	}

	/**
	 * Register a specific service.
	 * This call overrides any existing implementation, and destroy them.
	 * @param serviceClass The service class
	 * @param service The service implementation, <code>null</code> to remove it
	 */
	public synchronized void registerService(Class<?> serviceClass, Object service) {
		if(service!=null) {
			Object o = services.get(serviceClass);
			// Registering the instance already present must not dispose it.
			if(o!=service) {
				destroy(o);
			}
			services.put(serviceClass, service);
		} else {
			Object o = services.remove(serviceClass);
			destroy(o);
		}
	}
	
	/**
	 * Destroy all the registered extensions loaded by this instance
	 */
	public synchronized void destroyAll() {
		// Extensions are disposed before services, then both maps are emptied, so later lookups
		// rebuild from the plug-ins.
		for(List<Object> l: extensions.values()) {
			destroy(l);
		}
		extensions.clear();
		for(Object o: new ArrayList<Object>(services.values())) {
			destroy(o);
		}
		services.clear();
	}
	
	/**
	 * Look-up and return a service implementation.
	 * <p>
	 * If a registered service can be found, it is returned. If not,
	 * <code>_createService</code> is called. If it cannot find an
	 * implementation, the default service is tried. If none is registered,
	 * <code>null</code> is returned.
	 * </p>
	 * @param serviceClass The service class
	 * @return The service implementation, null if not found
	 */
	public Object getServiceUnchecked(Class<?> serviceClass) {
		Object o = services.get(serviceClass);
		// containsKey separates "never looked up" from "looked up and found nothing". The null
		// result is cached, so a missing service is searched only once and getService keeps
		// throwing after that.
		if(o==null && !services.containsKey(serviceClass)) {
			synchronized(this) {
				o = services.get(serviceClass);
				if(o==null && !services.containsKey(serviceClass)) {
					o = _createService(serviceClass);
					if(o==null) {
						o = _createDefaultService(serviceClass);
					}
					services.put(serviceClass, o);
				}
			}
		}
		return o;
	}


	/**
	 * Try to find a service accross all registered plug-ins.
	 * @param serviceClass Service class
	 * @return <code>null</code> if the service was not found
	 */
	protected Object _createService(Class<?> serviceClass) {
		ArrayList<Object> list = new ArrayList<Object>();
		// Plug-in order decides the winner: root resources first, then the platform plug-in, then
		// META-INF/services entries.
		for(Plugin p: getPlugins()) {
			if(isPluginAvailable(p)) {
				p.findExtensions(serviceClass, list);
			}
		}
		if(list.size()>=1) {
			if(list.size()>1) {
				System.out.println(StringUtil.format("Multiple services are registred for {0}. The first one is picked-up\n{1}",serviceClass,list));
			}
			return list.get(0);
		}
		return null;
	}

	/**
	 * Default services implementation.
	 * @param serviceClass The service class
	 * @return The default implementation for this service, <code>null</code> if it doesn't not exist
	 */
	private Object _createDefaultService(Class<?> serviceClass) {
		// A plug-in's default takes precedence over the built-in fallbacks below, and the first
		// plug-in with a default wins.
		for(Plugin p: getPlugins()) {
			Object svc = p.findDefaultService(serviceClass);
			if(svc!=null) {
				return svc;
			}
		}
		
		if(serviceClass==LogService.class) {
			return new ConsoleLogServiceImpl();
		}
		if(serviceClass==ConsoleStreamService.class) {
			return new ConsoleStreamServiceImpl();
		}
		if(serviceClass==PlatformService.class) {
			return new DefaultPlatformServiceImpl();
		}
		if(serviceClass==PropertyService.class) {
			return new PropertyServiceImpl();
		}
		if(serviceClass==ManagedBeansService.class) {
			return new ManagedBeansServicesImpl();
		}

		if(serviceClass==HttpClientService.class) {
			return new JsonUrlHttpClientServiceImpl();
		}
		if(serviceClass==JsonPathFactoryService.class) {
			return new JsonPathFactoryServiceImpl();
		}
		if(serviceClass==TaskExecutorService.class) {
			return new DefaultTaskExecutorService();
		}
		if(serviceClass==TaskScheduler.class) {
			return new TaskSchedulerImpl();
		}
		if(serviceClass==SingletonService.class) {
			return new SingletonServiceImpl();
		}
		
		if(serviceClass==SystemInformation.class) {
			return new SystemInformation();
		}

		// Any other class yields null, which getServiceUnchecked then caches.
		return null;
	}

	/**
	 * Reset any existing extensions for a specific extension type
	 * @param extensionClass The extension class
	 */
	public synchronized void resetExtensions(Class<?> extensionClass) {
		// Disposes every element of the old list; the next findExtensions rebuilds it.
		List<Object> l = extensions.remove(extensionClass);
		destroy(l);
	}

	/**
	 * Look-up and return extensions of a given plug-in type.
	 * <p>
	 * If the plug-in extensions hasn't been instanciated yet, create
	 * all the related objects.
	 * @param extensionClass The extension class
	 * @return A list of extensions
	 */
	public List<Object> findExtensions(Class<?> extensionClass) {
		List<Object> o = extensions.get(extensionClass);
		if(o==null) {
			synchronized(this) {
				o = extensions.get(extensionClass);
				if(o==null) {
					o = _createExtensions(extensionClass);
					extensions.put(extensionClass,o);
				}
			}
		}
		return o;
	}

	/**
	 * Search accross the different plugins to find all the extensions
	 * of a specific type.
	 * @param extensionClass Extension class
	 * @return The list of extensions, empty if none was found
	 */
	protected List<Object> _createExtensions(Class<?> extensionClass) {
		ArrayList<Object> list = new ArrayList<Object>();
		
		// Iterates a snapshot, so a plug-in that adds a plug-in from findExtensions does not break
		// the loop with ConcurrentModificationException.
		List<Plugin> localPlugins = new ArrayList<Plugin>(getPlugins());
		for(Plugin p: localPlugins) {
			if(isPluginAvailable(p)) {
				p.findExtensions(extensionClass, list);
			}
		}
		
		return list;
	}
	
	/**
	 * Lists are walked recursively. An object that is both a DisposableExtension and a List is
	 * disposed and its elements too.
	 */
	private static void destroy(Object o) {
		if(o!=null) {
			if(o instanceof DisposableExtension) {
				((DisposableExtension)o).dispose();
			}
			if(o instanceof List) {
				for(Object oo : ((List<?>)o)) {
					destroy(oo);
				}
			}
		}
	}

	
	////////////////////////////////////////////////////////////////////////////
	// Plugin lookup
	////////////////////////////////////////////////////////////////////////////

	protected void loadPlugins() {
		// Order matters: it sets plug-in precedence for _createService and _createDefaultService.
		loadRootPlugins();
		loadPlatformPlugins();
		loadMetaInfServicesPlugins();
	}

	protected void loadRootPlugins() {
		loadPlugins(null);
	}

	protected void loadPlatformPlugins() {
		String rt = System.getProperty("java.runtime.name");
		if(rt!=null) {
			// An Android runtime name can still mean iOS; the platform property or the presence of
			// apple.NSObject decides.
			if(rt.contains("Android")) {
				String platformName = System.getProperty("moe.platform.name");
				if(StringUtil.equals(platformName, "iOS") || tryClass("apple.NSObject")) {
					// createPlugin throws if the class is absent, which makes the constructor
					// fail.
					Plugin p = createPlugin("com.pelmerio.commons.platform.PluginIOS");
					plugins.add(p);
				} else {
					Plugin p = createPlugin("com.pelmerio.commons.platform.PluginAndroid");
					plugins.add(p);
				}
			} else if(rt.contains("RoboVM")) {
				Plugin p = createPlugin("com.pelmerio.commons.platform.PluginIOS");
				plugins.add(p);
			}
		}
	}
	
	protected void loadMetaInfServicesPlugins() {
		loadPlugins("META-INF/services/");
	}
	
	private boolean tryClass(String className) {
		try {
			Class.forName(className);
			return true;
		} catch(Throwable e) {
			return false;
		}
	}
	private Plugin createPlugin(String className) {
		try {
			Class<Plugin> c = (Class<Plugin>)getClassLoader().loadClass(className);
			return c.newInstance();
		} catch(Exception e) {
			throw new IllegalStateException("Cannot instanciate plug-in class: "+className,e);
		}
	}

	private void loadPlugins(String location) {
		try {
			// With no location, the resource is the Plugin class name at the class path root;
			// otherwise the location is prepended, e.g. "META-INF/services/" + that name.
			String path = StringUtil.isNotEmpty(location) ? location+Plugin.class.getName() : Plugin.class.getName();
			
			Enumeration<?> e = getClassLoader().getResources(path);
			if(e!=null) {
				while(e.hasMoreElements()) {
					Object res = e.nextElement();
					BufferedReader r = new BufferedReader(new InputStreamReader(((URL)res).openStream(),StringUtil.UTF_8));
					try {
						parseResource(r,res);
					} finally {
						StreamUtil.close(r);
					}
				}
			}
		} catch(Throwable t) {
			t.printStackTrace();
		}
	}
	private void parseResource(BufferedReader r, Object desc) throws IOException {
		for(;;) {
			String s = r.readLine();
			if(s==null) {
				break;
			}
			// Text after '#' is a comment; blank lines are skipped.
			int comment = s.indexOf('#');
			if(comment>=0) {
				s = s.substring(0,comment);
			}
			s = s.trim();
			if(StringUtil.isNotEmpty(s)) {
				try {
					@SuppressWarnings("unchecked")
					Class<? extends Plugin> c = (Class<? extends Plugin>)getClassLoader().loadClass(s);
					// Duplicate entries across resources are ignored by exact class. A plug-in not
					// available in this context is never added.
					if(!hasPlugin(c)) {
						Plugin o = c.newInstance();
						if(isPluginAvailable(o)) {
							plugins.add(o);
						}
					}
				} catch(Throwable ex) {
					// Reported and skipped, so the plug-ins listed after it still load.
					new IllegalStateException("Runtime error while parsing service file: "+desc+", class: "+s,ex).printStackTrace();
				}
			}
		}
	}
}
