package org.ixbetec.apache.httpd.config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads <Macro> definitions and keeps them by their lowercased name for Use lines.
 */
public class MacroHandler {

	Map<String, Macro> macros = new HashMap<String, Macro>();

	public boolean isMacroStart(String line) {
		return line.trim().matches("(?i)<Macro(\\s.*|>)");
	}

	/**
	 * Reads the body through the parser up to </Macro>, and keeps the macro.
	 */
	public Macro readMacro(String line, ConfigParser parser) throws IOException, ParseException {
		Macro macro = new Macro(line, parser.file, parser.lineNumber);
		macro.body = new ArrayList<String>();
		String l = parser.readLine();
		while (l != null && !l.trim().equalsIgnoreCase("</Macro>")) {
			macro.body.add(l);
			l = parser.readLine();
		}
		if (l == null)
			throw new ParseException("Input ended before the macro starting at line "
					+ macro.getLocation().getLine() + " has been closed by </Macro>");

		if (!macro.args.isEmpty())
			macro.name = macro.args.remove(0);
		macros.put(macro.name.toLowerCase(), macro);
		return macro;
	}

	public Macro getMacro(String name) {
		return macros.get(name);
	}
}
