/*
 * Tests VFSFolderSynchronizer copying a read-only zip tree into a disk folder. The zips v1 and v2
 * differ by entry date and by one changed, one dropped and one added file. A full synchronize from
 * v1 and then v2 therefore shows adds, replacements and deletes, and per-path source events show
 * the incremental route. Failures are expected to land in Messages instead of being thrown.
 */
package com.pelmerio.commons.vfs;

import static com.pelmerio.commons.vfs.VFSJavaFileTest.paths;
import static com.pelmerio.commons.vfs.VFSZipFileTest.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelmerio.commons.util.Messages;
import com.pelmerio.commons.vfs.VFSFolderSynchronizer.SourceEvent;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VFSFolderSynchronizerTest {

	/**
	 * Files and folders, recursive and sorted, so listed paths compare in a fixed order.
	 */
	private static final int ALL = VFSFolder.SEARCH_ALL | VFSFolder.SEARCH_RECURSIVE | VFSFolder.SEARCH_SORT;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private VFSZipFile v1, v2;
	private VFSJavaFile target;
	private Messages messages = new Messages();

	@Before
	public void sources() throws Exception {
		// Name/content pairs all dated with the given millis. Against v1, v2 changes a.txt, drops
		// d/b.txt, keeps d/e/c.txt and adds n/m.txt.
		v1 = new VFSZipFile(zip(tmp.newFile("v1.zip"), 1600000000000L, "a.txt", "A1", "d/b.txt", "B", "d/e/c.txt", "C"));
		v2 = new VFSZipFile(zip(tmp.newFile("v2.zip"), 1700000000000L, "a.txt", "A2", "d/e/c.txt", "C", "n/m.txt", "M"));
		target = new VFSJavaFile(new File(tmp.getRoot(), "out"));
	}

	@After
	public void close() {
		v1.close();
		v2.close();
	}

	@Test
	public void synchronizeZipThenSourceEvents() throws Exception {
		VFSFolderSynchronizer sync = new VFSFolderSynchronizer(v1, target, null);
		assertFalse(sync.isSynchronized());
		sync.synchronize(messages);
		assertEquals(List.of("a.txt", "d", "d/b.txt", "d/e", "d/e/c.txt"), paths(target.getRoot().list(ALL)));
		assertEquals("A1", target.getFile("a.txt").getContentsAsString());
		// The target file's date is taken from its zip entry date.
		assertEquals(1600000000000L, target.getFile("d/e/c.txt").getLastModDate());
		assertTrue(sync.isSynchronized());
		target.getFile("d/extra.txt").setContents("x");
		// One extra file in the target is enough to count as out of sync.
		assertFalse(sync.isSynchronized());
		target.getFile("d/extra.txt").delete();

		sync = new VFSFolderSynchronizer(v2, target, null);
		// Events go one path at a time, with the folder n added before its file.
		sync.synchronizeSource(messages, "n", SourceEvent.ADDED);
		sync.synchronizeSource(messages, "n/m.txt", SourceEvent.ADDED);
		sync.synchronizeSource(messages, "a.txt", SourceEvent.CHANGED);
		// d/b.txt no longer exists in v2, so this CHANGED event removes it from the target; the
		// listing below lacks it.
		sync.synchronizeSource(messages, "d/b.txt", SourceEvent.CHANGED);
		assertEquals(List.of("a.txt", "d", "d/e", "d/e/c.txt", "n", "n/m.txt"), paths(target.getRoot().list(ALL)));
		assertEquals("A2", target.getFile("a.txt").getContentsAsString());
		assertEquals("M", target.getFile("n/m.txt").getContentsAsString());
		assertEquals(1700000000000L, target.getFile("a.txt").getLastModDate());
		// REMOVED on a folder deletes it together with d/e and its file.
		sync.synchronizeSource(messages, "d", SourceEvent.REMOVED);
		assertFalse(target.getFolder("d").exists());
		assertEquals(List.of(), messages.getErrors());
	}

	@Test
	public void synchronizeAddsReplacesAndDeletes() throws Exception {
		new VFSFolderSynchronizer(v1, target, null).synchronize(messages);
		target.getFile("d/e/c.txt").setLastModDate(1700000000000L);
		VFSFolderSynchronizer sync = new VFSFolderSynchronizer(v2, target, null);
		assertFalse(sync.isSynchronized());
		sync.synchronize(messages);
		assertEquals(List.of("a.txt", "d", "d/e", "d/e/c.txt", "n", "n/m.txt"), paths(target.getRoot().list(ALL)));
		assertEquals("A2", target.getFile("a.txt").getContentsAsString());
		assertTrue(sync.isSynchronized());
		assertEquals(List.of(), messages.getErrors());
		// Removes the target folder itself, not just its contents.
		sync.clearTarget(messages);
		assertFalse(target.exists());
	}

	@Test
	public void errorsGoToMessages() throws Exception {
		// This zip is never written, so the source does not exist.
		VFSZipFile missing = new VFSZipFile(new File(tmp.getRoot(), "none.zip"));
		new VFSFolderSynchronizer(missing, target, null).synchronize(messages);
		assertFalse(target.exists());
		target.mkdirs();
		target.getFile("z.txt").setContents("z");
		// Source and target swapped: the zip becomes the target, and both calls are expected to
		// fail into messages.
		new VFSFolderSynchronizer(target, v1, null).synchronize(messages);
		new VFSFolderSynchronizer(target, v1, null).synchronizeSource(messages, "z.txt", SourceEvent.ADDED);
		List<String> errors = messages.getErrors();
		// One error per failing call, in call order: the missing zip, the reversed full sync and
		// the reversed event.
		assertEquals(3, errors.size());
		assertTrue(errors.get(0), errors.get(0).contains("none.zip does not exist"));
		assertTrue(errors.get(1), errors.get(1).contains("source " + target + ", target " + v1));
		assertTrue(errors.get(2), errors.get(2).contains("z.txt, event ADDED"));
	}
}
