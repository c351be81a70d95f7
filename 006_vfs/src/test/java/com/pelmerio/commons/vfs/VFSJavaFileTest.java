/*
 * Tests VFSJavaFile as a VFS over a disk folder. It covers byte, charset and JSON content, path
 * normalising, child checks, listing flags, lookup, rename, delete and prune. It also covers the
 * line number in JSON syntax errors and renaming by extension and locale. paths() is shared with
 * the other VFS tests so listings compare as path strings.
 */
package com.pelmerio.commons.vfs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelmerio.commons.json.JsonJavaFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VFSJavaFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Keeps the listing's order, so the sort or depth-first flags stay visible in the result.
	 */
	static List<String> paths(List<? extends VFSResource> l) {
		List<String> r = new ArrayList<String>();
		for(VFSResource res : l) {
			r.add(res.getPath());
		}
		return r;
	}

	@Test
	public void diskFolderAsVFS() throws Exception {
		File root = new File(tmp.getRoot(), "vfs");
		VFSJavaFile vfs = new VFSJavaFile(root);
		vfs.getFolder("d/e").mkdirs();
		assertTrue(vfs.exists());

		VFSFile bin = vfs.getFile("d/b.bin");
		bin.setContents(new ByteArrayInputStream(new byte[] {0, -1, 42}));
		assertArrayEquals(new byte[] {0, -1, 42}, bin.getContentsAsBytes());

		// Leading and trailing slashes are dropped; the disk check below finds the file at
		// root/a.txt.
		VFSFile txt = vfs.getFile("/a.txt/");
		txt.setContents("h\u00e9llo", "UTF-8");
		assertEquals("h\u00e9llo", txt.getContentsAsString("UTF-8"));
		// 6 bytes: "é" takes two bytes in UTF-8 and the other four letters one each.
		assertEquals(6, new File(root, "a.txt").length());

		VFSFile json = vfs.getFile("d/e/c.json");
		json.setContentsJson(JsonJavaFactory.instance.fromJson("{\"b\":[1,2],\"a\":\"x\"}"));
		// Keys come back sorted and compact: b then a on input, a then b on output.
		assertEquals("{\"a\":\"x\",\"b\":[1,2]}", json.getContentsAsString());
		assertEquals("x", ((Map<?,?>)json.getContentsAsJson()).get("a"));

		VFSFolder r = vfs.getRoot();
		// isChild holds for descendants deeper than one level, and the empty path is parent of any
		// path.
		assertTrue(r.isChild("d/e/c.json") && VFSFolder.isChild("", "b"));
		// A folder is not its own child, and "ab" is not under "a" despite the shared prefix.
		assertFalse(vfs.getFolder("d").isChild("d") || VFSFolder.isChild("a", "ab"));
		// listFiles returns only the direct files of the folder, so d is absent.
		assertEquals(Collections.singletonList("a.txt"), paths(r.listFiles()));
		assertEquals(List.of("a.txt", "d", "d/b.bin", "d/e", "d/e/c.json"),
				paths(r.list(VFSFolder.SEARCH_ALL | VFSFolder.SEARCH_RECURSIVE | VFSFolder.SEARCH_SORT)));
		assertEquals(List.of("d", "d/e"), paths(r.list(VFSFolder.SEARCH_FOLDERS | VFSFolder.SEARCH_RECURSIVE | VFSFolder.SEARCH_SORT)));
		List<String> deep = paths(r.list(VFSFolder.SEARCH_ALL | VFSFolder.SEARCH_RECURSIVE_DEEPFIRST));
		// Depth-first lists a folder's contents before the folder itself.
		assertTrue(deep.indexOf("d/e/c.json") < deep.indexOf("d/e") && deep.indexOf("d/e") < deep.indexOf("d"));

		assertTrue(vfs.getResource("d") instanceof VFSFolder);
		assertTrue(vfs.getResource("d/b.bin") instanceof VFSFile);
		// A missing path gives null rather than throwing.
		assertNull(vfs.getResource("nope"));

		assertTrue(txt.rename(vfs.getFile("d/z.txt")));
		assertFalse(txt.exists());
		assertEquals("h\u00e9llo", vfs.getFolder("d").getFile("z.txt").getContentsAsString("UTF-8"));

		assertTrue(vfs.getFile("d/b.bin").delete());
		// d still holds e and z.txt, so a plain delete returns false; prune removes it with
		// everything inside.
		assertFalse(vfs.getFolder("d").delete());
		vfs.getFolder("d").prune();
		assertFalse(new File(root, "d").exists());
		assertTrue(vfs.getRoot().isEmpty());
	}

	@Test
	public void jsonSyntaxErrorNamesItsLine() throws Exception {
		VFSFile f = new VFSJavaFile(tmp.getRoot()).getFile("bad.json");
		f.setContents("{\n  \"a\": 1,\n  \"b\": ]\n}");
		try {
			f.getContentsAsJson();
			fail();
		} catch(VFSException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains("bad.json, line 3"));
			assertTrue(ex.getMessage(), ex.getMessage().contains("\"b\": ]"));
		}
	}

	@Test
	public void changeExtensionKeepsFolderDots() {
		VFSJavaFile vfs = new VFSJavaFile(tmp.getRoot());
		// Only the last segment counts as the name, so the dot in folder a.b is not an extension.
		// For example, c gets .txt and c.md becomes c.txt.
		assertEquals("a.b/c.txt", vfs.getFile("a.b/c").changeExtension("txt").getPath());
		assertEquals("a.b/c.txt", vfs.getFile("a.b/c.md").changeExtension("txt").getPath());
		// A dot-file keeps its name and gets the extension appended.
		assertEquals("a.b/.profile.txt", vfs.getFile("a.b/.profile").changeExtension("txt").getPath());
		// The locale is inserted with an underscore before the extension.
		assertEquals("a.b/c_fr.md", vfs.getFile("a.b/c.md").addLocale("fr").getPath());
	}
}
