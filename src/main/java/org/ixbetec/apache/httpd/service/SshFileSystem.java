/*
 * Exposes a remote host's file system over one SSH connection through the AbstractFileSystem
 * interface. Metadata queries, links, mkdir and rm go through a single SFTP client created in
 * init, while whole-file reads and writes open a new SCP client on each call. Shell sessions on
 * the same connection run mkdir -p and md5sum. Either constructor must finish init, which creates
 * the SFTP client and probes for md5sum; md5 later picks remote or local hashing from that probe.
 * put and delete notify listeners through fireFileChanged, and the nested stream classes move
 * bytes through an SFTP handle at a tracked offset.
 */
package org.ixbetec.apache.httpd.service;

import ch.ethz.ssh2.ChannelCondition;
import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.SCPClient;
import ch.ethz.ssh2.SFTPException;
import ch.ethz.ssh2.SFTPv3Client;
import ch.ethz.ssh2.SFTPv3DirectoryEntry;
import ch.ethz.ssh2.SFTPv3FileAttributes;
import ch.ethz.ssh2.SFTPv3FileHandle;
import ch.ethz.ssh2.Session;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;

import org.ixbetec.apache.httpd.MD5;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A file system implementation using an ssh connection to a remote server.
 */
public class SshFileSystem extends AbstractFileSystem {

	// logger for this class
	static Logger log = LoggerFactory.getLogger(SshFileSystem.class);

	/**
	 * Credentials kept for the connection; user and pass stay null when built from an existing
	 * Connection, and user is shown in getAbsolutePath strings.
	 */
	String host;
	String user;
	String pass;

	/**
	 * Shared by SFTP, SCP and shell sessions; sftp is created once in init and reused by every
	 * metadata call.
	 */
	Connection connection;
	SFTPv3Client sftp;
	
	/**
	 * Remote md5sum path printed by the `which` probe, or null when the probe failed or printed
	 * nothing; md5 branches on this.
	 */
	String md5sum = null;

	public SshFileSystem(String host, String username, String password) throws Exception {
		this.host = host;
		this.user = username;
		this.pass = password;
		connection = new Connection(host);
		log.info("  connecting to {}", host);
		connection.connect();

		log.info("  authenticating with user '{}', password '{}'", user, "*****");
		connection.authenticateWithPassword(user, pass);
		
		init(connection);
	}

	/**
	 * Rejects a connection still authenticating, because init opens SFTP and session channels on
	 * it right away.
	 */
	public SshFileSystem(final Connection connection) throws Exception {
		if (!connection.isAuthenticationComplete())
			throw new Exception("Connection not fully authenticated!");
		host = connection.getHostname();
		this.connection = connection;
		
		init(connection);
	}
	
	/**
	 * SFTP client creation sits outside the try, so its failure propagates to the constructor,
	 * while any probe failure only leaves md5sum null and md5 falls back to hashing locally.
	 */
	private void init(final Connection connection) throws Exception {
		sftp = new SFTPv3Client(connection);
		try {
			Session s = connection.openSession();
			s.execCommand("which md5sum");

			BufferedReader r = new BufferedReader(new InputStreamReader(s.getStdout()));

			md5sum = r.readLine();
			r.close();
			s.close();
			log.info("md5sum: {}", md5sum);
		} catch (Exception e) {
			e.printStackTrace();
			md5sum = null;
		}
	}

	// quotes an argument for use in a remote shell command
	private static String shellQuote(String arg) {
		// Each embedded quote becomes close, escaped quote, reopen, so the shell sees one literal
		// word: it's becomes 'it'\''s'.
		return "'" + arg.replace("'", "'\\''") + "'";
	}
	
	/**
	 * Returns a read-only handle only when exists finds the entry and stat succeeds; otherwise
	 * null, with errors logged. Callers must close the handle.
	 */
	private SFTPv3FileHandle getHandle(final File file) {
		try {

			if (!exists(file))
				return null;

			SFTPv3FileAttributes stats = sftp.stat(file.getAbsolutePath());

			if (stats == null) {
				return null;
			}

			return sftp.openFileRO(file.getAbsolutePath());
		} catch (Exception e) {
			log.error("Cannot open file-handle: " + e.getMessage(), e);

			return null;
		}
	}

	@Override
	public boolean canRead(File file) {
		// Readable means the open succeeded and fstat reports a regular file or a directory; the
		// handle is closed before returning.
		SFTPv3FileHandle handle = getHandle(file);

		if (handle == null)
			return false;

		try {
			SFTPv3FileAttributes att = sftp.fstat(handle);
			sftp.closeFile(handle);

			return att.isRegularFile() || att.isDirectory();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Lists the parent directory and compares names exactly; any listing failure counts as absent.
	 */
	@Override
	public boolean exists(final File file) {
		try {
			Iterator<SFTPv3DirectoryEntry> iter = sftp.ls(file.getParent()).iterator();

			while (iter.hasNext()) {
				SFTPv3DirectoryEntry entry = iter.next();

				if (entry.filename.equals(file.getName()))
					return true;
			}

			return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Decided by opening a read-only handle and checking fstat; a missing file or any error gives
	 * false.
	 */
	@Override
	public boolean isDirectory(final File file) {
		try {

			SFTPv3FileHandle handle = getHandle(file);
			if (handle == null)
				return false;

			SFTPv3FileAttributes att = sftp.fstat(handle);
			sftp.closeFile(handle);
			return att.isDirectory();

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Each child is built by joining the directory's string form, "/" and the entry name, so the
	 * array has exactly as many elements as the listing; non-directories and failures give an
	 * empty array.
	 */
	@Override
	public File[] listFiles(final File directory) {
		if (!isDirectory(directory))
			return new File[0];

		try {

			List<SFTPv3DirectoryEntry> entries = sftp.ls(directory.getAbsolutePath());
			File[] results = new File[entries.size()];

			int index = 0;
			for (SFTPv3DirectoryEntry entry : entries) {
				results[index] = new File(directory + "/" + entry.filename);
				log.debug("file[{}] = {}", index, results[index]);
				index += 1;
			}

			return results;

		} catch (Exception e) {
			e.printStackTrace();
			return new File[0];
		}
	}
	
	/**
	 * The entry's long listing line starts with the type character, and 'l' marks a symbolic link;
	 * an entry not found or an error gives false.
	 */
	@Override
	public boolean isSymlink(final File file) {
		try {
			Iterator<SFTPv3DirectoryEntry> iter = sftp.ls(file.getParent()).iterator();

			while (iter.hasNext()) {
				SFTPv3DirectoryEntry entry = iter.next();

				if (entry.filename.equals(file.getName())) {
					log.debug("Checking {}", entry.filename);
					return entry.longEntry.toLowerCase().startsWith("l");

				}

			}
			
			return false;
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	@Override
	public InputStream openInputStream(File f) throws IOException {
		// The whole file is fetched by get into memory first, so the returned stream never touches
		// the network.
		return new ByteArrayInputStream(get(f));
	}

	@Override
	public String getAbsolutePath(final File file) {
		String fp = file.getAbsolutePath();

		try {
			fp = sftp.canonicalPath(file.getAbsolutePath());
		} catch (IOException e) {
			fp = file.getAbsolutePath();
		}

		if (!fp.startsWith("/"))
			fp = "/" + fp;
		return "sftp://" + user + ":*****@" + host + ":" + fp;
	}

	public long copy(File file, OutputStream out) throws IOException {
		
		// Symlinks are refused; otherwise content is copied in 16 KB chunks and the byte count
		// returned.
		if ( isSymlink(file) )
			throw new IOException("Cannot copy symlink to output-stream!");
		
		InputStream in = openInputStream(file);

		byte[] buf = new byte[16384];
		int read = in.read(buf);
		long total = 0;
		while (read > 0) {
			out.write(buf, 0, read);
			total += read;
			read = in.read(buf);
		}
		return total;
	}

	@Override
	public URL getURL(File file) {
		try {
			// java.net.URL throws for a scheme without a registered handler, and any such failure
			// returns null.
			return new URL(getAbsolutePath(file));
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public OutputStream openOutputStream(File file) throws IOException {
		// Writes go through SFTP in 1024-byte chunks.
		return new SshOutputStream(file, sftp, 1024);
	}

	@Override
	public byte[] get(File file) throws IOException {
		// Downloads via SCP using the path as given rather than its absolute form, buffering the
		// entire file in memory.
		log.info("Retrieving file {}", file);
			
		SCPClient scp = connection.createSCPClient();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		InputStream in = scp.get(file.getPath());
		copy(in, baos);
		in.close();
		return baos.toByteArray();
	}

	@Override
	public void put(File file, byte[] content) throws IOException {
		log.debug("Sending file {}", file);

		SCPClient scp = connection.createSCPClient();

		// mkdir -p creates the parent chain and succeeds when it already exists; waiting for the
		// exit status ensures the directory is there before SCP uploads into it.
		String parentDir = file.getParentFile().getAbsolutePath();
		log.debug("invoking 'mkdir -p {}'", parentDir);
		Session session = connection.openSession();
		session.execCommand("mkdir -p " + shellQuote(parentDir));
		session.waitForCondition(ChannelCondition.EXIT_STATUS, 0);
		session.close();

		// Mode 0600 gives owner read and write only.
		OutputStream out = scp.put(file.getName(), content.length, parentDir, "0600");
		out.write(content);
		out.close();
		fireFileChanged(file);
	}

	/**
	 * offset counts bytes handed to the caller; bufferFilled counts bytes fetched so far, starting
	 * at -1 so the first read triggers a fill.
	 */
	public class SshInputStream extends InputStream {
		Logger log = LoggerFactory.getLogger(SshInputStream.class);

		File file;
		SFTPv3FileHandle fh;
		SFTPv3Client sftp;

		long offset = 0;
		Long read = 0L;
		Long size = 0L;

		ByteBuffer buffer;

		int bufferSize = 1024;
		int bufferFilled = -1;

		public SshInputStream(File file, SFTPv3Client sftp, int bufferSize)
				throws IOException {
			this.file = file;
			this.sftp = sftp;

			fh = sftp.openFileRO(file.getAbsolutePath());

			SFTPv3FileAttributes fattr = sftp.fstat(fh);
			size = fattr.size;

			buffer = ByteBuffer.allocate(bufferSize);
			this.bufferSize = bufferSize;
		}

		/**
		 * Refills only after the previous buffer is consumed; the limit set to the bytes read
		 * keeps get() inside fetched data. Size 2500 with 1024 buffers fills at offsets 0, 1024
		 * and 2048, bufferFilled reaching 1024, 2048, then 2500.
		 */
		public void fillBuffer() throws IOException {
			buffer.clear();
			int bytesRead = sftp.read(fh, offset, buffer.array(),
					buffer.position(), buffer.remaining());
			
			if ( bufferFilled < 0 )
				bufferFilled = bytesRead;
			else
				bufferFilled += bytesRead;

			buffer.limit(bytesRead);
			log.debug("Filled buffer with {} bytes, buffer has {} bytes remaining", bytesRead, buffer.remaining());
		}

		@Override
		public int read() throws IOException {
			if (fh == null) {
				throw new IOException(
						"No filehandle available - stream already closed?");
			}
			
			// End of stream is reached at the size fstat reported when the file was opened.
			if ( offset >= size )
				return -1;
			
			if (offset >= bufferFilled) {
				fillBuffer();
			}

			// Covers a fill that returned fewer bytes than expected.
			if (offset < bufferFilled && offset < size) {
				int data = buffer.get() & 0xFF;
				offset += 1;
				return data;
			} else {
				return -1;
			}
		}

		/**
		 * Repeated close is harmless; reads after close throw.
		 */
		@Override
		public void close() throws IOException {
			super.close();
			if (fh != null)
				sftp.closeFile(fh);
			fh = null;
		}
	}

	/**
	 * Only write(int) is overridden, so array writes pass through OutputStream's per-byte default
	 * into the buffer, which is sent at the next offset on flush.
	 */
	public class SshOutputStream extends OutputStream {
		Logger log = LoggerFactory.getLogger(SshOutputStream.class);

		File file;
		SFTPv3FileHandle fh;
		SFTPv3Client sftp;

		long offset = 0;
		Long read = 0L;
		Long size = 0L;

		ByteBuffer buffer;
		int bufferSize = 1024;

		int bufferFilled = -1;

		public SshOutputStream(File file, SFTPv3Client sftpClient,
				int bufferSize) throws IOException {
			this.file = file;
			this.sftp = sftpClient;

			SFTPv3FileAttributes fattr = null;

			try {
				// lstat inspects a symlink itself; a missing file surfaces as an SFTPException
				// whose message contains "No such file" and is treated as absent, while any other
				// error propagates.
				fattr = sftp.lstat(file.getAbsolutePath());
				if (fattr.isDirectory())
					throw new IOException("Cannot open directory '" + file.getAbsolutePath() + "' for writing!");
			} catch (SFTPException se) {
				if ( se.getMessage().indexOf("No such file") < 0 )
					throw se;
			}

			if ( fattr != null && fattr.isDirectory() )
				throw new IOException("Cannot open directory '" + file.getAbsolutePath() + "' for writing!");

			// Only an existing regular file is truncated; anything else goes through createFile.
			if (fattr != null && fattr.isRegularFile()) {
				// it exists: truncated, so that the stream replaces its content
				log.debug("Opening existing file {}", file);
				fh = sftp.createFileTruncate(file.getAbsolutePath());
			} else {
				log.debug("File does not exist, creating empty file...");
				fh = sftp.createFile(file.getAbsolutePath());

			}
			if (fattr != null)
				size = fattr.size;
			this.bufferSize = bufferSize;
			buffer = ByteBuffer.allocate(bufferSize);
		}

		@Override
		public void write(int value) throws IOException {
			if (fh == null) {
				throw new IOException(
						"No filehandle available - stream already closed?");
			}

			// Flushes only when full: 2500 bytes become writes of 1024 and 1024 at offsets 0 and
			// 1024, then close writes 452 at 2048.
			if (buffer.remaining() == 0) {
				log.debug("Buffer full, auto-flushing stream...");
				flush();
			}

			log.debug("adding byte to buffer: {}", (char) value);
			buffer.put((byte) value);
		}

		@Override
		public void close() throws IOException {
			if (fh == null) {
				throw new IOException(
						"No filehandle available - stream already closed?");
			}

			// Buffered bytes must reach the server before the handle closes; a second close
			// throws.
			flush();
			log.debug("Closing file-handle");
			sftp.closeFile(fh);
			fh = null;
		}

		@Override
		public void flush() throws IOException {
			if (fh == null) {
				throw new IOException(
						"No filehandle available - stream already closed?");
			}
			if (buffer.position() == 0) {
				log.debug("buffer empty, not flushing");
				return;
			}

			// Sends the first position() bytes, then advances offset by that count so the next
			// chunk lands right after.
			int out = buffer.position();
			StringBuffer content = new StringBuffer();
			for (int i = 0; i < out; i++)
				content.append((char) buffer.array()[i]);
			log.debug("Buffer content:\n{}", content);

			log.debug("Writing {} bytes to ssh-conncection", out);
			sftp.write(fh, offset, buffer.array(), 0, out);
			log.debug("Clearing buffer...");
			buffer.clear();
			offset += out;
		}
	}

	@Override
	public void createSymlink(String destination, File name) throws IOException {
		log.debug("Creating symlink {} -> {}", name.getAbsolutePath(), destination);
		// The link is created at name and points to destination.
		sftp.createSymlink(name.getAbsolutePath(), destination);
		
	}

	@Override
	public boolean createDirectory(File file) throws IOException {
		// "755" parsed in base 8 is 493, i.e. rwxr-xr-x; the result is confirmed by isDirectory.
		sftp.mkdir(file.getAbsolutePath(), Integer.parseInt("755", 8));
		
		return isDirectory(file);
	}

	@Override
	public boolean delete(File file) throws IOException {
		sftp.rm(file.getAbsolutePath());
		fireFileChanged(file);
		
		// True once the entry no longer appears in its parent's listing.
		return ! exists(file);
	}

	/**
	 * Follows one link level, joining a relative target to the link's parent, then lets the server
	 * canonicalize; the listing loop only logs.
	 */
	public String getRealPath(File f) throws IOException {
		File file = f;
		// follow links
		if ( isSymlink(f) ) {
			for (SFTPv3DirectoryEntry entry : sftp.ls(f.getParent())) {
				log.debug("Directory entry: {}", entry.longEntry);
			}
			
			log.debug("File {} denotes a symlink!", file);
			String realFile = sftp.readLink(file.getAbsolutePath());
			if ( realFile.startsWith("/") ) {
				file = new File(realFile);
			} else {
				file = new File(f.getParent() + "/" + realFile);
			}
			
		} else 
			file = f;
		
		String path = sftp.canonicalPath(file.getAbsolutePath());
		log.debug("   real path is {}", path);
		return path;
	}
	
	@Override
	public String readSymlink(File symlink) {
		try {
			log.debug("File {} denotes a symlink!", symlink);
			// Returns the raw target, relative if stored that way; null on failure.
			return sftp.readLink(symlink.getPath());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	@Override
	public File resolveSymlink(File symlink) {

		// Non-links come back unchanged; links resolve as in getRealPath, with null on error.
		if (!isSymlink(symlink)) {
			return symlink;
		}
		
		try {
		
			log.debug("File {} denotes a symlink!", symlink);
			
			String realFile = sftp.readLink(symlink.getPath());
			if ( realFile.startsWith("/") ) {
				symlink = new File(realFile);
			} else {
				symlink = new File(symlink.getParent() + "/" + realFile);
			}
			
			return new File(sftp.canonicalPath(symlink.getPath()));
			
		} catch (Exception e) {
			e.printStackTrace();
	
			return null;
		}
	}

	@Override
	public String md5(File file) throws IOException {
		// md5sum prints "<hash>  <name>", so the text before the first space is kept; no output
		// raises IOException.
		if ( md5sum != null ) {
			Session s = connection.openSession();
			s.execCommand(md5sum + " " + shellQuote(file.getPath()));
			
			BufferedReader r = new BufferedReader(new InputStreamReader(s.getStdout()));
			
			String cksm = r.readLine();
			
			r.close();
			s.close();
			
			if (cksm == null)
				throw new IOException("Failed to compute md5sum!");
			
			log.debug("md5sum:\n{}", cksm);
			// remove the trailing part: the file's name
			int idx = cksm.indexOf(" ");
			if ( idx > 0 )
				return cksm.substring(0, idx);
			else
				return cksm;
		} else {
			// Without remote md5sum, the whole file is downloaded and hashed locally with MD5.md5.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			
			InputStream fis = openInputStream(file);
			
			byte[] buf = new byte[16384];
			int read = fis.read(buf);
			
			while (read > 0) {
				out.write(buf,0,read);
				read = fis.read(buf);
			}
			out.close();
			
			return MD5.md5(out.toByteArray());
		}

	}	
}
