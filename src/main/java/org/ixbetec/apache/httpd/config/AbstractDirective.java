package org.ixbetec.apache.httpd.config;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The base of every directive. It keeps the line as written, the file and position it came from,
 * and the enclosing container, and orders directives by where they stand.
 */
public abstract class AbstractDirective implements Directive, Comparable<Directive>, Serializable {

	private static final long serialVersionUID = 1L;

	/** When set, toString and toXML show each directive's file and line. */
	public static boolean SHOW_LOCATION = false;

	/** The Apache module that provides each kind of directive; others are "unknown". */
	static final Map<Class<?>, String> PROVIDERS = Map.ofEntries(Map.entry(SecRule.class, "mod_security2"),
			Map.entry(SecAction.class, "mod_security2"), Map.entry(SecArgumentSeparator.class, "mod_security2"),
			Map.entry(RewriteRule.class, "mod_rewrite"), Map.entry(Proxy.class, "mod_proxy"),
			Map.entry(Macro.class, "mod_macro"), Map.entry(ExpandedMacro.class, "mod_macro"),
			Map.entry(DocumentRoot.class, "core"), Map.entry(Directory.class, "core"),
			Map.entry(VirtualHost.class, "core"), Map.entry(IfModule.class, "core"),
			Map.entry(FilesMatch.class, "core"), Map.entry(Include.class, "core"));

	/** Tells apart directives that stand at the same place, in the order they were made. */
	private static final AtomicLong created = new AtomicLong();
	private final long sequence = created.getAndIncrement();

	String line;
	String name;
	List<String> args = new ArrayList<String>();
	ContainerDirective parent;
	File file;
	Position location;
	boolean enabled = true;

	/**
	 * Keeps the line, with its trimmed text as the name; subclasses split it into name and args.
	 */
	public AbstractDirective(String line, File file, int lineNum) {
		this.line = line;
		this.name = line.trim();
		this.file = file;
		this.location = new Position(file, lineNum);
	}

	public String getName() {
		return name;
	}

	public List<String> getArgs() {
		return args;
	}

	public Position getLocation() {
		return location;
	}

	public String getRawLine() {
		return line;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int depth() {
		return parent == null ? 0 : parent.depth() + 1;
	}

	public boolean isBelow(Directive d) {
		for (AbstractDirective p = parent; p != null; p = p.parent)
			if (p == d)
				return true;
		return false;
	}

	/**
	 * Orders by file, then line; directives at the same place keep the order they were made in.
	 */
	public int compareTo(Directive d) {
		Position other = d.getLocation();
		String f = location.file == null ? "" : location.file.getPath();
		String g = other.file == null ? "" : other.file.getPath();
		int c = f.compareTo(g);
		if (c == 0)
			c = Integer.compare(location.line, other.line);
		if (c == 0 && d instanceof AbstractDirective)
			c = Long.compare(sequence, ((AbstractDirective) d).sequence);
		return c;
	}

	public boolean matches(String value) {
		for (String arg : args)
			if (arg.matches(value))
				return true;
		return false;
	}

	public String getProviderName() {
		for (Class<?> c = getClass(); c != null; c = c.getSuperclass())
			if (PROVIDERS.containsKey(c))
				return PROVIDERS.get(c);
		return "unknown";
	}

	/**
	 * One level of indentation for each enclosing container within the same file.
	 */
	public String prefix() {
		StringBuffer s = new StringBuffer();
		for (AbstractDirective p = parent; p != null && !(p instanceof ApacheConfig); p = p.parent)
			s.append("    ");
		return s.toString();
	}

	public String toString() {
		return toPlainTxt() + (SHOW_LOCATION ? "    # " + location : "");
	}

	static String escapeXML(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** Escapes a value for a double-quoted XML attribute; null gives "null". */
	static String escapeXMLAttribute(Object value) {
		return escapeXML(String.valueOf(value)).replace("\"", "&quot;");
	}
}
