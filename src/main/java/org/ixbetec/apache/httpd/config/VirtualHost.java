package org.ixbetec.apache.httpd.config;

import java.io.File;

/**
 * The container <VirtualHost>, served by core.
 */
public class VirtualHost extends ContainerDirective {

	private static final long serialVersionUID = 1L;

	public VirtualHost(String line, File file, int lineNum) {
		super(line, file, lineNum);
	}
}
