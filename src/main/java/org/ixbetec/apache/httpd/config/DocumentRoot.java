package org.ixbetec.apache.httpd.config;

import java.io.File;

/**
 * The line directive DocumentRoot, served by core.
 */
public class DocumentRoot extends LineDirective {

	private static final long serialVersionUID = 1L;

	public DocumentRoot(String line, File file, int lineNum) {
		super(line, file, lineNum);
	}
}
