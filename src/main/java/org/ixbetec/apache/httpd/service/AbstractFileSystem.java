package org.ixbetec.apache.httpd.service;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.ixbetec.apache.httpd.MD5;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for file systems. It keeps the listener list and builds md5 and copy on the exists, open
 * and symlink operations that subclasses provide.
 */
public abstract class AbstractFileSystem implements FileSystem {

	static Logger log = LoggerFactory.getLogger(AbstractFileSystem.class);

	List<FileSystemListener> listener = new ArrayList<FileSystemListener>();

	public AbstractFileSystem() {

	}

	public void addFileSystemListener(FileSystemListener fileSystemListener) {
		// Each listener is held at most once, so adding one that is already present does nothing.
		if (!listener.contains(fileSystemListener)) {
			listener.add(fileSystemListener);
		}
	}

	public void removeFileSystemListener(FileSystemListener fileSystemListener) {
		if (listener.contains(fileSystemListener)) {
			listener.remove(fileSystemListener);
		}
	}

	/**
	 * Tells each registered listener that the file was changed, created or removed.
	 */
	protected void fireFileChanged(File file) {
		for (FileSystemListener l : listener)
			l.fileChanged(file);
	}

	/**
	 * The identity mapping; subclasses override map and unmap to translate between logical paths
	 * and storage paths.
	 */
	protected File map(File file) {
		return file;
	}

	protected File unmap(File file) {
		return file;
	}

	public String md5(File file) throws IOException {

		log.debug("Computing md5 sum of {} (operating on {})", file, map(file));

		// A missing file yields null rather than an exception.
		if (!exists(file)) {
			log.debug("   file {} does not exist!", file);
			return null;
		}

		// The whole file is buffered in memory before hashing.
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		InputStream fis = openInputStream(file);

		int read = 0;
		byte[] buf = new byte[16384];
		while ((read = fis.read(buf)) > 0)
			out.write(buf, 0, read);

		fis.close();
		out.close();

		return MD5.md5(out.toByteArray());
	}

	/**
	 * Copies a file to another file-system. This method is non-recursive, i.e.
	 * no sub-directories will be copied.
	 * 
	 * @param file
	 *            the file to copy
	 * @param fs
	 *            the file-system to copy to
	 * @param targetFile
	 *            the target file
	 * @throws IOException
	 */
	public void copy(File file, FileSystem fs, File targetFile) throws IOException {
		log.debug("   copy( {}, fs, {} )", file, targetFile);
		if (!isSymlink(file)) {
			log.debug("Not a symbolic link: {}", file);
			InputStream in = openInputStream(file);
			copy(in, fs.openOutputStream(targetFile));
			in.close();
		} else {
			// The link text is read as stored, so the target gets the same relative or absolute
			// text.
			String target = readSymlink(file);

			// resolve "real" file
			File real = new File(resolveSymlink(file).getPath());
			log.debug("Need to copy 'real file' {} for symblic link {}", real, file);

			// For a link, the real file is copied to its own path on fs, and the link is created
			// at the source link's path; targetFile is not used.
			copy(real, fs, real);

			// create symbolic link in target fs
			log.debug("  Creating symblink link {} -> {} ", file, target);
			fs.createSymlink(target, file);

		}

	}

	/**
	 * Copies a file to another file-system. This method is non-recursive, i.e.
	 * no sub-directories will be copied.
	 * 
	 * @param file
	 *            the file to copy
	 * @param targetFs
	 *            the file-system to copy to
	 * @throws IOException
	 */
	public void copy(File file, FileSystem targetFs) throws IOException {

		copy(file, targetFs, file);
	}

	/**
	 * Copies until read returns 0 or -1, then flushes and closes out. Returns the number of bytes
	 * copied.
	 */
	public long copy(InputStream in, OutputStream out) throws IOException {

		int read = 0;
		byte[] buf = new byte[16384];

		long total = 0;
		while ((read = in.read(buf)) > 0) {
			out.write(buf, 0, read);
			total += read;
		}

		log.debug("copied {} bytes ", total);
		out.flush();
		out.close();

		return total;
	}

}
