package crawler.task;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Plugin jar files under PluginFileConstants.getBaseDir().
 */
public final class PluginFileStore {

	/** The relative path itself, or with a number added before the extension when that file exists. */
	public String generateUniqueName(String relPath) {
		String base = PluginFileConstants.getBaseDir();
		int dot = relPath.lastIndexOf('.');
		// Only a dot after the last '/' starts an extension, so "v1.2/app" has none.
		String stem = dot > relPath.lastIndexOf('/') ? relPath.substring(0, dot) : relPath;
		String ext = relPath.substring(stem.length());
		String name = relPath;
		// Existence is checked under getBaseDir only. If "a/b.jar" exists, this tries "a/b_1.jar",
		// then "a/b_2.jar".
		for (int i = 1; new File(base, name).exists(); i++) {
			name = stem + "_" + i + ext;
		}
		return name;
	}

	/** Writes the file under baseDir and, when it differs, under copyDir too. */
	public void saveFile(String baseDir, String copyDir, String relPath, byte[] data) throws IOException {
		write(new File(baseDir, relPath), data);
		// The directories are compared as absolute paths, with no resolution of links or "..".
		if (copyDir != null && !new File(copyDir).getAbsoluteFile().equals(new File(baseDir).getAbsoluteFile())) {
			write(new File(copyDir, relPath), data);
		}
	}

	private static void write(File file, byte[] data) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
	}
}
