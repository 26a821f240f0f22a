package org.ixbetec.apache.httpd.service;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * A file tree addressed by File paths, so configuration code can work against different storage.
 */
public interface FileSystem {
	/**
	 * Change kinds: created 0, deleted 1, changed 2.
	 */
	public static final int FS_FILE_CREATED = 0;
	public static final int FS_FILE_DELETED = 1;
	public static final int FS_FILE_CHANGED = 2;

	public String getAbsolutePath(File file);

	public boolean exists(File file);

	public boolean canRead(File file);

	public File[] listFiles(File directory);
	
	public boolean delete( File file ) throws IOException;
	
	/**
	 * gets a single file 
	 * @param path
	 * @return the content of the file
	 * @throws IOException
	 */
	public byte[] get( File path) throws IOException;
	
	public void put( File path, byte[] content) throws IOException;
	
	public InputStream openInputStream( File file ) throws IOException;
	
	public OutputStream openOutputStream( File file ) throws IOException;
	
	/**
	 * Copies a file to another file-system
	 * @param file the file to be copied
	 * @param targetFs the target file-system
	 * @throws IOException
	 */
	public void copy( File file, FileSystem targetFs ) throws IOException;

	/**
	 * Copies a file to another file-system
	 * @param file the file to be copied
	 * @param targetFs the target file-system
	 * @param targetFile the target file
	 * @throws IOException
	 */
	public void copy( File file, FileSystem targetFs, File targetFile ) throws IOException;
	
	public boolean isDirectory(File file);

	public boolean createDirectory(File file) throws IOException;

	/**
	 * Never throws; failure to check counts as not a link in DefaultFileSystem.
	 */
	public boolean isSymlink(File file);

	public File resolveSymlink(File symlink) throws IOException;
	
	public String readSymlink(File file) throws IOException;
	
	public void createSymlink(String destination, File name) throws IOException ;

	/**
	 * In AbstractFileSystem, a missing file gives null.
	 */
	public String md5( File f )
		throws IOException ;
	
	/**
	 * In DefaultFileSystem, null when no URL can be formed.
	 */
	public URL getURL(File configFile);

}
