package org.ixbetec.apache.httpd.config;

import java.io.File;

/**
 * The container <FilesMatch>, and also <Files>, <DirectoryMatch> and <LocationMatch>; served by core.
 */
public class FilesMatch extends ContainerDirective {

	private static final long serialVersionUID = 1L;

	public FilesMatch(String line, File file, int lineNum) {
		super(line, file, lineNum);
	}
}
