package com.galvitor.baseutils.filemonitor;

import java.io.File;
import java.util.Map;

/**
 * A listener registered with FileSystemMonitor: it names the files it watches and is told when
 * one of them changes.
 */
public interface FileSystemListener 
{
	/**
	 * Paths map to the file and the modification time last seen for it.
	 */
	public Map<String, FileSystemListenerBase.FileTime> getFiles();
	
	public void fileChanged(File file);
}
