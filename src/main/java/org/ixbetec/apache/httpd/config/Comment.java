package org.ixbetec.apache.httpd.config;

import java.io.File;

/**
 * A run of comment lines, with the blank lines among them. The parser hands the text over with <
 * and > as XML entities.
 */
public class Comment extends AbstractDirective {

	private static final long serialVersionUID = 1L;

	int endLine;

	public Comment(String text, File file, int startLine, int endLine) {
		super(text, file, startLine);
		this.name = "Comment";
		this.endLine = endLine;
	}

	/**
	 * The comment's lines as they were read, with < and > restored.
	 */
	public String toPlainTxt() {
		String text = line.replace("&lt;", "<").replace("&gt;", ">");
		return text.endsWith("\n") ? text.substring(0, text.length() - 1) : text;
	}

	public String toXML() {
		return prefix() + "<Comment>" + escapeXML(toPlainTxt()) + "</Comment>";
	}
}
