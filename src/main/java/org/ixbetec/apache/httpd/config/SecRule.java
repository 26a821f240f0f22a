package org.ixbetec.apache.httpd.config;

import java.io.File;

/**
 * The line directive SecRule, served by mod_security2.
 */
public class SecRule extends LineDirective {

	private static final long serialVersionUID = 1L;

	public SecRule(String line, File file, int lineNum) {
		super(line, file, lineNum);
	}
}
