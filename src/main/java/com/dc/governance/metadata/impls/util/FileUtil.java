package com.dc.governance.metadata.impls.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Folder helpers for the runtime compiler: removing and copying generated sources.
 */
public final class FileUtil {

	private FileUtil() {
	}

	/**
	 * Deletes a folder and everything below it; a missing folder is left alone.
	 */
	public static void deletFolder(String path) {
		JavaCompiler._deleteFile(new File(path));
	}

	/**
	 * Copies a folder and everything below it into dest, overwriting files that exist there.
	 */
	public static void copyFolder(String src, String dest) throws IOException {
		File srcFile = new File(src);
		File destFile = new File(dest);
		// Made first, so a missing or empty source still leaves an empty dest folder.
		destFile.mkdirs();
		File[] children = srcFile.listFiles();
		// Null when src is missing or not a folder; nothing is copied.
		if (children == null)
			return;
		for (File child : children) {
			File target = new File(destFile, child.getName());
			if (child.isDirectory()) {
				copyFolder(child.getPath(), target.getPath());
			} else {
				// Files in dest that are absent from src are kept.
				Files.copy(child.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}
