package org.ixbetec.apache.httpd.service;

import java.io.File;

/**
 * Registered through addFileSystemListener; the callback receives only the path, not the kind of
 * change.
 */
public interface FileSystemListener {

	/**
	 * The "fileChanged" method of the listener interface
	 * will be called once a file is either changed, created or removed
	 * @param file the file on which the change occurred
	 */
	public void fileChanged( File file  );
	
}
