/*
 * Tests SshFileSystem and SshApacheConfigService over SFTP as a separate test account. Server and
 * test run on the same machine, so results written remotely are checked by reading the local disk.
 * A remote parse is compared with ConfigParser reading the same files directly. Symlinks and
 * copies are checked in both directions between the remote side and a local DefaultFileSystem.
 */
package org.ixbetec.apache.httpd.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.ixbetec.apache.httpd.MD5;
import org.ixbetec.apache.httpd.config.ApacheConfig;
import org.ixbetec.apache.httpd.config.ConfigParser;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ch.ethz.ssh2.Connection;

/**
 * Runs against the OpenSSH server that src/test/sshd/start.sh starts on this machine.
 */
public class SshTest {

	static final String HOST = "127.0.0.1", USER = "httpdtest", PASSWORD = "httpdtest-secret";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File dir;

	/**
	 * The test account is another user. The folder is opened for reading, writing and entry by
	 * everyone (ownerOnly false) so that the account can work in it.
	 */
	@Before
	public void shareTheFolderWithTheTestAccount() {
		dir = tmp.getRoot();
		dir.setReadable(true, false);
		dir.setWritable(true, false);
		dir.setExecutable(true, false);
	}

	@Test
	public void readsAndWritesFilesOnTheServer() throws Exception {
		SshFileSystem fs = new SshFileSystem(HOST, USER, PASSWORD);
		List<File> heard = new ArrayList<File>();
		fs.addFileSystemListener(heard::add);
		File conf = new File(dir, "new/a.conf");
		// The first content is longer than what the stream writes later. The exact read below
		// shows that the stream replaces the file rather than overwriting its start.
		fs.put(conf, "a much longer first content\n".getBytes());
		assertTrue(fs.exists(conf) && fs.canRead(conf) && fs.isDirectory(conf.getParentFile()));
		assertTrue(Arrays.asList(fs.listFiles(conf.getParentFile())).contains(conf));
		// The remote digest must equal MD5 of the bytes fetched over SFTP.
		assertEquals(MD5.md5(fs.get(conf)), fs.md5(conf));

		OutputStream out = fs.openOutputStream(conf);
		out.write("Listen 80\n".getBytes());
		out.close();
		assertEquals("Listen 80\n", new String(Files.readAllBytes(conf.toPath())));
		// Streams are opened and closed without any data. The handle count after them must be
		// zero, so closing releases what opening took.
		fs.openOutputStream(new File(dir, "b.conf")).close();
		fs.new SshInputStream(conf, fs.sftp, 1024).close();
		assertEquals(0, DefaultFileSystemTest.openHandles(dir));
		assertEquals('L', fs.openInputStream(conf).read());
		// The path is shown as an sftp URL with the password masked.
		assertEquals("sftp://" + USER + ":*****@" + HOST + ":" + conf.getPath(), fs.getAbsolutePath(conf));

		assertTrue(fs.createDirectory(new File(dir, "empty")));
		assertTrue(fs.delete(conf));
		assertFalse(fs.exists(conf));
		// Only put and delete reach the listener; the writes through the stream and
		// createDirectory do not.
		assertEquals(Arrays.asList(conf, conf), heard);
	}

	@Test
	public void followsSymlinksAndCopiesBothWays() throws Exception {
		// This constructor takes a Connection that is already logged in, instead of credentials.
		Connection connection = new Connection(HOST);
		connection.connect();
		connection.authenticateWithPassword(USER, PASSWORD);
		SshFileSystem fs = new SshFileSystem(connection);
		File real = new File(dir, "real.conf"), link = new File(dir, "link.conf");
		DefaultFileSystemTest.assertMakesAndFollowsSymlink(fs, real, link);
		// getRealPath gives the full path of the link's target.
		assertEquals(real.getPath(), fs.getRealPath(link));

		DefaultFileSystem local = new DefaultFileSystem(new File(dir, "local"));
		// The copy lands below the local base as a link. Reading through it gives the content of
		// real, so the target was copied too.
		fs.copy(link, local);
		assertTrue(local.isSymlink(link));
		assertEquals("Listen 80\n", new String(local.get(link)));

		local.put(real, "Listen 8080\n".getBytes());
		// The local content of real is written to the remote path link. Because link points at
		// real, the remote real now reads "Listen 8080\n".
		local.copy(real, fs, link);
		assertEquals("Listen 8080\n", new String(fs.get(real)));
	}

	@Test
	public void readsAndWritesConfigurationsLikeTheLocalDisk() throws Exception {
		File main = new File(dir, "apache2.conf");
		Files.write(main.toPath(), "ServerName main\nInclude conf.d/*.conf\n".getBytes());
		new File(dir, "conf.d").mkdir();
		Files.write(new File(dir, "conf.d/a.conf").toPath(), ("Include " + dir + "/sub.conf\n").getBytes());
		Files.write(new File(dir, "sub.conf").toPath(), "Listen 80\n".getBytes());

		SshApacheConfigService service = new SshApacheConfigService(HOST, USER, PASSWORD);
		ApacheConfig remote = service.getConfig(main.getPath());
		ApacheConfig local = new ConfigParser(main).parseConfig();
		// The remote parse must match the local one in its files, digests, include places and
		// text.
		assertEquals(local.getFiles(), remote.getFiles());
		assertEquals(2, remote.getSubTrees().size());
		for (int i = 0; i < 2; i++) {
			ApacheConfig l = local.getSubTrees().get(i), r = remote.getSubTrees().get(i);
			assertEquals(l.getMd5sum(), r.getMd5sum());
			assertEquals(l.getIncludedBy(), r.getIncludedBy());
			assertEquals(l.toPlainTxt(), r.toPlainTxt());
		}

		// The test expects putConfig to write the main file under /tmp plus its own path. It
		// expects putConfigAll to also write the included files there.
		File copy = new File("/tmp" + main.getPath()), subCopy = new File("/tmp" + dir.getPath() + "/sub.conf");
		try {
			assertTrue(service.putConfig(remote));
			assertEquals(local.toPlainTxt(), new String(Files.readAllBytes(copy.toPath())));
			// putConfig writes the main file only; sub.conf appears only after putConfigAll.
			assertFalse(subCopy.exists());
			assertTrue(service.putConfigAll(remote));
			assertEquals("Listen 80\n", new String(Files.readAllBytes(subCopy.toPath())));
		} finally {
			// Removes the /tmp copies and waits until rm has finished.
			new ProcessBuilder("rm", "-rf", "/tmp" + dir.getPath()).start().waitFor();
		}
	}

	@Test
	public void wrongPasswordAndMissingFileFail() throws Exception {
		try {
			// Any exception from the constructor counts as the expected failure to log in.
			new SshFileSystem(HOST, USER, "wrong");
			fail("logged in with a wrong password");
		} catch (Exception expected) {
		}
		try {
			new SshApacheConfigService(HOST, USER, PASSWORD).getConfig(dir.getPath() + "/none.conf");
			fail("read a missing file");
		} catch (Exception e) {
			// The error for a missing file must carry the text "No such file".
			assertTrue(e.getMessage(), e.getMessage().contains("No such file"));
		}
	}
}
