/*
 * Tests the VFS filters on disk paths: include and exclude patterns, with a comma as an optional
 * separator. It also tests combining filters in a list, the wrapper, and a gitignore-like ignore
 * list with "!" re-includes and folder-only patterns. The ignore list is checked through a
 * recursive, sorted listing of files.
 */
package com.pelmerio.commons.vfs.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelmerio.commons.vfs.VFSFolder;
import com.pelmerio.commons.vfs.VFSJavaFile;
import com.pelmerio.commons.vfs.VFSResource;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VFSFiltersTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void includeExcludeAndLists() throws Exception {
		VFSJavaFile vfs = new VFSJavaFile(tmp.getRoot());
		VFSResource log = vfs.getFile("d/a.log"), txt = vfs.getFile("d/b1.txt");
		assertFalse(new VFSFilterInclude("*.txt").accept(log));
		assertTrue(new VFSFilterInclude("*.txt,*.log", ',').accept(log));
		// "d*" rejects d/b1.txt, so the pattern is not matched against the start of the full path.
		assertFalse(new VFSFilterInclude("d*").accept(txt));
		assertFalse(new VFSFilterExclude("*.log").accept(log));
		assertTrue(new VFSFilterExclude("*.log").accept(txt));

		// txt passes both filters; log passes the include but matches "a.*", so a.log is rejected.
		// An empty list and a wrapper around null accept everything.
		VFSFilter both = new VFSFilterList(new VFSFilterInclude("*.txt,*.log", ','), new VFSFilterExclude("a.*"));
		assertTrue(both.accept(txt));
		assertFalse(both.accept(log));
		assertTrue(new VFSFilterList().accept(log));
		assertTrue(new VFSFilterWrapper(null).accept(log));
		assertFalse(new VFSFilterWrapper(both).accept(log));
	}

	@Test
	public void ignoreListWithReincludesAndFolders() throws Exception {
		VFSJavaFile vfs = new VFSJavaFile(tmp.getRoot());
		for(String p : new String[] {"a.log", "keep.log", "b.txt", "build/x.txt", "src/build", "src/gen/y.txt", "doc/gen/z.txt", "out/o.txt", "out/keep/k.txt"}) {
			vfs.getFolder(vfs.getFile(p).getParentPath()).mkdirs();
			vfs.getFile(p).setContents(p);
		}
		// Traced: a.log is ignored and keep.log re-included. "build/" hides the folder build but
		// not the file src/build. "src/gen" holds a slash, so doc/gen stays. "out/" hides
		// out/o.txt.
		VFSFilterIgnoreList ignore = new VFSFilterIgnoreList("*.log", "!keep.log", "build/", "src/gen");
		ignore.add("out/").add("!keep/");
		List<String> found = new ArrayList<String>();
		for(VFSResource r : vfs.getRoot().list(ignore, VFSFolder.SEARCH_FILES | VFSFolder.SEARCH_RECURSIVE | VFSFolder.SEARCH_SORT)) {
			found.add(r.getPath());
		}
		assertEquals(List.of("b.txt", "doc/gen/z.txt", "keep.log", "src/build"), found);
		// "!keep/" accepts the folder out/keep, yet k.txt is absent from the listing above.
		assertTrue(ignore.accept(vfs.getFolder("out/keep")));
	}
}
