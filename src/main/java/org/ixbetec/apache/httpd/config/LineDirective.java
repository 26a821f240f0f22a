package org.ixbetec.apache.httpd.config;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A directive on one (joined) line: the first word is the name, the other words the args. A
 * double-quoted run is one argument, without its quotes.
 */
public class LineDirective extends AbstractDirective {

	private static final long serialVersionUID = 1L;

	static final Pattern WORD = Pattern.compile("\"((?:\\\\.|[^\"\\\\])*)\"|(\\S+)");

	public LineDirective(String line, File file, int lineNum) {
		super(line, file, lineNum);

		Matcher m = WORD.matcher(line);
		name = m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : "";
		while (m.find())
			args.add(m.group(1) != null ? m.group(1) : m.group(2));
	}

	public String toPlainTxt() {
		return prefix() + (enabled ? "" : "#") + line.trim();
	}

	/**
	 * The element is named after the directive and holds the text after the name, as written.
	 */
	public String toXML() {
		String loc = SHOW_LOCATION ? " location=\"" + escapeXMLAttribute(location) + "\"" : "";
		return prefix() + "<" + name + loc + ">" + escapeXML(line.trim().replaceFirst("^\\S+\\s*", ""))
				+ "</" + name + ">";
	}
}
