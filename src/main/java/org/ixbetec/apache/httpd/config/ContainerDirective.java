/*
 * Models a bracketed block such as "<Name args>" ... "</Name>". The constructor takes the name and
 * arguments from the opening line, and add attaches children and points each one back at this
 * container. The lookup methods search the children and can descend into nested containers. The
 * three renderers each write the opening tag, every child in set order, and the closing tag, as
 * config text or XML.
 */
package org.ixbetec.apache.httpd.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.File;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

@XStreamAlias("ContainerDirective")
public class ContainerDirective extends AbstractDirective {

	private static final long serialVersionUID = 3957948047475584242L;

	/**
	 * A TreeSet with no comparator orders children by the directives' natural ordering, and a
	 * child that compares equal to one already held is not added.
	 */
	@XStreamImplicit
	TreeSet<AbstractDirective> nested = new TreeSet<AbstractDirective>();


	public ContainerDirective(String line, File file, int lineNum) {
		super(line, file, lineNum);

		// Example: "<Directory /var/www>" loses its leading "<" and trailing ">", leaving
		// "Directory /var/www"; the first token becomes the name and the remainder is split on
		// whitespace into args.
		if (line.trim().startsWith("<"))
			this.name = line.trim().substring(1);
		if (name.endsWith(">"))
			name = name.substring(0, name.length() - 1);
		String[] token = name.split("\\s+", 2);
		this.name = token[0];
		if (token.length > 1) {
			for (String param : token[1].split("\\s+"))
				args.add(param);
		}
	}


	/**
	 * This method adds a new node (aka child) to this
	 * Directive.
	 */
	public void add(AbstractDirective d) {
		d.parent = this;
		nested.add(d);
	}


	/**
	 * This method returns a collection of all children of this
	 * Directive.
	 */
	public Collection<AbstractDirective> getChildren() {
		return nested;
	}


	public Vector<Directive> getChildren(String name) {
		Vector<Directive> c = new Vector<Directive>();
		for (Directive d : this.getChildren()) {
			// Names compare case-insensitively, so "directory" also finds "Directory" children.
			if (d.getName().toLowerCase().equals(name.toLowerCase()))
				c.add(d);
		}
		return c;
	}

	public List<Directive> findDirectiveByName(String name, boolean recursive) {
		List<Directive> found = new LinkedList<Directive>();
		for (Directive d : this.getChildren()) {
			// The name is used as a regular expression against the whole directive name, so
			// "Sec.*" finds "SecRule"; the directive's own matches check is tried as well.
			if (d.getName().matches(name) || d.matches(name))
				found.add(d);
		}

		// Matches from this level come first, then those of each nested container, collected
		// depth-first.
		if (recursive)
			for (Directive subConfig : nested) {
				if (subConfig instanceof ContainerDirective) {
					ContainerDirective container = (ContainerDirective) subConfig;
					found.addAll(container.findDirectiveByName(name, recursive));
				}
			}
		return found;
	}


	public List<Directive> findDirectiveByProviderName(String provider, boolean recursive) {
		List<Directive> found = new LinkedList<Directive>();
		for (Directive d : this.getChildren()) {
			if (d.getProviderName().equals(provider))
				found.add(d);
		}
		
		if(recursive)
			for(Directive subConfig : nested) {
				if(subConfig instanceof ContainerDirective) {
					ContainerDirective container = (ContainerDirective)subConfig;
					found.addAll(container.findDirectiveByProviderName(provider, recursive));
				}
			}
		return found;
	}
	
	public String toString() {
		StringBuffer s = new StringBuffer();

		s.append(prefix() + "<" + name);
		for (String arg : args)
			s.append(" " + arg);
		// With SHOW_LOCATION set, the source position follows the opening tag as a "#" comment.
		if (SHOW_LOCATION)
			s.append(">    # " + location + "\n");
		else
			s.append(">\n");

		for (Directive d : nested) {
			s.append(d.toString() + "\n");
		}

		s.append(prefix() + "</" + name + ">\n");
		return s.toString();
	}


	public String toPlainTxt() {
		StringBuffer s = new StringBuffer();

		s.append(prefix() + "<" + name);
		if (args != null)
			for (String arg : args)
				s.append(" " + arg);
		s.append(">\n");

		for (Directive d : nested) {
			s.append(d.toPlainTxt() + "\n");
		}

		// Unlike toString, no newline follows the closing tag.
		s.append(prefix() + "</" + name + ">");

		return s.toString();
	}


	public String toXML() {
		StringBuffer s = new StringBuffer(this.prefix());

		String loc = "";
		if (SHOW_LOCATION && this.location != null)
			loc = " location=\"" + escapeXMLAttribute(location) + "\"";

		s.append("<" + this.getName() + loc + ">");
		// In XML the arguments become space-separated escaped text inside the element, and
		// children are written on new lines only when there are any.
		if (args != null)
			for (int i = 0; i < args.size(); i++) {
				if (i > 0)
					s.append(" ");
				s.append(escapeXML(args.get(i)));
			}

		if (!nested.isEmpty()) {
			s.append("\n");
			for (Directive d : nested)
				s.append(d.toXML() + "\n");
		}

		s.append(prefix() + "</" + this.getName() + ">\n");

		return s.toString();
	}
}
