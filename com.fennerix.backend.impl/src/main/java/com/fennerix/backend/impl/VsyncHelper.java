/*
 * Runs long file-tree jobs on background threads: copying a file or folder into the project's vsnc
 * folder, copying or moving a filtered tree between arbitrary paths, and emptying the vsnc folder.
 * Each public start method first checks that no copy or clear thread is alive. It then resets the
 * shared stop flag and starts a named thread that walks the tree with Files.walkFileTree and a
 * visitor. The visitors and the delete walk read the shared interrupted flag at each callback and
 * return TERMINATE once interrupt() has set it. Every method that reads or writes the thread
 * fields is synchronized, so starts and interrupt() never interleave.
 */
package com.fennerix.backend.impl;

import static java.nio.file.FileVisitResult.CONTINUE;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

import com.fennerix.location.Area;
import com.fennerix.location.Locations;
import com.fennerix.vfs.impl.local.LocalFolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VsyncHelper {

	/**
	 * Name of the project subfolder that copy() fills and clear() empties; the delete walk also
	 * keeps any directory whose name contains this text.
	 */
	private static final String VSYNC_FOLDER = "vsnc";

	private static final Logger log = LoggerFactory.getLogger(VsyncHelper.class);

	/**
	 * Used on each clear or copy to look up the project location, so the project folder is
	 * resolved at call time, not at construction.
	 */
	private final BundleContext context;

	/**
	 * Stop flag shared by every walk of this helper; interrupt() sets it and each start method
	 * resets it, so one interrupt stops only the job running at that time.
	 */
	private final AtomicBoolean interrupted;

	/**
	 * Most recent copy thread, started by either copy() or copyMove(); both use this one field, so
	 * only one copy of either kind can run at a time.
	 */
	private Thread copyThread;
	private Thread clearThread;

	public VsyncHelper(BundleContext context) {
		this.context = context;
		interrupted = new AtomicBoolean(false);
	}

	/**
	 * Starts an asynchronous clear of the vsync folder. Fails if a copy or clear is already running.
	 */
	public synchronized void clear() throws IOException {
		// A running copy also blocks a clear, so the vsnc folder is never filled and deleted at
		// once.
		if (copyThread != null && copyThread.isAlive()) {
			throw new IOException("Copy already running");
		}

		if (clearThread != null && clearThread.isAlive()) {
			throw new IOException("Clear already running");
		}

		// Resets the flag that an earlier interrupt() may have left true; without this the new
		// walk would stop at its first callback.
		interrupted.set(false);

		// The project folder is cast to LocalFolder to get a file system Path; any other folder
		// type ends in a ClassCastException thrown to the caller.
		LocalFolder projectFolder = (LocalFolder) Locations.getLocation(context, Area.PROJECT).getFolder();
		Path projectPath = projectFolder.getPath();
		if (!Files.isWritable(projectPath)) {
			throw new IOException("Project folder "+projectPath+" is not writable");
		}

		Path vsyncPath = projectPath.resolve(VSYNC_FOLDER);
		// When the vsnc folder does not exist there is nothing to clear and no thread is started.
		if (Files.exists(vsyncPath)) {
			clearThread = new Thread("vSyncClear") {
				// This field shadows the helper's flag inside the thread; only the thread's own
				// interrupt() sets it, and it feeds the aborted value in the log, while the walk
				// itself stops on the helper's flag.
				AtomicBoolean interrupted = new AtomicBoolean(false);

				@Override
				public void interrupt() {
					interrupted.set(true);
					super.interrupt();
				}

				@Override
				public void run() {
					try {
						log.debug("Clearing "+vsyncPath);
						// Counts files and directories removed up to the point the walk ended, so
						// an aborted clear reports a partial count.
						int num = deleteRecursively(vsyncPath);
						log.debug("Cleared "+vsyncPath+" ("+num+" files) (aborted: "+interrupted.get()+")");
					} catch (IOException e) {
						log.error("Failed to clear "+vsyncPath, e);
					}
				}
			};
			clearThread.start();
		}
	}

	/**
	 * Starts a thread that copies or moves the files of sourcePath whose full path matches p into
	 * a folder named after the source under targetPath; with dryrun it only counts matches.
	 */
	public synchronized void copyMove(final String sourcePath, final String targetPath, final boolean move, final boolean dryrun, final Pattern p) throws IOException {
		if (copyThread != null && copyThread.isAlive()) {
			throw new IOException("Copy already running");
		}

		if (clearThread != null && clearThread.isAlive()) {
			throw new IOException("Clear already running");
		}

		interrupted.set(false);

		copyThread = new Thread("vSyncCopy") {
			AtomicBoolean interrupted = new AtomicBoolean(false);

			@Override
			public void interrupt() {
				interrupted.set(true);
				super.interrupt();
			}

			@Override
			public void run() {
				try {
					log.debug((move ? "Moving " : "Copying ")+sourcePath+" (targetPath:"+targetPath+") (pattern: "+p+") (dryrun: "+dryrun+")");
					copyMoveRecursively(sourcePath, targetPath, move, dryrun, p);
					log.debug((move ? "Moved " : "Copied ")+sourcePath+" (targetPath:"+targetPath+") (pattern: "+p+") (aborted: "+interrupted.get()+") (dryrun: "+dryrun+")");
				} catch (Exception e) {
					System.out.println("Failed to "+(move ? "move " : "copy ")+sourcePath+" (targetPath:"+targetPath+") (pattern: "+p+") (dryrun: "+dryrun+"): "+e.getMessage());
					log.error("Failed to "+(move ? "move " : "copy ")+sourcePath+" (targetPath:"+targetPath+") (pattern: "+p+") (dryrun: "+dryrun+")", e);
				}
			}
		};
		copyThread.start();
	}

	/**
	 * Starts an asynchronous copy into the vsync folder. Fails if a copy or clear is already running.
	 */
	public synchronized void copy(final String strPath, final boolean subfolders) throws IOException {
		if (copyThread != null && copyThread.isAlive()) {
			throw new IOException("Copy already running");
		}

		if (clearThread != null && clearThread.isAlive()) {
			throw new IOException("Clear already running");
		}

		interrupted.set(false);

		copyThread = new Thread("vSyncCopy") {
			AtomicBoolean interrupted = new AtomicBoolean(false);

			@Override
			public void interrupt() {
				interrupted.set(true);
				super.interrupt();
			}

			@Override
			public void run() {
				try {
					log.debug("Copying "+strPath+" (subfolders:"+subfolders+")");
					copyRecursively(strPath, subfolders);
					log.debug("Copied "+strPath+" (subfolders:"+subfolders+") (aborted: "+interrupted.get()+")");
				} catch (IOException e) {
					log.error("Failed to copy "+strPath+" (subfolders:"+subfolders+")", e);
				}
			}
		};
		copyThread.start();
	}

	/**
	 *
	 * @param dryrun	If dryrun = true don't move/copy, but still scan files
	 */
	private void copyMoveRecursively(String sourcePath, String targetPath, boolean move, boolean dryrun, Pattern pattern) throws IOException {
		// Checks run in this order: source exists, target is not inside source, then, outside a
		// dry run, the target is created and must be writable.
		Path source = new File(sourcePath).toPath();
		if (!Files.exists(source)) {
			throw new IOException("Path "+sourcePath+" does not exist");
		}

		Path target = new File(targetPath).toPath();
		// Path.startsWith compares whole name elements, so /data/a/out is refused for source
		// /data/a while /data/ab is accepted.
		if (target.startsWith(source)) {
			throw new IOException("Destination folder "+target+" must not exist within source folder "+source);
		}

		if (!dryrun) {
			if (!Files.exists(target)) {
				Files.createDirectories(target);
			}

			if (!Files.isWritable(target)) {
				throw new IOException("Destination folder "+target+" is not writable");
			}
		}

		// A single-file source is copied straight into the target folder, replacing a file of the
		// same name; the visitor and the pattern are not used for it.
		if (Files.isRegularFile(source)) {
			Files.copy(source, target.resolve(source.getFileName()), REPLACE_EXISTING);
		} else if (Files.isDirectory(source)) {
			// The tree is rebuilt under a folder named after the source: source /data/a with
			// target /out gives /out/a, and /data/a/x/f.txt ends up as /out/a/x/f.txt.
			Path targetDir = target.resolve(source.getFileName());
			TreeCopyMoveFileVisitor v = new TreeCopyMoveFileVisitor(source, targetDir, move, dryrun, pattern);
			Files.walkFileTree(source, v);
			// In a dry run this is the number of files that would have been copied or moved.
			int numCopied = v.getNumCopied();
			log.debug((move ? "Moved " : "Copied ")+numCopied+" files from "+source+" to "+targetDir);
		}
	}

	/**
	 *
	 * @param subfolders	If FALSE don't copy subfolders, only files in the current directory (non-recursively)
	 */
	private void copyRecursively(String sourcePath, boolean subfolders) throws IOException {
		Path source = new File(sourcePath).toPath();
		if (!Files.exists(source)) {
			throw new IOException("Path "+sourcePath+" does not exist");
		}

		Path target;
		// The destination is always project/vsnc; the project folder must be writable, and the
		// vsnc folder is created when missing.
		LocalFolder projectFolder = (LocalFolder) Locations.getLocation(context, Area.PROJECT).getFolder();
		Path projectPath = projectFolder.getPath();
		if (Files.isWritable(projectPath)) {
			target = projectPath.resolve(VSYNC_FOLDER);
		} else {
			throw new IOException("Project folder "+projectPath+" is not writable");
		}

		Files.createDirectories(target);

		if (Files.isRegularFile(source)) {
			Files.copy(source, target.resolve(source.getFileName()), REPLACE_EXISTING);
		} else if (Files.isDirectory(source)) {
			Path targetDir = target.resolve(source.getFileName());
			TreeCopyFileVisitor v = new TreeCopyFileVisitor(source, targetDir);
			if (subfolders) {
				Files.walkFileTree(source, v);
			} else {
				// A depth of 1 visits the files directly under the source but never descends into
				// subfolders; the subfolders themselves reach visitFile, which skips them.
				Files.walkFileTree(source, EnumSet.noneOf(FileVisitOption.class), 1, v);
			}
		}
	}

	/**
	 * Deletes each file on visit and each directory only after its contents, in
	 * postVisitDirectory, because a directory can be deleted only once it is empty.
	 */
	private int deleteRecursively(Path vsyncPath) throws IOException {
		final AtomicInteger numDeleted = new AtomicInteger(0);

		Files.walkFileTree(vsyncPath, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
				if (interrupted.get()) {
					return FileVisitResult.TERMINATE;
				}

				// Any directory whose name contains vsnc is kept, and that includes the root being
				// cleared, so clear() empties the folder but leaves it in place.
				if (dir.getFileName().toString().contains(VSYNC_FOLDER)) {
					// Don't delete vsnc folder itself
					return CONTINUE;
				}

				Files.delete(dir);

				// Files and directories share one counter; a progress line is logged at every
				// 10000th deletion.
				if (numDeleted.incrementAndGet() % 10000 == 0) {
					log.debug("Deleted "+numDeleted.get()+" ("+dir+")");
				}
				return CONTINUE;
			}

			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				if (interrupted.get()) {
					return FileVisitResult.TERMINATE;
				}

				Files.delete(file);

				if (numDeleted.incrementAndGet() % 10000 == 0) {
					log.debug("Deleted "+numDeleted.get()+" ("+file+")");
				}
				return CONTINUE;
			}
		});

		return numDeleted.get();
	}

	/**
	 * Sets the shared flag first so the walks stop at their next callback. It then interrupts each
	 * live thread and waits up to 5000 ms for each, so the call can block about ten seconds. A
	 * thread still alive after that keeps blocking new starts.
	 */
	public synchronized void interrupt() {
		interrupted.set(true);
		if (copyThread != null && copyThread.isAlive()) {
			copyThread.interrupt();
			try {
				copyThread.join(5 * 1000);
			} catch (InterruptedException e) {
				log.error("Failed to wait for copy thread to terminate", e);
			}
		}
		if (clearThread != null && clearThread.isAlive()) {
			clearThread.interrupt();
			try {
				clearThread.join(5 * 1000);
			} catch (InterruptedException e) {
				log.error("Failed to wait for clear thread to terminate", e);
			}
		}
	}

	/**
	 * Visitor for copyMove(): mirrors each source directory under target, then copies or moves
	 * each file whose full path string matches the pattern.
	 */
	private class TreeCopyMoveFileVisitor extends SimpleFileVisitor<Path> {
		private final Path source;
		private final Path target;
		private final boolean move;
		private final boolean dryrun;
		private final Pattern pattern;
		private int numCopied = 0;

		public TreeCopyMoveFileVisitor(Path source, Path target, boolean move, boolean dryrun, Pattern pattern) {
			this.source = source;
			this.target = target;
			this.move = move;
			this.dryrun = dryrun;
			this.pattern = pattern;
		}

		public int getNumCopied() {
			return numCopied;
		}

		@Override
		public FileVisitResult preVisitDirectory(Path path, BasicFileAttributes attrs) throws IOException {
			if (interrupted.get()) {
				return FileVisitResult.TERMINATE;
			}

			if (!dryrun) {
				// relativize maps each source directory to the same relative place under target;
				// for the root it yields an empty path, so target itself is created.
				Path targetDir = target.resolve(source.relativize(path));
				if (Files.notExists(targetDir)) {
					Files.createDirectories(targetDir);
				}
			}
			return FileVisitResult.CONTINUE;
		}

		@Override
		public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) throws IOException {
			if (interrupted.get()) {
				return FileVisitResult.TERMINATE;
			}

			// matches() needs the whole path string to match: .*\.txt matches /data/a/f.txt, but
			// txt alone does not.
			Matcher m = pattern.matcher(path.toString());
			if (m.matches()) {
				Path targetFile = target.resolve(source.relativize(path));
				if (!dryrun) {
					if (move) {
						// Only matching files are relocated; source directories stay, and
						// directories are created under target even when none of their files
						// match.
						Files.move(path, targetFile, REPLACE_EXISTING);
					} else {
						Files.copy(path, targetFile, REPLACE_EXISTING);
					}
				}

				// Counted whether or not the file was written, which gives the dry-run total.
				numCopied++;

				if (numCopied % 10000 == 0) {
					log.debug((move ? "Moved " : "Copied ")+numCopied+" ("+path+") ("+targetFile+")");
				}
			}

			return FileVisitResult.CONTINUE;
		}

		/**
		 * A directory that cannot be opened also arrives here, so its whole subtree is passed
		 * over.
		 */
		@Override
		public FileVisitResult visitFileFailed(Path path, IOException exc) {
			// skip files this application may not have access to
			if (interrupted.get()) {
				return FileVisitResult.TERMINATE;
			}

			return FileVisitResult.CONTINUE;
		}
	}

	/**
	 * Visitor for copy(): mirrors the source tree under target and copies every file without
	 * filtering, replacing existing files; its counter only drives progress logging.
	 */
	private class TreeCopyFileVisitor extends SimpleFileVisitor<Path> {
		private final Path source;
		private final Path target;
		private int numCopied = 0;

		public TreeCopyFileVisitor(Path source, Path target) {
			this.source = source;
			this.target = target;
		}

		@Override
		public FileVisitResult preVisitDirectory(Path path, BasicFileAttributes attrs) throws IOException {
			if (interrupted.get()) {
				return FileVisitResult.TERMINATE;
			}

			Path targetDir = target.resolve(source.relativize(path));
			if (Files.notExists(targetDir)) {
				Files.createDirectories(targetDir);
			}
			return FileVisitResult.CONTINUE;
		}

		@Override
		public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) throws IOException {
			if (interrupted.get()) {
				return FileVisitResult.TERMINATE;
			}

			if (attrs.isDirectory()) {
				return FileVisitResult.CONTINUE;
			}

			Path targetFile = target.resolve(source.relativize(path));
			Files.copy(path, targetFile, REPLACE_EXISTING);

			numCopied++;

			if (numCopied % 10000 == 0) {
				log.debug("Copied "+numCopied+" ("+path+") ("+targetFile+")");
			}
			return FileVisitResult.CONTINUE;
		}

		@Override
		public FileVisitResult visitFileFailed(Path path, IOException exc) {
			// skip files this application may not have access to
			if (interrupted.get()) {
				return FileVisitResult.TERMINATE;
			}

			return FileVisitResult.CONTINUE;
		}
	}
}
