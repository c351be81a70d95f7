/*
 * Registers the "Jre" plugin, which offers classpath-based extensions and default service
 * implementations for a plain JRE. Callers pass a service class: findExtensions appends matching
 * extension objects to the given list, while findDefaultService returns one implementation or null
 * when the class is not handled.
 */
package com.pelmerio.commons.platform;

import com.pelmerio.commons.httpclnt.HttpClientService;
import com.pelmerio.commons.httpclnt.apache.JsonApacheHttpClientServiceImpl;
import com.pelmerio.commons.log.LogHandler;
import com.pelmerio.commons.log.LogService;
import com.pelmerio.commons.log.jdk.JdkLogService;
import com.pelmerio.commons.platform.beans.ManagedBeansExtension;
import com.pelmerio.commons.platform.beans.impl.ClasspathXmlBeanExtension;
import com.pelmerio.commons.platform.impl.PluginImpl;
import com.pelmerio.commons.platform.jre.PlatformJreServiceImpl;
import com.pelmerio.commons.platform.properties.PropertiesExtension;
import com.pelmerio.commons.platform.properties.impl.ClasspathPropertiesExtension;

import java.util.List;

public final class PluginJre extends PluginImpl {
	
	public PluginJre() {
		super("Jre");
	}
	
	@Override
	public void findExtensions(Class<?> serviceClass, List<Object> extensions) {
		if(serviceClass==PropertiesExtension.class) {
			extensions.add(new ClasspathPropertiesExtension());
		}
		if(serviceClass==ManagedBeansExtension.class) {
			extensions.add(new ClasspathXmlBeanExtension());
		}
	}
	@Override
	public Object findDefaultService(Class<?> serviceClass) {
		if(serviceClass==LogService.class) {
			return new JdkLogService();
		}
		if(serviceClass==LogHandler.class) {
			// The log handler is not built here but fetched as the managed bean named
			// "pelmerio/loghandler".
			return (LogHandler)findServiceAsBean("pelmerio/loghandler");
		}
		if(serviceClass==PlatformService.class) {
			return new PlatformJreServiceImpl();
		}
		if(serviceClass==HttpClientService.class) {
			return new JsonApacheHttpClientServiceImpl();
		}
		return null;
	}
}
