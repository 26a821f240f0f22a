/*
 * Holds a file and a line. toString gives "path:line", with an empty path when the file is null,
 * so a position read without a file prints as ":1".
 */
package org.ixbetec.apache.httpd.config;

import java.io.File;
import java.io.Serializable;

/**
 * Where a directive stands: its file and line.
 */
public class Position implements Serializable {

	private static final long serialVersionUID = 1L;

	File file;
	int line;

	public Position(File file, int line) {
		this.file = file;
		this.line = line;
	}

	public int getLine() {
		return line;
	}

	public String toString() {
		return (file == null ? "" : file.getPath()) + ":" + line;
	}
}
