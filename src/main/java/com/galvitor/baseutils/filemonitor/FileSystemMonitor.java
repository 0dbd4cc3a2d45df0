/*
 * Polls files registered by listeners on a background timer and calls each listener's fileChanged
 * when a file's modification time is newer than the time last recorded for it. One instance is
 * created eagerly; it owns a copy-on-write listener list and a Timer whose task starts at once and
 * repeats every TIMER_DELAY milliseconds. Callers add and remove listeners through getInstance().
 * The task reads and updates the FileTime records each listener exposes through getFiles().
 */
package com.galvitor.baseutils.filemonitor;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

public class FileSystemMonitor 
{
	private List<FileSystemListener> listeners;
	/**
	 * Fixed-rate period in milliseconds, so a change can be noticed up to 30 seconds after it
	 * happens.
	 */
	public static final long TIMER_DELAY = 30000; 
	/**
	 * Built during class initialization, so the polling timer starts when the class is first
	 * loaded, even before any listener is added.
	 */
	private static FileSystemMonitor s_instance = new FileSystemMonitor();
	
	private static final Logger LOG = Logger.getLogger(FileSystemMonitor.class);
	
	private class FileSystemMonitorNotifier extends TimerTask{
		public  void run() {
			if(LOG.isDebugEnabled())
				LOG.debug("Got Into Run. Number of listeners: " + listeners.size());
			
            try {
				// The list is iterated on the timer thread while addListener/removeListener may
				// modify it from others; each tick walks a snapshot of the copy-on-write list.
				for(FileSystemListener listener : listeners)
				{
					for(FileSystemListenerBase.FileTime fileTime : listener.getFiles().values())
					{
						File file = fileTime.getFile();
						long lastUpdatedTime = fileTime.getLastUpdateTime();
						// Null or missing files are skipped and keep their stored time, so a file
						// that reappears is compared against its last recorded time.
						if(file != null && file.exists())
						{
							long currentFileTime = file.lastModified();
							if(currentFileTime > lastUpdatedTime)
							{
								// The new time is stored before the callback, so a fileChanged
								// that throws is not called again for the same modification.
								fileTime.setLastUpdateTime(currentFileTime);
								if(LOG.isDebugEnabled())
								{
									try {
										LOG.debug("Invoke FileChanged on file: " + file.getCanonicalPath());
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
								listener.fileChanged(file);
							}
						}
					}
				}
            }
            catch(Throwable t) {
                // Catching Throwable keeps java.util.Timer alive, because an exception escaping
                // run would end the timer thread and every later poll. One failing listener still
                // ends the rest of the current tick.
                LOG.error("Exception while processing fileListeners", t);
            }
		}
	}
	
	private FileSystemMonitor() 
	{
		listeners = new CopyOnWriteArrayList<FileSystemListener>();
				
		Timer timer = new Timer();
		
		FileSystemMonitorNotifier ttask = new FileSystemMonitorNotifier();
	
		timer.scheduleAtFixedRate(ttask, new Date() , TIMER_DELAY);
	}
	
	public  static FileSystemMonitor getInstance()
	{
	    return s_instance;
	}
	
	public void addListener(FileSystemListener fsListener)
	{
		if(fsListener != null)
			listeners.add(fsListener);
	}
	
	public void removeListener(FileSystemListener fsListener)
	{
		if(fsListener != null)
			listeners.remove(fsListener);
	}
}
