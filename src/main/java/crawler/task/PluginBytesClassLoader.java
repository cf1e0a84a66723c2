/*
 * Reads an entire jar from a byte array into memory once, at construction. Class lookups and
 * resource lookups are then served from that map, not from disk. Class loading first asks the
 * parent through the standard ClassLoader delegation, and findClass is reached only when the
 * parent fails.
 */
package crawler.task;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;

/**
 * Loads classes and resources from the bytes of a jar (an uploaded plugin not yet saved).
 */
public class PluginBytesClassLoader extends ClassLoader {

	/**
	 * Maps the jar entry name, with '/' separators such as "a/b/C.class", to the full bytes of
	 * that entry.
	 */
	private final Map<String, byte[]> entries = new HashMap<String, byte[]>();

	public PluginBytesClassLoader(byte[] jar, ClassLoader parent) {
		super(parent);
		try (JarInputStream in = new JarInputStream(new ByteArrayInputStream(jar))) {
			byte[] buff = new byte[8192];
			ZipEntry entry;
			// If two entries share a name, the later one overwrites the earlier one in the map.
			while ((entry = in.getNextEntry()) != null) {
				if (entry.isDirectory()) {
					continue;
				}
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				int read;
				// Drains the current entry until read returns no more bytes; getNextEntry then
				// moves on to the next entry.
				while ((read = in.read(buff)) > 0) {
					out.write(buff, 0, read);
				}
				entries.put(entry.getName(), out.toByteArray());
			}
		} catch (IOException e) {
			// A stream that cannot be read as a jar is reported as a bad argument, so the caller
			// receives no half-filled loader.
			throw new IllegalArgumentException("Not a jar file: " + e.getMessage(), e);
		}
	}

	/** Names of the top-level classes in the jar. */
	public List<String> getClassNames() {
		List<String> names = new ArrayList<String>();
		for (String name : entries.keySet()) {
			// Names containing '$' are skipped, so nested and inner classes are left out. For
			// example, "a/b/C.class" gives "a.b.C".
			if (name.endsWith(".class") && name.indexOf('$') == -1) {
				names.add(name.substring(0, name.length() - 6).replace('/', '.'));
			}
		}
		return names;
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		byte[] bytes = entries.get(name.replace('.', '/') + ".class");
		if (bytes == null) {
			throw new ClassNotFoundException(name);
		}
		// Each call defines the class again; the ClassLoader base caches the class that results
		// once loadClass succeeds.
		return defineClass(name, bytes, 0, bytes.length);
	}

	/** Jar resources first; a leading "/" is allowed ("/system.properties"). */
	@Override
	public InputStream getResourceAsStream(String name) {
		// Removes a leading '/' because the map keys are relative entry names.
		byte[] bytes = entries.get(name.startsWith("/") ? name.substring(1) : name);
		return bytes != null ? new ByteArrayInputStream(bytes) : super.getResourceAsStream(name);
	}
}
