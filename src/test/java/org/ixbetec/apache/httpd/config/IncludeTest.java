/*
 * Tests how Include and IncludeOptional pull files into the tree. The files are written to a
 * temporary folder and parsed from a file, from plain text, and through a DefaultFileSystem that
 * maps logical paths under a base directory. The checks cover the order of the included files,
 * their digests, where each was included from, and the error for a wildcard in a missing
 * directory.
 */
package org.ixbetec.apache.httpd.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;

import org.ixbetec.apache.httpd.service.DefaultFileSystem;
import org.ixbetec.apache.httpd.service.DefaultFileSystemTest;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IncludeTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Writes a tree below dir whose main file includes a wildcard, a directory, a file and, after ServerRoot, a relative file. */
	File write(File dir, String serverRoot) throws Exception {
		// Only a.conf and b.conf match the wildcard *.conf, so notes.txt must stay out. b.conf
		// includes nested.conf by an absolute path built from serverRoot. m.load is included by a
		// relative path only after ServerRoot has been set.
		write(dir, "conf.d/a.conf", "Listen 80\n");
		write(dir, "conf.d/b.conf", "Listen 81\nInclude " + serverRoot + "/nested.conf\n");
		write(dir, "conf.d/notes.txt", "x\n");
		write(dir, "sites/one", "<VirtualHost *:80>\nServerName one\n</VirtualHost>\n");
		write(dir, "nested.conf", "Nested on\n");
		write(dir, "mods/m.load", "LoadModule m m.so\n");
		return write(dir, "apache2.conf", "Include conf.d/*.conf\nIncludeOptional \"sites\"\n"
				+ "ServerRoot \"" + serverRoot + "\"\nInclude mods/m.load\n");
	}

	static File write(File dir, String name, String text) throws Exception {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
		return f;
	}

	static void assertIncludes(ApacheConfig config, String dir) {
		// getSubTrees walks depth first, so nested.conf comes right after b.conf, which includes
		// it. The files of the sites directory and mods come after it.
		assertEquals("[" + dir + "/conf.d/a.conf, " + dir + "/conf.d/b.conf, " + dir + "/nested.conf, "
				+ dir + "/sites/one, " + dir + "/mods/m.load]", config.getFiles().toString());
		ApacheConfig a = config.getSubTrees().get(0);
		// a.conf holds "Listen 80\n", and the digest is the same one that DefaultFileSystemTest
		// expects for that text.
		assertEquals("d5fcefc335117f400d451de47efeca87", a.getMd5sum());
		assertEquals(dir + "/apache2.conf:1", a.getIncludedBy());
		assertEquals(dir + "/conf.d/b.conf:2", config.getSubTrees().get(2).getIncludedBy());
		// The fourth line of the main file is printed as written; the text of the included file is
		// not inlined.
		assertEquals("Include mods/m.load", config.toPlainTxt().split("\n")[3]);
	}

	@Test
	public void includesFilesDirectoriesAndWildcardsFromDisk() throws Exception {
		File dir = tmp.getRoot();
		ApacheConfig config = new ConfigParser(write(dir, dir.getPath())).parseConfig();
		assertIncludes(config, dir.getPath());
		// Parsing must close every file it opened below the folder.
		assertEquals(0, DefaultFileSystemTest.openHandles(dir));
	}

	@Test
	public void includesIntoTextReadWithoutAFile() throws Exception {
		File a = write(tmp.getRoot(), "a.conf", "Listen 80\n");
		// The last line ends in a backslash with nothing after it, and it still yields "Nested
		// on".
		ApacheConfig config = new ConfigParser(new StringReader("Include " + a + "\nNested on \\")).parseConfig();
		assertEquals("Include " + a + "\nNested on\n", config.toPlainTxt());
		// The text has no file, so the place of the Include has an empty path before ":1".
		assertEquals(":1", config.getSubTrees().get(0).getIncludedBy());
	}

	@Test
	public void includesThroughLogicalPathsUnderABaseDirectory() throws Exception {
		// The files are really under tmp/etc/apache2, but the parser sees only /etc/apache2 paths.
		// The file system maps them under its base, and the reported paths stay logical.
		write(new File(tmp.getRoot(), "etc/apache2"), "/etc/apache2");
		ApacheConfig config = new ConfigParser(new File("/etc/apache2/apache2.conf"),
				new DefaultFileSystem(tmp.getRoot())).parseConfig();
		assertIncludes(config, "/etc/apache2");
	}

	@Test
	public void wildcardInAMissingDirectoryIsAParseError() throws Exception {
		File conf = write(tmp.getRoot(), "httpd.conf", "Listen 80\nInclude missing/*.conf\n");
		try {
			new ConfigParser(conf).parseConfig();
			fail();
		} catch (ParseException e) {
			// The error must name both the line of the Include and the file it stands in.
			assertTrue(e.getMessage(), e.getMessage().contains("line 2 of file " + conf.getPath()));
		}
	}
}
