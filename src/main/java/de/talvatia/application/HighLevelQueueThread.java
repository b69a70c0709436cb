/*
 * Base thread that takes at most one message per loop pass from a bounded queue, passes it to the
 * subclass's handleMessage, runs additionalRunActions and then sleeps 1 ms, until it is
 * interrupted. Other threads feed it through addMessage. It also holds a Properties store: init()
 * loads it from the file given to setPreferenceFile, so that file must be set before the thread
 * starts. savePreferences writes the store back both as a properties file and as an XML copy.
 */
package de.talvatia.application;

import de.talvatia.common.Format;
import de.talvatia.gui.fx.Application;
import de.talvatia.model.AbstractData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public abstract class HighLevelQueueThread extends Thread{

	/**
	 * Holds at most 32768 messages. Fairness is on, so producers that block waiting for space are
	 * served in arrival order.
	 */
	private final BlockingQueue<Message>    queue           = new ArrayBlockingQueue<>(32768, true);
	protected final ArrayList<UpdateListener> updateListeners = new ArrayList<>();
	protected final ArrayList<CronListener>   cronListener    = new ArrayList<>();
	private Properties               prefs        = new Properties();
	private File					 prefsFile	  = null;
	
	public abstract AbstractData getAppData();
	
	public void addUpdateListener(UpdateListener ul){
		updateListeners.add(ul);
	}
	
	public HighLevelQueueThread(){
		setName(getClass().getSimpleName());
	}
	
	protected void init(){
		loadPreferences();
	}
	
	@Override
	public void run() {
		try {
			init();
			while (!isInterrupted()) {
				// Only UnsupportedOperationException is caught per pass; it is reported as
				// non-fatal and the loop goes on. Any other exception ends the thread after
				// handleError(e, true).
				try {
					
					// Checking isEmpty first keeps take() from blocking, so additionalRunActions
					// still runs on every pass when no message is waiting.
					if(!queue.isEmpty())
						handleMessage(queue.take());
					additionalRunActions();
					
					// An interrupt during this sleep throws InterruptedException, which the outer
					// catch takes, ending run().
					sleep(1);
				} catch (UnsupportedOperationException e) {
					System.err.println("HLQ UnsupportedOperationException");
					e.printStackTrace();
					Application.handleError(e, false);
				}
			}
		} catch (InterruptedException e) {
			System.err.println("HLQ InterruptedException");
			e.printStackTrace();
		} catch (Exception e) {
			System.err.println("HLQ Exception unexpected");
			e.printStackTrace();
			Application.handleError(e, true);
		}
	}
	protected abstract void handleMessage(Message message);
	protected void additionalRunActions() {}
	
	/**
	 * Waits up to one second for free space and returns false if the queue is still full. It is
	 * synchronized, so only one producer waits at a time.
	 */
	public synchronized boolean addMessage(Message message) throws InterruptedException {
		return queue.offer(message, 1000, TimeUnit.MILLISECONDS);
	}
	
	public void removeProperty(String key){
		prefs.remove(key);
	}
	public String getProperty(String key, String defaultValue){
		if (prefs.containsKey(key))
			return prefs.getProperty(key, defaultValue);
		return defaultValue;
	}
	public void setProperty(String key, String value){
		prefs.setProperty(key, value);
	}

	/**
	 * A stored value that fails to parse falls back to the default. For example, "abc" returns
	 * defaultValue.
	 */
	public int getIntProperty(String key, int defaultValue){
		if (prefs.containsKey(key))
			try{
				return Format.parseInt(prefs.getProperty(key));
			}catch(Exception e){}
		return defaultValue;
	}
	public void setIntProperty(String key, int value){
		prefs.setProperty(key, value+"");
	}
	
	/**
	 * A stored value other than "true" (case ignored) gives false, even when defaultValue is true.
	 */
	public boolean getBooleanProperty(String key, boolean defaultValue){
		if (prefs.containsKey(key))
			return Boolean.parseBoolean(prefs.getProperty(key));
		return defaultValue;
	}
	public void setBooleanProperty(String key, boolean value){
		prefs.setProperty(key, value+"");
	}
	protected void setPreferenceFile(File prefsFile){
		this.prefsFile = prefsFile;
	}
	/**
	 * Does nothing if the file is unset, missing or unreadable. Loaded entries are merged into the
	 * existing ones and overwrite matching keys.
	 */
	public void loadPreferences(){
		if(prefsFile != null && prefsFile.exists() && prefsFile.canRead())
    	try (FileInputStream in = new FileInputStream(prefsFile)) {
    		Log.debug("Load prefs from " + prefsFile.getAbsolutePath() );
			prefs.load(in);
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    }
	public void savePreferences(){
		// A file that does not exist yet is still written. Only an unset file or an existing
		// read-only one is skipped.
		if(prefsFile == null || (prefsFile.exists() && !prefsFile.canWrite()))
    		return;
    	try{
    		Log.debug("Save prefs to " + prefsFile.getAbsolutePath() );
    		try (FileOutputStream out = new FileOutputStream(prefsFile)) {
    			prefs.store(out, "User Preferences");
    		}
    		// The XML copy goes next to the file, under the same path with ".xml" appended.
    		try (FileOutputStream out = new FileOutputStream(prefsFile.getAbsolutePath() + ".xml")) {
    			prefs.storeToXML(out, "User Preferences");
    		}
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
	}
}
