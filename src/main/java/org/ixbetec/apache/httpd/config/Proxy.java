package org.ixbetec.apache.httpd.config;

import java.io.File;

/**
 * The container <Proxy>, served by mod_proxy.
 */
public class Proxy extends ContainerDirective {

	private static final long serialVersionUID = 1L;

	public Proxy(String line, File file, int lineNum) {
		super(line, file, lineNum);
	}
}
