package org.mirebex.resource.helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.mirebex.util.file.FileIO;

/**
 * Finds a file in the html folder under a path, falling back to the resources on the class path.
 */
public class ResourceHelper {

	public static InputStream getResourceAsStream(String path, String name) throws IOException {
		if (path != null) {
			File file = inside(path, name);
			if (file.exists())
				return new FileInputStream(file);
		}
		InputStream is = ResourceHelper.class.getResourceAsStream(name);
		if (is == null)
			throw new IOException("resource not found: " + name);
		return is;
	}

	/**
	 * The file path+name; a missing one is first copied there from the class path resource name.
	 */
	public static File getResourceAsFile(String path, String name) throws IOException {
		File file = inside(path, name);
		if (!file.exists()) {
			InputStream is = ResourceHelper.class.getResourceAsStream(name);
			if (is != null)
				FileIO.copyFile(is, file);
		}
		return file;
	}

	// Only the html folder of path is served: path itself holds the context file.
	private static File inside(String path, String name) throws IOException {
		File file = new File(path + name);
		if (!file.getCanonicalFile().toPath().startsWith(new File(path, "html").getCanonicalFile().toPath()))
			throw new IOException("outside of " + path + "html: " + name);
		return file;
	}
}
