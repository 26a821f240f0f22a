package org.ixbetec.apache.httpd.config;

import java.io.File;

/**
 * The container <IfModule>, served by core.
 */
public class IfModule extends ContainerDirective {

	private static final long serialVersionUID = 1L;

	public IfModule(String line, File file, int lineNum) {
		super(line, file, lineNum);
	}
}
