/* Stand-in for the platform interface com.galvedor.IPluginDescriptor: what a plug-in tells the host about itself. */
package com.galvedor;

import java.net.URL;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.List;

public interface IPluginDescriptor<T> {
    String getID();

    String getServerID();

    String getDescription();

    URL getPropertiesURL();

    ClassLoader getClassLoader();

    String getModuleDirectory();

    String getModuleFileExtension();

    Class<T> getPropertyClass();

    Class<T>[] getPropertyClasses();

    List<URL> getClasspathEntries();

    /** The class path locations (jar or directory) the classes were loaded from, without repeats. */
    static List<URL> classpathEntriesFromClasses(Class<?>[] classes) {
        ArrayList<URL> urls = new ArrayList<>();
        for (Class<?> c : classes) {
            CodeSource cs = c.getProtectionDomain().getCodeSource();
            URL url = cs != null ? cs.getLocation() : null;
            if (url != null && !urls.contains(url)) {
                urls.add(url);
            }
        }
        return urls;
    }
}
