package com.dc.governance.metadata;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

import com.dc.esb.container.launcher.ContainerLauncher;
import com.dcfs.impls.esb.ESBConfig;

/**
 * The install root of the tests, assembled once in target/test-root from the shipped settings
 * and example (configs/in_conf) and the test structures (src/test/resources/root), with the node
 * started on it as the host stand-in does. Fresh copies make every generated class stale, so each
 * run regenerates them.
 */
public final class TestRoot {

	/**
	 * Absolute, so every path built from ROOT stays the same whatever directory later code treats
	 * as current.
	 */
	public static final File ROOT = new File("target/test-root").getAbsoluteFile();

	static {
		try {
			if (ROOT.exists()) {
				try (Stream<Path> files = Files.walk(ROOT.toPath())) {
					// Reverse order deletes each file and sub-directory before its parent, because
					// File.delete fails on a directory that is not empty.
					files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
				}
			}
			copy(new File("configs/in_conf").toPath(), ROOT.toPath());
			// Copied second with REPLACE_EXISTING, so a test structure overrides a shipped file of
			// the same name.
			copy(new File("src/test/resources/root").toPath(), ROOT.toPath());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// Runs once per JVM, when TestRoot is first touched; node() only switches the type
		// afterwards.
		ContainerLauncher.start(ROOT.getPath(), "in");
	}

	private TestRoot() {
	}

	/**
	 * Starts the node on the test root (once) and sets its type: "in" or "out".
	 */
	public static void node(String type) {
		// "out" gives node.type 2; any other value, null included, gives 1.
		ESBConfig.getConfig().setPoperValue("node.type", "out".equals(type) ? "2" : "1");
	}

	public static File file(String path) {
		return new File(ROOT, path);
	}

	private static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> files = Files.walk(from)) {
			for (Path path : (Iterable<Path>) files::iterator) {
				Path target = to.resolve(from.relativize(path).toString());
				if (Files.isDirectory(path))
					Files.createDirectories(target);
				else
					Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}
