/*
 * Test helper that wipes the sample root folder and copies the sample tree under example into it,
 * plus a one-line file reader.
 */
package com.fenvavia.security;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

/** Lays example/BJCAROOT anew at /usr/BJCAROOT, where SecurityEngine reads it. */
public class SampleRoot {
	public static final Path ROOT = Paths.get("/usr/BJCAROOT");

	public static void install() throws IOException {
		if (Files.exists(ROOT)) {
			try (Stream<Path> old = Files.walk(ROOT)) {
				// Reverse path order puts every entry ahead of its parent folder, so each folder
				// is already empty when it is deleted.
				old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
		Path sample = Paths.get("example/BJCAROOT");
		try (Stream<Path> files = Files.walk(sample)) {
			// Files.walk yields a folder before its contents, so copying a directory entry creates
			// that folder before its files are copied in.
			for (Path p : (Iterable<Path>) files::iterator)
				Files.copy(p, ROOT.resolve(sample.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	public static byte[] read(String path) throws IOException {
		return Files.readAllBytes(Paths.get(path));
	}
}
