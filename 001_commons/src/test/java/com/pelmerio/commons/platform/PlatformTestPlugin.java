/*
 * Answers the platform's lookups by service class. findExtensions appends the extension instances
 * it has for the requested class and leaves the list untouched for any other class.
 * findDefaultService returns a new TestDefaultService for that one interface and null otherwise.
 */
package com.pelmerio.commons.platform;

import com.pelmerio.commons.platform.beans.ManagedBeansExtension;
import com.pelmerio.commons.platform.beans.impl.ClasspathXmlBeanExtension;
import com.pelmerio.commons.platform.impl.PluginImpl;
import com.pelmerio.commons.platform.properties.PropertiesExtension;
import com.pelmerio.commons.platform.properties.impl.ClasspathPropertiesExtension;
import com.pelmerio.commons.platform.properties.impl.FilePropertiesExtension;
import com.pelmerio.commons.platform.properties.impl.TextPropertiesExtension;
import com.pelmerio.commons.platform.properties.impl.UrlPropertiesExtension;

import java.io.File;
import java.net.URISyntaxException;
import java.util.List;

/**
 * Test plug-in listed in META-INF/services: hands on the test properties and managed beans.
 */
public class PlatformTestPlugin extends PluginImpl {

	/**
	 * Marker interfaces that serve only as lookup keys for the two methods below.
	 */
	public interface TestExtension {}
	public interface TestDefaultService {}

	public PlatformTestPlugin() {
		super("test");
	}

	@Override
	public void findExtensions(Class<?> serviceClass, List<Object> extensions) {
		if(serviceClass==PropertiesExtension.class) {
			// Supplies test.props.shared as "text", the value PropertiesTest expects when no local
			// override is set.
			extensions.add(new TextPropertiesExtension("test.props.text=from text\ntest.props.shared=text"));
			extensions.add(new ClasspathPropertiesExtension());
			try {
				// The resource URL becomes a File through its URI. The checked URISyntaxException
				// is rethrown unchecked because findExtensions declares no exceptions.
				extensions.add(new FilePropertiesExtension(new File(getClass().getResource("/test-file.properties").toURI())));
			} catch(URISyntaxException e) {
				throw new IllegalStateException(e);
			}
			extensions.add(new UrlPropertiesExtension(getClass().getResource("/test-url.properties")));
		} else if(serviceClass==ManagedBeansExtension.class) {
			extensions.add(new ClasspathXmlBeanExtension());
		} else if(serviceClass==TestExtension.class) {
			extensions.add(new TestExtension() {});
		}
	}

	@Override
	public Object findDefaultService(Class<?> serviceClass) {
		return serviceClass==TestDefaultService.class ? new TestDefaultService() {} : null;
	}
}
