/*
 * Parses Apache configuration through an SshFileSystem opened with the given host and credentials,
 * and writes configurations back as plain text. Output does not replace the source files: each is
 * written to its own absolute path prefixed with /tmp. putConfig writes only the given
 * configuration, putConfigAll also its sub-trees, and both return true whenever no exception is
 * thrown.
 */
package org.ixbetec.apache.httpd.service;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.ixbetec.apache.httpd.config.ApacheConfig;
import org.ixbetec.apache.httpd.config.ConfigParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SshApacheConfigService implements ApacheConfigService {

	static Logger log = LoggerFactory.getLogger(SshApacheConfigService.class);
	
	SshFileSystem fs = null;

	public SshApacheConfigService(String host, String user, String pass) throws Exception {
		fs = new SshFileSystem(host, user, pass);
	}

	public ApacheConfig getConfig(String filename) throws Exception {
		// The parser is given the remote file-system, so the named file is read through it rather
		// than locally.
		ConfigParser p = new ConfigParser(new File(filename), fs);
		return p.parseConfig();
	}
	
	public boolean putConfig( ApacheConfig config ) throws Exception {
	
		log.info("Put config... ");
		List<ApacheConfig> configs = new ArrayList<ApacheConfig>();
		configs.add( config );
		for (ApacheConfig cfg : configs) {
			// Example: /etc/apache2/apache2.conf is written to /tmp/etc/apache2/apache2.conf.
			File out = new File("/tmp" + cfg.getFile().getAbsolutePath());
			log.info("putting {} to {} ", cfg.getFile(), out);
			fs.put(out, cfg.toPlainTxt().getBytes());
		}
		
		return true;
	}
	
	public boolean putConfigAll( ApacheConfig config ) throws Exception {
		
		log.info("Put config... ");
		List<ApacheConfig> configs = new ArrayList<ApacheConfig>();
		configs.add( config );
		// Sub-trees from getSubTrees follow the root, each written to its own /tmp file.
		configs.addAll(config.getSubTrees());
		for (ApacheConfig cfg : configs) {
			File out = new File("/tmp" + cfg.getFile().getAbsolutePath());
			log.info("putting {} to {} ", cfg.getFile(), out);
			fs.put(out, cfg.toPlainTxt().getBytes());
		}
		
		return true;
	}
	
	public static void main(String[] args) throws Exception {
		SshApacheConfigService cfg = new SshApacheConfigService("server.example", "user", "<password>");

		ApacheConfig c = cfg.getConfig("/etc/apache2/apache2.conf");
		log.info("Config: {}", c.getFile());

		log.info("Subtrees: {}", c.getFiles());
	}
}
