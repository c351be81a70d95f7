package com.pelmerio.commons.vfs;

import com.pelmerio.commons.util.Messages;
import com.pelmerio.commons.vfs.filters.VFSFilter;

import java.util.List;

/**
 * Mirrors a source VFS into a target VFS. Source entries the filter rejects are ignored; target
 * entries are never filtered, so a target entry with no accepted source entry at the same path
 * counts as extra and is removed.
 */
public class VFSFolderSynchronizer {
	public enum SourceEvent {
		ADDED,
		REMOVED,
		CHANGED
	}

	
	private VFS sourceVFS;
	private VFS targetVFS;
	private VFSFilter filter;
	private boolean markDerived;
	private boolean syncOlderFiles;
	
	public VFSFolderSynchronizer(VFS sourceVFS, VFS targetVFS, VFSFilter filter) {
		this.sourceVFS = sourceVFS;
		this.targetVFS = targetVFS;
		this.filter = filter;
	}
	
	public VFS getSourceVFS() {
		return sourceVFS;
	}
	
	public VFS getTargetVFS() {
		return targetVFS;
	}
	
	public boolean isMarkDerived() {
		return markDerived;
	}

	public void setMarkDerived(boolean markDerived) {
		this.markDerived = markDerived;
	}

	public boolean isSyncOlderFiles() {
		return syncOlderFiles;
	}

	public void setSyncOlderFiles(boolean syncOlderFiles) {
		this.syncOlderFiles = syncOlderFiles;
	}

	public VFSFilter getFilter() {
		return filter;
	}
	
	public boolean isSynchronized() {
		try {
			// If one of these doesn't exist yet, it's not synchronized
			if(!sourceVFS.exists() || !targetVFS.exists()) {
				return false;
			}
			
			// The walk below is a merge: it pairs entries correctly only if both lists come in the
			// same path order.
			List<VFSResource> srcFiles = sourceVFS.getRoot().list(VFSFolder.SEARCH_ALL | VFSFolder.SEARCH_RECURSIVE_DEEPFIRST | VFSFolder.SEARCH_SORT);
			int srcCount = srcFiles.size();
			List<VFSResource> tgtFiles = targetVFS.getRoot().list(VFSFolder.SEARCH_ALL | VFSFolder.SEARCH_RECURSIVE_DEEPFIRST | VFSFolder.SEARCH_SORT);
			int tgtCount = tgtFiles.size();

			int src=0;
			int tgt=0;
			// Returns false at the first difference found. Reaching the end means every accepted
			// source entry has a same-kind partner and no extra target entry exists.
			while(src<srcCount || tgt<tgtCount) {
				if(tgt>=tgtCount) {
					// Whatever is in the source stream is a difference
					VFSResource srcRes = srcFiles.get(src++);
					if((filter==null)||filter.accept(srcRes)) {
						return false;
					}
				} else if(src>=srcCount) {
					// Whatever is in the target stream is a difference
					return false;
				} else {
					VFSResource srcRes = srcFiles.get(src);
					if((filter==null)||filter.accept(srcRes)) {
						VFSResource tgtRes = tgtFiles.get(tgt);
						
						int cmp = srcRes.getPath().compareTo(tgtRes.getPath());
						if(cmp<0) {
							// Means that we have a resource to add
							// We pump from the source stream
							return false;
						} else if(cmp>0) {
							// Means that we have a resource to delete
							// We pump from the target stream
							return false;
						} else {
							// Means we must compare files
							if(srcRes.isFile() && tgtRes.isFile()) {
								long srcDate = srcRes.getLastModDate();
								long tgtDate = tgtRes.getLastModDate();
								// A target older than the source always needs a copy. A newer
								// target needs one only when syncOlderFiles is set. For example,
								// source 2000 and target 1000 differ either way; source 1000 and
								// target 2000 differ only with the flag.
								if((tgtDate!=srcDate) && (isSyncOlderFiles() || (tgtDate<srcDate))) {
									return false;
								}
							}
							// Else, consider that a directory is just fine
							else if(srcRes.isFolder() && tgtRes.isFolder()) {
								// Nothing here
							}
							// Else it's an error and sync is needed
							else {
								return false;
							}
							
							// In both case, we move forward
							src++;
							tgt++;
						}
					} else {
						// Filtered out source resource, skip it
						src++;
					}
				}
			}
			
			return true;
		} catch(VFSException ex) {
			// Any VFS error is reported as "not synchronized" rather than thrown.
			return false;
		}
	}
	
	public void synchronize(final Messages messages) {
		try {
			// If the source does't exist, it's an error
			if(!sourceVFS.exists()) {
				messages.addError("File Synchronization source {0} does not exist", sourceVFS.toString());
				return;
			}
			// If the target doesn't exist, create its folder
			if(!targetVFS.exists()) {
				targetVFS.mkdirs();
				// exists() is checked again because the outcome of mkdirs() is not taken from its
				// return.
				if(!targetVFS.exists()) {
					messages.addError("File Synchronization target {0} cannot be created", targetVFS.toString());
					return;
				}
			}
			
			List<VFSResource> srcFiles = sourceVFS.getRoot().list(VFSFolder.SEARCH_ALL | VFSFolder.SEARCH_RECURSIVE_DEEPFIRST | VFSFolder.SEARCH_SORT);
			int srcCount = srcFiles.size();
			List<VFSResource> tgtFiles = targetVFS.getRoot().list(VFSFolder.SEARCH_ALL | VFSFolder.SEARCH_RECURSIVE_DEEPFIRST | VFSFolder.SEARCH_SORT);
			int tgtCount = tgtFiles.size();

			int src=0;
			int tgt=0;
			// Same merge as isSynchronized, but each difference is repaired instead of reported.
			// The two loops must stay in step, or isSynchronized will disagree with what
			// synchronize produces.
			while(src<srcCount || tgt<tgtCount) {
				if(tgt>=tgtCount) {
					// Whatever is in the source stream must be added if anything
					VFSResource srcRes = srcFiles.get(src++);
					if((filter==null)||filter.accept(srcRes)) {
						copySource(srcRes);
					}
				} else if(src>=srcCount) {
					// Whatever is in the target stream must be deleted
					VFSResource tgtRes = tgtFiles.get(tgt++);
					deleteTarget(tgtRes);
				} else {
					VFSResource srcRes = srcFiles.get(src);
					if((filter==null)||filter.accept(srcRes)) {
						VFSResource tgtRes = tgtFiles.get(tgt);
						
						int cmp = srcRes.getPath().compareTo(tgtRes.getPath());
						if(cmp<0) {
							// Means that we have a resource to add
							// We pump from the source stream
							copySource(srcRes);	
							src++;
						} else if(cmp>0) {
							// Means that we have a resource to delete
							// We pump from the target stream
							deleteTarget(tgtRes);
							tgt++;
						} else {
							// Means we must compare files
							if(srcRes.isFile() && tgtRes.isFile()) {
								long srcDate = srcRes.getLastModDate();
								long tgtDate = tgtRes.getLastModDate();
								if((tgtDate!=srcDate) && (isSyncOlderFiles() || (tgtDate<srcDate))) {
									VFSFile srcFile = (VFSFile)srcRes;
									VFSFile tgtFile = (VFSFile)tgtRes;
									copyFile(srcFile, tgtFile);
									afterCopyFile(srcFile, tgtFile);
								}
							}
							// Else, consider that a directory is just fine
							else if(srcRes.isFolder() && tgtRes.isFolder()) {
								// Nothing here
							}
							// Else it's an error and sync is needed
							else {
								deleteTarget(tgtRes);
								copySource(srcRes);
							}
							// In both case, we move forward
							src++;
							tgt++;
						}
					} else {
						// Filtered out source resource, skip it
						src++;
					}
				}
			}
		} catch( VFSException ex ) {
			messages.addError("Error while synchronizing files, source {0}, target {1}", sourceVFS, targetVFS);
		}
	}

	public void clearTarget(final Messages messages) {
		try {
			VFSFolder targetFolder = targetVFS.getRoot();
			if(targetFolder.exists()) {
				targetFolder.prune();
			}
		} catch( VFSException ex ) {
			messages.addError("Error while clearing synchronized files, source {0}, target {1}", sourceVFS, targetVFS);
		}
	}

	public void synchronizeSource(final Messages messages, final String sourcePath, SourceEvent event) {
		try {
			VFSResource src = sourceVFS.getResource(sourcePath);
			// A missing source is treated as a removal whatever the event says. This also keeps
			// the null source away from the filter and from isFolder() below.
			if(src==null) {
				// The source is not anymore there, it's a deletion event
				// As the remove event may have lost the original file nature, let's force through the code
				event = SourceEvent.REMOVED;
			}
			switch(event) {
				case ADDED:
				case CHANGED: {
					if((filter==null) || filter.accept(src)) {
						boolean srcFolder = src.isFolder();
						
						VFSResource tgt = targetVFS.getResource(sourcePath);
						if(tgt!=null) {
							boolean tgtFolder = tgt.isFolder();
							// If they are both folder, just continue the current directory
							if(srcFolder && tgtFolder) {
								// We continue on the current directory
								return;
							} else {
								// If they are of different nature, we delete the target now
								if(srcFolder!=tgtFolder) {
									// The target is of the other kind, so it is pruned before the
									// copy recreates it with the source's nature.
									tgt.prune();
									tgt = null;
								}
								// else we'll just continue the copy in order to update the file
							}
						}
						
						if(srcFolder) {
							// Now let's create the new folder
							targetVFS.getFolder(sourcePath).mkdirs();
						} else {
							VFSFile srcFile = (VFSFile)src;
							VFSFile tgtFile = targetVFS.getFile(sourcePath);
							copyFile(srcFile, tgtFile);
							afterCopyFile(srcFile, tgtFile);
						}
					}
					break;
				}
				case REMOVED: {
					VFSResource tgt = targetVFS.getResource(sourcePath);
					if(tgt!=null) {
						// The source is gone, so the filter is applied to the target resource
						// instead.
						if((filter==null) || filter.accept(tgt)) {
							deleteTarget(tgt);
						}
					}
					break;
				}
				default: {
					break;
				}
			}
		} catch( VFSException ex ) {
			ex.printStackTrace();
			messages.addError("Error while synchronizing source file {0}, event {1}", sourcePath, event);
		}
	}


	
	protected void copySource(VFSResource source) throws VFSException {
		if(source.isFile()) {
			VFSFile srcFile = (VFSFile)source;
			VFSFile tgtFile = targetVFS.getFile(srcFile.getPath());
			copyFile(srcFile, tgtFile);
			afterCopyFile(srcFile, tgtFile);
		} else if(source.isFolder()) {
			VFSFolder tgtFolder = targetVFS.getFolder(source.getPath());
			// mkdir() creates only the last level, so the parent folder must already exist in the
			// target.
			tgtFolder.mkdir();
		}
	}
	
	protected void copyFile(VFSFile srcFile, VFSFile tgtFile) throws VFSException {
		srcFile.copyTo(tgtFile);
	}
	
	protected void afterCopyFile(VFSFile srcFile, VFSFile tgtFile) throws VFSException {
		// The source date is copied so that a later comparison sees equal dates and skips this
		// file.
		tgtFile.setLastModDate(srcFile.getLastModDate());
		if(isMarkDerived()) {
			tgtFile.setDerived(true);
		}
	}
	
	protected void deleteTarget(VFSResource target) throws VFSException {
		if(target.exists()) {
			target.prune();
			afterDeleteTarget(target);
		}
	}
	
	protected void afterDeleteTarget(@SuppressWarnings("unused") VFSResource target) throws VFSException {
	}
	
}
