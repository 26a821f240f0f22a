package org.ixbetec.apache.httpd.config;

import java.io.File;

/**
 * An Include or IncludeOptional line. Its children are the ApacheConfig trees of the files it
 * brings in.
 */
public class Include extends ContainerDirective {

	private static final long serialVersionUID = 1L;

	public Include(String line, File file, int lineNum) {
		super(line, file, lineNum);
	}

	public String toPlainTxt() {
		return prefix() + line.trim();
	}
}
