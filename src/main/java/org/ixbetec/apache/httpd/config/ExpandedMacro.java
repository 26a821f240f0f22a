package org.ixbetec.apache.httpd.config;

import java.util.ArrayList;
import java.util.List;

/**
 * The directives that a Use line expands to. Its args are the Use line's, macro name first.
 */
public class ExpandedMacro extends ContainerDirective {

	private static final long serialVersionUID = 1L;

	String macro;
	List<String> parameters = new ArrayList<String>();

	public ExpandedMacro(ApacheConfig expansion) {
		super("ExpandedMacro", expansion.getFile(), 0);
		for (AbstractDirective d : new ArrayList<AbstractDirective>(expansion.getChildren()))
			add(d);
	}

	public String getMacro() {
		return macro;
	}

	public void setMacro(String macro) {
		this.macro = macro;
	}

	public List<String> getParameters() {
		return parameters;
	}

	/**
	 * The Use line; a value holding white space is quoted again.
	 */
	public String toPlainTxt() {
		StringBuffer s = new StringBuffer(prefix() + "Use");
		for (String arg : args)
			s.append(" " + (arg.matches("\\S+") ? arg : "\"" + arg + "\""));
		return s.toString();
	}
}
