/*
 * Tests VFSZipFile as a read-only tree: listing, reading, sub-trees, refused writes and closing.
 * zip() is the archive builder that the synchronizer test also uses.
 */
package com.pelmerio.commons.vfs;

import static com.pelmerio.commons.vfs.VFSJavaFileTest.paths;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VFSZipFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes a zip of name/content pairs, every entry dated time.
	 */
	static File zip(File f, long time, String... entries) throws Exception {
		try(ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(f))) {
			// entries must come in pairs; an odd count fails on entries[i+1]. Only file entries
			// are written, and contents are UTF-8.
			for(int i=0; i<entries.length; i+=2) {
				ZipEntry e = new ZipEntry(entries[i]);
				e.setTime(time);
				zos.putNextEntry(e);
				zos.write(entries[i+1].getBytes(StandardCharsets.UTF_8));
				zos.closeEntry();
			}
		}
		return f;
	}

	@Test
	public void zipAsReadOnlyTree() throws Exception {
		VFSZipFile vfs = new VFSZipFile(zip(tmp.newFile("t.zip"), 1600000000000L, "a.txt", "A", "d/b.txt", "Bee", "d/e/c.json", "{\"x\":1}"));
		try {
			int all = VFSFolder.SEARCH_ALL | VFSFolder.SEARCH_RECURSIVE | VFSFolder.SEARCH_SORT;
			// d and d/e are listed although the archive holds file entries only, so folders follow
			// from the entry paths.
			assertEquals(List.of("a.txt", "d", "d/b.txt", "d/e", "d/e/c.json"), paths(vfs.getRoot().list(all)));
			assertEquals("Bee", vfs.getFile("d/b.txt").getContentsAsString());
			assertTrue(vfs.getResource("d/e") instanceof VFSFolder);

			// A view rooted at d whose paths are relative to it.
			VFSZipFile sub = vfs.getRelativeVFS("d");
			assertEquals(List.of("b.txt", "e", "e/c.json"), paths(sub.getRoot().list(all)));
			assertEquals("{\"x\":1}", sub.getFolder("e").getFile("c.json").getContentsAsString());

			try {
				// Writes are refused with a "readonly" message.
				vfs.getFile("a.txt").setContents("new");
				fail();
			} catch(VFSException ex) {
				assertTrue(ex.getMessage().contains("readonly"));
			}
			try {
				// Pruning is refused as well; the read below shows the content is unchanged.
				vfs.getFolder("d").prune();
				fail();
			} catch(VFSException ex) {
				assertTrue(ex.getMessage().contains("readonly"));
			}
			assertEquals("A", vfs.getFile("a.txt").getContentsAsString());
		} finally {
			vfs.close();
		}
		// After close the zip VFS reports that it does not exist.
		assertFalse(vfs.exists());
	}
}
