/*
 * Describes the terminal host connector plugin to the plugin framework. It gives the plugin's
 * identifiers, description, properties schema resource, module directory and file extension, and
 * ScreenProp as its property class. Resources and classpath entries come from this class and its
 * class loader.
 */
package com.galvedor.term.server;

import com.galvedor.IPluginDescriptor;
import com.galvedor.term.prop.ScreenProp;

import java.net.URL;
import java.util.List;

public class Descriptor implements IPluginDescriptor<ScreenProp> {
	private final List<URL> classpathEntries = IPluginDescriptor.classpathEntriesFromClasses(new Class[] { Descriptor.class });
	private final Class<ScreenProp>[] propertyClasses = new Class[] { ScreenProp.class };

	public String getID() {
		return "com.zaltenex.term";
	}

	public String getServerID() {
		return "com.galvedor.term";
	}

	public String getDescription() {
		return "Terminal Host Connector";
	}

	public URL getPropertiesURL() {
		// ClassLoader.getResource returns null when the schema is not found through this loader.
		return getClassLoader().getResource("com/galvedor/term/schema/properties.xml");
	}

	public ClassLoader getClassLoader() {
		return getClass().getClassLoader();
	}

	public String getModuleDirectory() {
		return "screen";
	}

	public String getModuleFileExtension() {
		return ".iiziScreen";
	}

	public Class<ScreenProp> getPropertyClass() {
		return ScreenProp.class;
	}

	public Class<ScreenProp>[] getPropertyClasses() {
		return this.propertyClasses;
	}

	public List<URL> getClasspathEntries() {
		return this.classpathEntries;
	}
	
}
