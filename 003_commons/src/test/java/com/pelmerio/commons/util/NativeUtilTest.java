/*
 * Builds a tiny JNI library with gcc while the test runs and places it under a temp folder. A
 * URLClassLoader serves that folder as a class path. The test then checks three things: NativeUtil
 * loads the library by its resource path, copies it under a suffixed name into a set install path,
 * and throws FileNotFoundException for a resource that is absent.
 */
package com.pelmerio.commons.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;

import org.junit.Assume;
import org.junit.Test;

public class NativeUtilTest {

	/**
	 * Bound through the JNI symbol name written into tiny.c; answers 42 once the library is
	 * loaded.
	 */
	private static native int answer();

	@Test
	public void testLoadLibraryFromJar() throws Exception {
		File dir = Files.createTempDirectory("native").toFile();
		File src = new File(dir, "tiny.c");
		File lib = new File(dir, "native/libtiny.so");
		lib.getParentFile().mkdirs();
		Files.writeString(src.toPath(), "int Java_com_pelmerio_commons_util_NativeUtilTest_answer(void *env, void *cls) { return 42; }\n");
		Process p = null;
		try {
			p = new ProcessBuilder("gcc", "-shared", "-fPIC", "-o", lib.getPath(), src.getPath()).inheritIO().start();
		} catch(IOException e) {
			// Without gcc the test is skipped; assumeNoException throws, so the null p is never
			// used.
			Assume.assumeNoException("gcc is missing", e);
		}
		assertEquals(0, p.waitFor());
		File install = new File(dir, "install");
		// Parent null: the loader sees only the temp folder.
		try(URLClassLoader cl = new URLClassLoader(new URL[] {dir.toURI().toURL()}, null)) {
			NativeUtil.loadLibraryFromJar(cl, "native/libtiny.so");
			assertEquals(42, answer());

			NativeUtil.setInstallPath(install);
			NativeUtil.loadLibraryFromJar(cl, "native/libtiny.so", "_v1");
			// The suffix goes before the extension: libtiny.so becomes libtiny_v1.so in the
			// install folder.
			assertTrue(new File(install, "libtiny_v1.so").isFile());
			try {
				NativeUtil.loadLibraryFromJar(cl, "native/missing.so");
				fail();
			} catch(FileNotFoundException e) {
				// not in the jar
			}
		} finally {
			// Reset so later tests use the default location; the reverse order deletes children
			// before their folders.
			NativeUtil.setInstallPath(null);
			Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}
}
