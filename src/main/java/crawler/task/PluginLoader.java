/*
 * Loads crawler plugin jars from the web application into one shared plugin class loader, and
 * registers new plugins. initialize must run first: it records the jar names already in
 * WEB-INF/lib, creates the class loader, then adds the main jar and lib jars of every stored
 * plugin. The loadedJarNames set is shared by every call, so a lib jar whose name is already known
 * is not added to the class loader again. registerPlugin handles two cases. For an uploaded jar,
 * it inspects the bytes in memory and then saves the file. For a jar already in the webapp, it
 * adds the jar to the shared loader and scans it. In both cases it finds the class that implements
 * the interface picked by pluginType, reads system.properties, and stores the record through the
 * plugin service.
 */
package crawler.task;

import com.soso.crawler.model.Crawler_PluginTable;
import com.soso.plugin.DataFilterPlugin;
import com.soso.plugin.DataPushPlugin;
import com.soso.plugin.FileSavePlugin;
import com.soso.plugin.UrlFetchPlugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;

import javax.servlet.ServletContext;

import lombok.SneakyThrows;

public class PluginLoader {

    /**
     * Holds names taken from the last slash onward, so "/WEB-INF/lib/a.jar" is stored as "/a.jar".
     * Jars that share a file name in different folders therefore count as one.
     */
    private Set<String> loadedJarNames = new HashSet<String>();

    /**
     * Stays null until scanWebLibJars creates it. loadPluginJars, collectPluginJars and
     * registerPlugin for an in-webapp jar all call addJars on it.
     */
    private PluginClassLoader  classLoader;

    private AppContext         host;

    public PluginLoader(AppContext host) {
        this.host = host;
    }

    public PluginClassLoader getClassLoader() {
        return classLoader;
    }

    public void initialize(ServletContext context) {
        // Order matters here. The webapp lib names must be recorded before loadPluginJars runs, so
        // that a plugin lib jar with the same name as a webapp jar is not added to the class
        // loader.
        PluginFileConstants.setRootDir(context.getRealPath("/"));
        scanWebLibJars(context);
        loadPluginJars(context);
    }

    public void scanWebLibJars(ServletContext context) {
        Set<String> paths = context.getResourcePaths("/WEB-INF/lib/");
        for (String libPath : paths) {
            int i = libPath.lastIndexOf("/");
            String jarName = libPath;
            if (i != -1) {
                jarName = jarName.substring(i);
            }
            if (!loadedJarNames.contains(jarName)) {
                loadedJarNames.add(jarName);
            }
        }
        // The loader starts with an empty URL array and this class's loader as parent. Jars are
        // added to it later through addJars.
        URL[] urls = new URL[0];
        classLoader = new PluginClassLoader(urls,
            this.getClass().getClassLoader());
    }

    public void loadPluginJars(ServletContext context) {
        List<Crawler_PluginTable> records = host.getPluginService()
            .listPlugins();
        // With no stored plugins nothing is added, but the class loader from scanWebLibJars still
        // exists.
        if (records == null || records.isEmpty()) {
            return;
        }
        Set<String> urlStrings = new HashSet<String>();
        for (Crawler_PluginTable bean : records) {
            // Each plugin's main jar goes into the set as its stored file name with a leading
            // slash, whatever loadedJarNames holds. The set itself merges duplicates.
            String fileName = "/" + bean.getFilename();
            if (!urlStrings.contains(fileName)) {
                urlStrings.add(fileName);
            }
            String parent = bean.getPath();
            // "lib/" is appended straight to the stored path, so the path must end with a slash.
            // For example, "/plugins/x/" gives "/plugins/x/lib/".
            parent = parent + "lib/";
            Set<String> paths = context.getResourcePaths(parent);
            if (paths == null || paths.isEmpty()) {
                continue;
            }
            for (String jarFile : paths) {
                if (!jarFile.toLowerCase().endsWith(".jar")) {
                    continue;
                }
                String filePath = jarFile;
                int i = jarFile.lastIndexOf("/");
                String jarName = jarFile;
                if (i != -1) {
                    jarName = jarName.substring(i);
                }
                // Across the webapp lib and all plugins, a lib jar is queued only the first time
                // its name is seen. Two plugins that bundle the same jar name therefore share the
                // copy met first.
                if (!loadedJarNames.contains(jarName)) {
                    loadedJarNames.add(jarName);
                    jarFile = filePath;
                    urlStrings.add(jarFile);
                }
            }
        }
        List<URL> urlList = new ArrayList<URL>();
        // A resource that is not found is logged and skipped. A MalformedURLException ends the
        // loop, but the URLs gathered before it are still added below.
        try {
            for (String str : urlStrings) {
                URL url = context.getResource(str);
                if (url == null) {
                    AppLogger.warn("Not found plugin:" + str);
                    continue;
                }
                urlList.add(url);
            }
        } catch (MalformedURLException e) {
            ErrorLogger.logError(e);
        }
        classLoader.addJars(urlList);
    }

    /**
     * Returns every jar path of one plugin: the main file first, then each .jar in its lib folder.
     * The list includes jars whose names were seen before, but only the main file and lib jars
     * with new names are handed to the class loader.
     */
    public List<String> collectPluginJars(ServletContext context, String path,
            String pluginFile) {
        Set<String> urlStrings = new HashSet<String>();
        String fileName = "/" + pluginFile;
        urlStrings.add(fileName);
        List<String> jarList = new ArrayList<String>();
        jarList.add(fileName);
        String parent = path;
        parent = parent + "lib/";
        Set<String> paths = context.getResourcePaths(parent);
        if (paths != null && !paths.isEmpty()) {
            for (String jarFile : paths) {
                if (!jarFile.toLowerCase().endsWith(".jar")) {
                    continue;
                }
                String filePath = jarFile;
                int i = jarFile.lastIndexOf("/");
                String jarName = jarFile;
                if (i != -1) {
                    jarName = jarName.substring(i);
                }
                jarFile = filePath.toString();
                // Added before the loadedJarNames check, so the returned list describes the whole
                // plugin even when some of its jars were loaded earlier.
                jarList.add(jarFile);
                if (!loadedJarNames.contains(jarName)) {
                    loadedJarNames.add(jarName);
                    urlStrings.add(jarFile);
                }
            }
        }
        List<URL> urlList = new ArrayList<URL>();
        try {
            for (String str : urlStrings) {
                URL url = context.getResource(str);
                urlList.add(url);
            }
        } catch (MalformedURLException e) {
            ErrorLogger.logError(e);
        }
        classLoader.addJars(urlList);
        return jarList;
    }

    /**
     * Checks that the name is free, then picks the expected interface from pluginType: "1" fetch,
     * "2" filter, "3" file save, "4" push. It then finds an implementing class and the properties
     * text, and stores the record with its jar file list. SneakyThrows lets checked exceptions
     * from these steps escape without being declared.
     */
    @SneakyThrows
    public Crawler_PluginTable registerPlugin(ServletContext context,
            String path, String filename, byte[] jarBuffer, boolean isInWebapp,
            String name, String pluginType, String[] configs, String desc, Integer order) {
    	final PluginService pluginService = host.getPluginService();
        // A taken name raises DuplicatePluginException before any file is written or any jar is
        // loaded.
        if (pluginService.isNameTaken(null, name)) {
            throw new DuplicatePluginException(
                Messages.getMessage("isExist.name"));
        }
        Class<?> cl = null;
        if ("1".equals(pluginType)) {
            cl = UrlFetchPlugin.class;
        } else if ("2".equals(pluginType)) {
            cl = DataFilterPlugin.class;
        } else if ("3".equals(pluginType)) {
            cl = FileSavePlugin.class;
        } else if ("4".equals(pluginType)) {
            cl = DataPushPlugin.class;
        }
        List<String> pluginFileList = null;
        String impl = null;
        String props = null;
        // An uploaded jar is inspected from its bytes through PluginBytesClassLoader before it is
        // saved, so a jar with no implementation is rejected without storing a file.
        if (!isInWebapp) {
            PluginBytesClassLoader jarLoader = new PluginBytesClassLoader(
                jarBuffer, cl.getClassLoader());
            impl = findImplementationClass(jarLoader, cl);
            props = readSystemProperties(jarLoader);
            if (impl == null || "".equals(impl)) {
                throw new ImplementationNotFoundException(
                    "Not found the implementation of the class '" + cl.getName()
                        + "'");
            }
            String rightfile = "plugin/" + filename;
            PluginFileStore filestore = host.getPluginFileStore();
            // The name "plugin/" plus filename may be changed to a unique one. The stored filename
            // then becomes "file/" plus that result, and it is the only entry in the plugin's jar
            // list.
            rightfile = filestore.generateUniqueName(rightfile);
            filestore.saveFile(PluginFileConstants.getBaseDir(),
                PluginFileConstants.getBaseDir(), rightfile, jarBuffer);
            filename = "file/" + rightfile;
            pluginFileList = new ArrayList<String>();
            pluginFileList.add("/" + filename);
        } else {
            // Must run before findImplementingClassInJar, because that method loads the jar's
            // classes through the shared class loader, and this call is what adds the jar to it.
            pluginFileList = collectPluginJars(context, path, filename);
            impl = findImplementingClassInJar(classLoader, cl, context, filename);
            props = readPropertiesFromJar(context, filename);
            if (impl == null || "".equals(impl)) {
                throw new ImplementationNotFoundException(
                    "Not found the implementation of the class '" + cl.getName()
                        + "'");
            }
        }
        Crawler_PluginTable plugin = pluginService.addPlugin(path, filename,
            impl, name, pluginType, props, configs, pluginFileList
                .toArray(new String[] {}), desc, order);
        return plugin;
    }

    /**
     * Reads system.properties from the loader and decodes \\uXXXX escapes.
     */
    @SuppressWarnings("rawtypes")
    private static final String readSystemProperties(ClassLoader loader) {
        try (InputStream is = loader.getResourceAsStream("/system.properties")) {
            if (null == is) {
                return null;
            }
            byte[] bytes = readStream(is);
            return RegexUtil.replaceAll("\\\\u([a-zA-Z0-9]{4})",
                new String(bytes), new RegexUtil.RegexReplacer() {
                    @Override
                    public String replace(String text, String group) {
                        char c = (char) Integer.parseInt(group, 16);
                        return new Character(c).toString();
                    }
                }, 1);
        } catch (IOException e) {
            ErrorLogger.logException(e);
            return null;
        }
    }

    /**
     * Reads system.properties from the given jar resource and decodes \\uXXXX escapes.
     */
    @SuppressWarnings("rawtypes")
    private String readPropertiesFromJar(ServletContext context,
            String jarFileName) {
        JarInputStream jarFile = null;
        String propsName = "system.properties";
        InputStream is = context.getResourceAsStream("/" + jarFileName);
        try {
            jarFile = new JarInputStream(is);
        } catch (Exception e) {
            try {
                is.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            throw new RuntimeException(e);
        }
        try {
            byte[] buffer = new byte[1024];
            // ZipInputStream.available returns 1 until the current entry's data reaches its end.
            // The null entry at the end of the archive is what normally stops this loop.
            while (jarFile.available() == 1) {
                ZipEntry someEntry = jarFile.getNextJarEntry();
                if (someEntry == null) {
                    break;
                }
                String fileName = someEntry.getName();
                // Only an entry named exactly system.properties, at the jar root, matches. A file
                // of that name inside a folder is skipped.
                if (fileName.equals(propsName)) {
                    ByteArrayOutputStream strBuf = new ByteArrayOutputStream();
                    int l = 0;
                    // A JarInputStream read returns only the current entry's data and -1 at its
                    // end, so this collects just the properties file.
                    while ((l = jarFile.read(buffer)) > 0) {
                        strBuf.write(buffer, 0, l);
                    }
                    return RegexUtil.replaceAll("\\\\u([a-zA-Z0-9]{4})",
                        strBuf.toString("UTF-8"), new RegexUtil.RegexReplacer() {
                            @Override
                            public String replace(String text, String group) {
                                char c = (char) Integer.parseInt(group, 16);
                                return new Character(c).toString();
                            }
                        }, 1);
                }
            }
        } catch (Exception e) {
            // Any failure while scanning is rethrown unchecked. The finally block still closes the
            // jar stream, and closing it also closes the underlying resource stream.
            throw new RuntimeException(e);
        } finally {
            if (jarFile != null) {
                try {
                    jarFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Tries each class name the byte loader reports and returns the first non-interface class that
     * directly implements expectInterface. Interfaces are compared by name, so a copy of the
     * interface loaded by another loader still matches. getInterfaces lists only directly declared
     * interfaces, so a subclass of an implementing class is not found. Neither is a class that
     * implements a subinterface.
     */
    private static final String findImplementationClass(PluginBytesClassLoader loader,
            Class< ? > expectInterface) {
        List<String> classNames = loader.getClassNames();
        try {
            for (String className : classNames) {
                Class< ? > clazz;
                try {
                    clazz = loader.loadClass(className);
                } catch (Exception | LinkageError e) {
                    continue; // a class that can't load is not the implementation
                }
                if (clazz == null || clazz.isInterface()) {
                    continue;
                }
                Class< ? >[] interfaces = clazz.getInterfaces();
                if (interfaces == null) {
                    continue;
                }
                for (Class< ? > faceType : interfaces) {
                    if (faceType.getName().equals(expectInterface.getName())) {
                        return className;
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
            return null;
        }
        return null;
    }

    @SuppressWarnings("rawtypes")
    private String findImplementingClassInJar(ClassLoader loader,
            Class< ? > expectInterface, ServletContext context,
            String jarFileName) {
        JarInputStream jarFile = null;
        InputStream is = context.getResourceAsStream("/" + jarFileName);
        try {
            jarFile = new JarInputStream(is);
        } catch (Exception e) {
            try {
                is.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            throw new RuntimeException(e);
        }
        try {
            String classPostfix = ".class";
            while (jarFile.available() == 1) {
                ZipEntry someEntry = jarFile.getNextJarEntry();
                if (someEntry == null) {
                    break;
                }
                String name = someEntry.getName();
                if (name.endsWith(classPostfix) && (name.indexOf('$') == -1)) {
                    String className = name.replace('/', '.')
                        .replace('\\', '.').replace(classPostfix, "");
                    Class< ? > clazz = null;
                    try {
                        clazz = loader.loadClass(className);
                    } catch (ClassNotFoundException e) {
                    }
                    if (clazz == null || clazz.isInterface()) {
                        continue;
                    }
                    Class< ? >[] interfaces = clazz.getInterfaces();
                    // A class with no declared interfaces cannot match and is skipped.
                    if (interfaces == null || interfaces.length <= 0) {
                        continue;
                    }
                    for (Class< ? > faceType : interfaces) {
                        if (faceType.getName().equals(expectInterface.getName())) {
                            return className;
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (jarFile != null) {
                try {
                    jarFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * The loop ends when available() returns 0, not when read returns -1. The result is therefore
     * whatever the stream reports as readable at each step.
     */
    private static final byte[] readStream(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buff = new byte[1024 * 8];
        int read = 0;
        while (is.available() > 0) {
            read = is.read(buff);
            if (read > 0) {
                out.write(buff, 0, read);
            }
        }
        return out.toByteArray();
    }

}
