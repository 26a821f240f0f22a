package org.ixbetec.apache.httpd.config;

import java.io.File;

/**
 * The line directive SecAction, served by mod_security2.
 */
public class SecAction extends LineDirective {

	private static final long serialVersionUID = 1L;

	public SecAction(String line, File file, int lineNum) {
		super(line, file, lineNum);
	}
}
