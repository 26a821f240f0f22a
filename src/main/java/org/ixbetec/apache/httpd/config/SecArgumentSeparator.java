package org.ixbetec.apache.httpd.config;

import java.io.File;

/**
 * The line directive SecArgumentSeparator, served by mod_security2.
 */
public class SecArgumentSeparator extends LineDirective {

	private static final long serialVersionUID = 1L;

	public SecArgumentSeparator(String line, File file, int lineNum) {
		super(line, file, lineNum);
	}
}
