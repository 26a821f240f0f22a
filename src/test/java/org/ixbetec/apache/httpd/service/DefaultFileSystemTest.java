/*
 * Tests DefaultFileSystem with and without a base directory. With a base, logical absolute paths
 * map below it for reading, writing, listing, digests, streams, directories and deletion, and
 * listed files come back as logical paths. It also checks copies of files and symlinks to another
 * file system, listener calls, and refusal of a plain file as the base. openHandles and
 * assertMakesAndFollowsSymlink are shared with IncludeTest and SshTest.
 */
package org.ixbetec.apache.httpd.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.ixbetec.apache.httpd.MD5;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DefaultFileSystemTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsAndWritesUnderABaseDirectory() throws Exception {
		DefaultFileSystem fs = new DefaultFileSystem(new File(tmp.getRoot(), "base"));
		File conf = new File("/etc/new/dir/a.conf");
		// put creates the missing parents /etc/new/dir below the base.
		fs.put(conf, "Listen 80\n".getBytes());
		assertTrue(new File(tmp.getRoot(), "base/etc/new/dir/a.conf").isFile());
		assertTrue(fs.exists(conf) && fs.canRead(conf) && fs.isDirectory(conf.getParentFile()));
		// Listing returns logical paths, not the paths below the base.
		assertArrayEquals(new File[] { conf }, fs.listFiles(conf.getParentFile()));
		assertEquals("Listen 80\n", new String(fs.get(conf)));
		assertEquals("d5fcefc335117f400d451de47efeca87", fs.md5(conf));
		// A missing file gives a null digest rather than an exception.
		assertNull(fs.md5(new File("/etc/none")));
		// getAbsolutePath and getURL both point to the real place below the base.
		assertEquals(new File(tmp.getRoot(), "base/etc/new").getPath(), fs.getAbsolutePath(new File("/etc/new")));
		assertEquals(new File(tmp.getRoot(), "base/etc/new/dir/a.conf").toURI().toURL(), fs.getURL(conf));

		OutputStream out = fs.openOutputStream(new File("/var/b.conf"));
		out.write("x".getBytes());
		out.close();
		assertEquals('x', fs.openInputStream(new File("/var/b.conf")).read());
		assertTrue(fs.createDirectory(new File("/srv/empty")) && fs.isDirectory(new File("/srv/empty")));
		assertTrue(fs.delete(conf));
		assertFalse(fs.exists(conf));
	}

	@Test
	public void withoutABaseUsesPathsAsGiven() throws Exception {
		DefaultFileSystem fs = new DefaultFileSystem();
		File conf = new File(tmp.getRoot(), "a.conf");
		fs.put(conf, "Listen 80\n".getBytes());
		assertEquals(MD5.md5("Listen 80\n".getBytes()), fs.md5(conf));
		assertEquals(Arrays.asList(conf), Arrays.asList(fs.listFiles(tmp.getRoot())));
	}

	@Test
	public void copiesFilesAndSymlinksToAnotherFileSystem() throws Exception {
		DefaultFileSystem src = new DefaultFileSystem(new File(tmp.getRoot(), "a"));
		DefaultFileSystem dst = new DefaultFileSystem(new File(tmp.getRoot(), "b"));
		File real = new File("/etc/x/real.conf"), link = new File("/etc/x/link.conf");
		assertMakesAndFollowsSymlink(src, real, link);

		// The target first holds longer content. The exact comparison after the copy fails if the
		// old tail is left behind.
		dst.put(new File("/copy.conf"), "a much longer old content\n".getBytes());
		src.copy(real, dst, new File("/copy.conf"));
		assertEquals("Listen 80\n", new String(dst.get(new File("/copy.conf"))));
		// With no target path, the copy keeps the same logical path, and a link is copied as a
		// link to the same relative name.
		src.copy(link, dst);
		assertTrue(dst.isSymlink(link));
		assertEquals("real.conf", dst.readSymlink(link));
		assertEquals("Listen 80\n", new String(dst.get(link)));
		assertEquals(0, openHandles(tmp.getRoot()));
	}

	/** Counts the open file descriptors below dir, of every process whose descriptors this user may read. */
	public static int openHandles(File dir) {
		// Relies on the Linux /proc tree: each link in /proc/<pid>/fd points at an open file.
		int n = 0;
		for (File process : new File("/proc").listFiles()) {
			File[] fds = new File(process, "fd").listFiles();
			// A process whose fd directory cannot be listed gives null and is skipped.
			for (int i = 0; fds != null && i < fds.length; i++)
				try {
					// Path.startsWith compares whole name elements, so a file in a sibling such as
					// /tmp/ab does not count for /tmp/a. A descriptor whose link cannot be read
					// throws and is ignored.
					n += Files.readSymbolicLink(fds[i].toPath()).startsWith(dir.toPath()) ? 1 : 0;
				} catch (IOException e) {
				}
		}
		return n;
	}

	/** Writes real, links link to it by its name, and follows the link. */
	static void assertMakesAndFollowsSymlink(FileSystem fs, File real, File link) throws Exception {
		fs.put(real, "Listen 80\n".getBytes());
		// The link holds only the file's name, a relative target. resolveSymlink must resolve it
		// against the link's directory to give back real.
		fs.createSymlink(real.getName(), link);
		assertTrue(fs.isSymlink(link));
		assertFalse(fs.isSymlink(real));
		assertEquals(real.getName(), fs.readSymlink(link));
		assertEquals(real, fs.resolveSymlink(link));
	}

	@Test
	public void listenersHearPutAndDeleteUntilRemoved() throws Exception {
		DefaultFileSystem fs = new DefaultFileSystem(tmp.getRoot());
		List<File> heard = new ArrayList<File>();
		// The listener records each file it is told about.
		FileSystemListener listener = heard::add;
		fs.addFileSystemListener(listener);
		File conf = new File("/a.conf");
		fs.put(conf, "x".getBytes());
		fs.delete(conf);
		fs.removeFileSystemListener(listener);
		fs.put(conf, "y".getBytes());
		// Only the put and the delete before the removal are heard; the last put is not.
		assertEquals(Arrays.asList(conf, conf), heard);
	}

	@Test
	public void aBaseThatIsAFileIsRefused() throws Exception {
		try {
			// newFile makes an ordinary file, and the constructor must reject it as a base with an
			// IOException that says "within a file".
			new DefaultFileSystem(tmp.newFile("plain"));
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage().contains("within a file"));
		}
	}
}
