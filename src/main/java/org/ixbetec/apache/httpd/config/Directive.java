package org.ixbetec.apache.httpd.config;

import java.util.List;

/**
 * This interface defined the common operations for
 * all kinds of directives in an Apache configuration.
 * These may be 'simple' or 'container' directive, for
 * example, or other kinds to be introduced.
 *
 */
public interface Directive  {


	/**
	 * Implemented by every parsed directive; containers iterate and search their children through
	 * this interface.
	 */
	String getName();
	
	List<String> getArgs();
	
	int depth();
	
	int compareTo(Directive d);
	
	boolean isBelow(Directive d);
	
	String toPlainTxt();
	
	String toXML();
	
	Position getLocation();
	
	String getProviderName();
	
	boolean matches(String value);
}
