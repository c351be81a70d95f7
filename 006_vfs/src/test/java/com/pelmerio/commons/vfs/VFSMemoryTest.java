/*
 * Tests VFSMemory, a VFS over a disk root where paths chosen by isMemory live in memory and all
 * others go to disk. The anonymous subclass routes "mem" and everything below it to memory. That
 * lets the tests check that memory files never reach the disk while other files do. It also checks
 * that memory folders require an existing parent, refuse deletion while not empty, and support
 * emptying and pruning.
 */
package com.pelmerio.commons.vfs;

import static com.pelmerio.commons.vfs.VFSJavaFileTest.paths;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VFSMemoryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private VFSMemory vfs;

	@Before
	public void create() {
		vfs = new VFSMemory(tmp.getRoot()) {
			@Override
			protected boolean isMemory(String path) {
				// The slash in the prefix keeps names like "memo" on disk.
				return path.equals("mem") || path.startsWith("mem/");
			}
		};
	}

	@Test
	public void memoryPathsUnderDiskRoot() throws Exception {
		vfs.getFolder("mem/sub").mkdirs();
		vfs.getFile("mem/sub/a.txt").setContents("first");
		// The second write replaces the first.
		vfs.getFile("mem/sub/a.txt").setContents("hello");
		vfs.getFile("mem/b.bin").setContents(new ByteArrayInputStream(new byte[] {7, 8}));
		vfs.getFile("disk.txt").setContents("on disk");

		assertEquals("hello", vfs.getFile("mem/sub/a.txt").getContentsAsString());
		assertEquals("on disk", vfs.getFile("disk.txt").getContentsAsString());
		// Length 2: the two bytes written to mem/b.bin.
		assertEquals(2, new VFSHttpContent(vfs.getFile("mem/b.bin")).length());
		assertFalse(new File(tmp.getRoot(), "mem").exists());
		assertTrue(new File(tmp.getRoot(), "disk.txt").exists());
		assertEquals(List.of("mem/b.bin", "mem/sub", "mem/sub/a.txt"),
				paths(vfs.getFolder("mem").list(VFSFolder.SEARCH_ALL | VFSFolder.SEARCH_RECURSIVE | VFSFolder.SEARCH_SORT)));

		try {
			// mem/nope was never created, and memory files need an existing parent folder.
			vfs.getFile("mem/nope/x.txt").setContents("x");
			fail();
		} catch(VFSException ex) {
			assertTrue(ex.getMessage().contains("Parent folder does not exist"));
		}
		try {
			// Deleting a non-empty memory folder throws instead of returning false.
			vfs.getFolder("mem/sub").delete();
			fail();
		} catch(VFSException ex) {
			assertTrue(ex.getMessage().contains("not empty"));
		}
		assertTrue(vfs.getFile("mem/sub/a.txt").delete());
		assertTrue(vfs.getFolder("mem/sub").delete());
		assertFalse(vfs.getFolder("mem/sub").exists());
		assertEquals(List.of("mem/b.bin"), paths(vfs.getFolder("mem").listChildren()));
	}

	@Test
	public void pruneMemoryFolder() throws Exception {
		vfs.getFolder("mem/s/t").mkdirs();
		for(String p : new String[] {"mem/1", "mem/2", "mem/s/3", "mem/s/t/4"}) {
			vfs.getFile(p).setContents(p);
		}
		// Removes everything inside mem/s, including the subfolder t, while s itself remains.
		vfs.getFolder("mem/s").emptyDirectory();
		assertTrue(vfs.getFolder("mem/s").exists());
		assertTrue(vfs.getFolder("mem/s").isEmpty());
		// Removes mem together with all its files and subfolders.
		vfs.getFolder("mem").prune();
		assertFalse(vfs.getFolder("mem").exists());
		assertFalse(vfs.getFile("mem/1").exists());
	}
}
