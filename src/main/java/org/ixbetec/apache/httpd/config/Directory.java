/*
 * A container whose first argument is kept as a path and written as a "path" attribute in XML
 * instead of as element text.
 */
package org.ixbetec.apache.httpd.config;

import java.io.File;

public class Directory extends ContainerDirective {

	private static final long serialVersionUID = 6834922681191974095L;

	/**
	 * This initializer runs after the superclass constructor has filled args.
	 */
	String dir = args.get(0);

    public Directory(String line, File file, int lineNum) {
        super(line, file, lineNum);

        dir = dir.replaceAll("(^\\\"|\\\"$)", "");
    }
    
    public String toXML() {
        StringBuffer s = new StringBuffer();

        s.append(prefix() + "<"+name+" path=\"" + escapeXMLAttribute(dir) + "\"");
        if(SHOW_LOCATION)
        	s.append(" location=\"" + escapeXMLAttribute(location) + "\"");
        s.append(">\n");

        for (Directive d : getChildren()) {
            s.append(d.toXML() + "\n");
        }

        s.append("\n");

        s.append(prefix() + "</"+name+">\n");

        return s.toString();
    }    
}
