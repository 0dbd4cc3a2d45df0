package com.galvitor.baseutils.filemonitor;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the file listeners: keeps the watched files, keyed by path, with the modification time
 * last seen for each.
 */
public abstract class FileSystemListenerBase implements FileSystemListener 
{
	/**
	 * A concurrent map, so files can be added while the map is being walked.
	 */
	private Map<String, FileTime> files = new ConcurrentHashMap<String, FileTime>();
	
	public static class FileTime 
	{
		private File file;
		private long lastUpdateTime;
		
		public FileTime(File file) 
		{
			this.file = file;
			// Taken when the entry is made; a change is a lastModified that differs from this. A
			// missing file gives 0.
			this.lastUpdateTime = file.lastModified();
		}
		
		public File getFile() 
		{
			return file;
		}
		
		public long getLastUpdateTime() 
		{
			return lastUpdateTime;
		}
		
		public void setLastUpdateTime(long lastUpdateTime) 
		{
			this.lastUpdateTime = lastUpdateTime;
		}
	}
	
	/**
	 * Watches the file from now on; only changes made after this call are reported.
	 */
	public void addFile(File file) 
	{
		// Adding the same path again replaces its entry and resets its time.
		files.put(file.getPath(), new FileTime(file));
	}
	
	@Override
	public Map<String, FileTime> getFiles() 
	{
		return files;
	}
}
