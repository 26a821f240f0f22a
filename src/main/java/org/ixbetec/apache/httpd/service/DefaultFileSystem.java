/*
 * Implements the file-system on local disk through java.io, optionally rooted at a base directory.
 * Each incoming path passes through map before touching disk, and listFiles hands results back
 * through unmap, so callers stay in one path space. Symbolic links are read and made by running
 * the readlink and ln commands. In this class only put and a successful delete notify listeners.
 */
package org.ixbetec.apache.httpd.service;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultFileSystem extends AbstractFileSystem {

	static Logger log = LoggerFactory.getLogger(DefaultFileSystem.class);

	/**
	 * Root that every path is placed under; null means paths are used as given.
	 */
	File baseDir = null;

	public DefaultFileSystem() {

	}

	public DefaultFileSystem(String base) throws IOException {
		this (new File(base));
	}
	
	public DefaultFileSystem(File baseDir) throws IOException {

		this.baseDir = baseDir;

		if (this.baseDir.isFile())
			throw new IOException("Cannot create file-system within a file!");
		if (!baseDir.isDirectory()) {
			baseDir.mkdirs();
		}
	}

	@Override
	protected File map(File file) {
		if (baseDir == null) {
			return file;
		}

		// The base is prepended even to absolute paths: base /srv/fs and /etc/apache2/apache2.conf
		// give /srv/fs/etc/apache2/apache2.conf, since File collapses the doubled separator.
		return new File(baseDir.getAbsolutePath() + File.separator + file.getPath());
	}

	protected File unmap(File file) {
		if (baseDir == null) {
			return file;
		}

		String prefix = baseDir.getAbsolutePath();

		// Strips the base by plain string prefix: /srv/fs/etc/x minus the 7 characters of /srv/fs
		// leaves /etc/x, keeping the leading separator that map expects; other paths return
		// unchanged.
		if (file.getAbsolutePath().startsWith(prefix)) {
			File f = new File(file.getAbsolutePath().substring(prefix.length()));
			log.debug("Un-mapped file: {}", f.getAbsolutePath());
			return f;
		}

		return file;
	}

	public Reader openFile(File file) throws IOException {
		return new FileReader(map(file));
	}

	@Override
	public boolean isDirectory(File file) {
		return map(file).isDirectory();
	}

	@Override
	public File[] listFiles(File directory) {
		File[] list = map(directory).listFiles();
		// listFiles yields null for a missing path or a non-directory; an empty array spares
		// callers a null check.
		if (list == null)
			return new File[0];
		for (int i=0; i<list.length; i++) {
			list[i] = unmap(list[i]);
		}
		
		return list;
	}

	@Override
	public boolean canRead(File file) {
		return map(file).canRead();
	}

	@Override
	public boolean exists(File file) {
		return map(file).exists();
	}

	@Override
	public String getAbsolutePath(File file) {
		return map(file).getAbsolutePath();
	}

	@Override
	public URL getURL(File file) {
		try {
			return map(file).toURI().toURL();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public InputStream openInputStream(File file) throws IOException {
		log.debug("Opening FileInputStream on {}", map(file));
		return new FileInputStream(map(file));
	}

	@Override
	public OutputStream openOutputStream(File file) throws IOException {

		File out = map(file);
		log.debug("Opening output-stream to {}", out);
		// Missing parent directories are created so writes to new nested paths succeed.
		if ((out.getParentFile() != null) && (!out.getParentFile().isDirectory())) {
			out.getParentFile().mkdirs();
			log.debug("Created directory {}", out.getParent());
		}

		return new FileOutputStream(out);
	}

	public byte[] get(File f) throws IOException {

		File file = map(f);

		byte[] buf = new byte[(int) file.length()];

		FileInputStream fis = new FileInputStream(file);
		fis.read(buf);
		fis.close();

		return buf;
	}

	public void put(File file, byte[] content) throws IOException {
		OutputStream out = openOutputStream(file);
		out.write(content);
		out.close();
		// Listeners are told only after the stream is closed, so they can read the new content.
		fireFileChanged(file);
	}

	public void createSymlink(String destination, File name) throws IOException {

		// The destination text is stored in the link unmapped; only the link's own name is placed
		// under the base.
		log.debug("Create symlink: {} -> {}", destination, name);

		log.debug("  relative from {}", name.getParent());
		// The parent is created first because ln fails when the link's directory is missing.
		if (name.getParentFile() != null) {
			createDirectory(name.getParentFile());
		}

		// "--" ends option parsing, so a destination starting with "-" is taken as a path. The
		// link is there once ln has finished.
		String[] cmd = new String[] { "ln", "-s", "--", destination, map(name).getPath() };
		log.debug("Creating symlink: ln -s {} {}", destination, map(name));
		try {
			Runtime.getRuntime().exec(cmd).waitFor();
		} catch (InterruptedException e) {
			throw new IOException(e);
		}

	}

	@Override
	public boolean isSymlink(File file) {

		try {
			// readlink prints a link's target and nothing for other files, so a null first line
			// means no link.
			String[] cmd = new String[] { "readlink", "--", map(file).getAbsolutePath() };
			Process p = Runtime.getRuntime().exec(cmd);
			BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String result = r.readLine();
			r.close();

			// A printed target counts only when it differs from the file's own unmapped absolute
			// path.
			return result != null && !result.equals(file.getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;

	}

	public String readSymlink(File file) throws IOException {

		try {
			String[] cmd = new String[] { "readlink", "--", map(file).getAbsolutePath() };
			Process p = Runtime.getRuntime().exec(cmd);
			BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
			// Yields null when readlink prints nothing, and an empty string when running it fails.
			String result = r.readLine();
			r.close();

			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";

	}

	public boolean createDirectory(File file) throws IOException {
		return map(file).mkdirs();
	}

	@Override
	public boolean delete(File file) throws IOException {
		boolean deleted = map(file).delete();
		if (deleted)
			fireFileChanged(file);
		return deleted;
	}

	@Override
	public File resolveSymlink(File symlink) throws IOException {
		String lnk = readSymlink(symlink);
		File dst = new File(lnk);

		// A relative target is joined to the link's unmapped parent: link /etc/a/b to ../c gives
		// /etc/a/../c, not normalised; an absolute target is returned as read.
		if (dst.isAbsolute()) {
			return dst;
		} else {
			return new File(symlink.getParent() + File.separator + lnk);
		}
	}

}
