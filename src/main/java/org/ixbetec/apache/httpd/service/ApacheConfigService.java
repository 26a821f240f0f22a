/*
 * Loads an Apache configuration by file name and stores one back, reporting success as a boolean.
 */
package org.ixbetec.apache.httpd.service;

import org.ixbetec.apache.httpd.config.ApacheConfig;

public interface ApacheConfigService {
    public ApacheConfig getConfig( String filename )
    	throws Exception ;
    
    public boolean putConfig( ApacheConfig config )
    	throws Exception ;
}
