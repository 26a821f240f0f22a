package org.ixbetec.apache.httpd.config;

import java.io.File;

/**
 * The line directive RewriteRule, served by mod_rewrite.
 */
public class RewriteRule extends LineDirective {

	private static final long serialVersionUID = 1L;

	public RewriteRule(String line, File file, int lineNum) {
		super(line, file, lineNum);
	}
}
