package org.ixbetec.apache.httpd.config;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A <Macro name params...> definition. When MacroHandler reads it, the name is the macro's own
 * name, args are its parameters and body holds the lines up to </Macro>.
 */
public class Macro extends ContainerDirective {

	private static final long serialVersionUID = 1L;

	List<String> body;

	public Macro(String line, File file, int lineNum) {
		super(line, file, lineNum);
	}

	/**
	 * The body with each parameter replaced by the value in its place.
	 */
	public String expand(List<String> values) throws ParseException {
		if (values.size() != args.size())
			throw new ParseException("Macro '" + name + "' takes " + args.size() + " values, but "
					+ values.size() + " were given at its use");

		// Longer parameters first, so $host does not match inside $hostname.
		List<String> params = new ArrayList<String>(args);
		params.sort(Comparator.comparing(String::length).reversed());
		StringBuffer alternatives = new StringBuffer();
		for (String p : params)
			alternatives.append((alternatives.length() > 0 ? "|" : "") + Pattern.quote(p));

		StringBuffer text = new StringBuffer();
		for (String l : body)
			text.append(l + "\n");
		if (args.isEmpty())
			return text.toString();

		Matcher m = Pattern.compile(alternatives.toString()).matcher(text);
		StringBuffer expanded = new StringBuffer();
		while (m.find())
			m.appendReplacement(expanded, Matcher.quoteReplacement(values.get(args.indexOf(m.group()))));
		m.appendTail(expanded);
		return expanded.toString();
	}

	public String toPlainTxt() {
		if (body == null)
			return super.toPlainTxt();
		StringBuffer s = new StringBuffer(prefix() + line.trim() + "\n");
		for (String l : body)
			s.append(l + "\n");
		return s.append(prefix() + "</Macro>").toString();
	}

	public String toXML() {
		return prefix() + "<Macro>" + escapeXML(toPlainTxt()) + "</Macro>";
	}
}
