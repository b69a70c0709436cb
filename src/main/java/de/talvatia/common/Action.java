package de.talvatia.common;

import java.util.concurrent.atomic.AtomicReference;

import javafx.util.Callback;

/**
 * Action with callbacks to start, update and end a job.
 * 
 *
 */
public class Action {

	/**
	 * Defaults: update at most every 100 ms, and time out 10 s after start().
	 */
	private long updateIntervalMs= 100;
	private long timeoutMs= 10000;
	private boolean processing= false;
	private long instanceTimeMs= System.currentTimeMillis();
	private long startTimeMs= 0;
	protected long lastUpdateTimeMs= 0;
	
	// Error codes
	private int errorCode= 0;
	private int userErrorCode= 0;
	
	// Call backs for operational states, one time and cyclic execution
	private Callback<Action,Boolean> onStart= null;
	private Callback<Action,Boolean> onUpdate= null;
	private Callback<Action,Boolean> onEnd= null;
	
	// Call backs for end states success, error and timeout
	private Callback<Action,Boolean> onSuccess= null;
	private Callback<Action,Boolean> onError= null;
	private Callback<Action,Boolean> onTimeout= null;
	

	private AtomicReference<Object> userObjectRef= null;
	
	/**
	 * Create memory for a generic user object passed as parameter to your callback
	 * functions and reference access methods.
	 * 
	 * @param userObject
	 * @param onStart
	 */
	public Action(Object userObject, Callback<Action,Boolean> onStart) {
		this.userObjectRef= new AtomicReference<Object>(userObject);
		this.onStart= onStart;
		instanceTimeMs= System.currentTimeMillis();
	}
	

	/**
	 * Create memory for a generic user object passed as parameter to your callback
	 * functions, and add a on start callback and a on update callback.
	 * 
	 * @param userObject
	 * @param onStart
	 * @param onUpdate
	 */
	public Action(Object userObject, Callback<Action,Boolean> onStart, Callback<Action, Boolean> onUpdate) {
		this.userObjectRef= new AtomicReference<Object>(userObject);
		this.onStart= onStart;
		this.onUpdate= onUpdate;
		instanceTimeMs= System.currentTimeMillis();
	}


	/**
	 * Create memory for a generic user object passed as parameter to your callback
	 * functions.
	 * 
	 * @param userObject
	 * @param onStart
	 * @param onUpdate
	 * @param onEnd
	 */
	public Action(Object userObject, Callback<Action,Boolean> onStart, Callback<Action,Boolean> onUpdate, Callback<Action,Boolean> onEnd) {
		this.userObjectRef= new AtomicReference<Object>(userObject);
		this.onStart= onStart;
		this.onUpdate= onUpdate;
		this.onEnd= onEnd;
		instanceTimeMs= System.currentTimeMillis();
	}
	
	
	/**
	 * 
	 * @return user object
	 */
	synchronized public Object getUserObject() {
		return userObjectRef.get();
	}
	
	
	/**
	 * Set a callback that will be run when the action was successful.
	 * 
	 * @param onSuccess
	 * @return reference to the action class for builder pattern
	 */
	synchronized public Action setOnSuccess(Callback<Action, Boolean> onSuccess) {
		this.onSuccess= onSuccess;
		return this;
	}
	
	
	/**
	 * Set a callback that will be run when the action was not successful and returned
	 * false.
	 * 
	 * @param onError
	 * @return reference to the action class for builder pattern
	 */
	synchronized public Action setOnError(Callback<Action, Boolean> onError) {
		this.onError= onError;
		return this;
	}

	
	/**
	 * Set a callback that will be run when the action was not completed after timeout.
	 * 
	 * @param onTimeout
	 * @return reference to the action class for builder pattern
	 */
	synchronized public Action setOnTimeout(Callback<Action, Boolean> onTimeout) {
		this.onTimeout= onTimeout;
		return this;
	}

	
	synchronized public boolean isProcessing() {
		return processing;
	}
	
	
	synchronized public void setProcessing(boolean processing) {
		this.processing= processing;
	}

	
	synchronized public void setUpdateInterval(long ms) {
		updateIntervalMs= ms;
	}
	
	
	synchronized public void setTimeout(long ms) {
		timeoutMs= ms;
	}
	
	
	synchronized public long getInstanceTimeMs() {
		return this.instanceTimeMs;
	}
	
	
	synchronized public long getStartTimeMs() {
		return startTimeMs;
	}
	
	
	synchronized public long getLastUpdateTimeMs() {
		return lastUpdateTimeMs;
	}
	
	
	synchronized public int getErrorCode() {
		return errorCode;
	}
	
	
	/**
	 * Set action error code if not already set before (= first error)
	 */
	synchronized public void setErrorCode(int code) {
		// Only the first error is kept; setUserErrorCode, by contrast, always overwrites.
		if (0==this.errorCode) {
			this.errorCode= code;
		}
	}
	

	/**
	 * 
	 * @return user error code
	 */
	synchronized public int getUserErrorCode() {
		return userErrorCode;
	}
	
	
	/**
	 * Set user defined action error code.
	 * 
	 * @param code
	 */
	synchronized public void setUserErrorCode(int code) {
		this.userErrorCode= code;
	}
	
	
	/**
	 * Start the job only if it is not yet running and if it has an
	 * onStart call back method setup.
	 * 
	 * @return result of the onStart callback, or null if not started or the callback returned null.
	 */
	public Boolean start() {
		// A true result from onStart means done, so processing ends; false keeps it processing for
		// update().
		if (null!=onStart && !isProcessing()) {
			setProcessing(true);
			startTimeMs= System.currentTimeMillis();
			Boolean b= onStart.call(this);
			if (null!=b) {
				setProcessing(!b.booleanValue());
			} else {
				setProcessing(false);
				// 0x01xx codes come from start, 0x02xx from update, 0x03xx from end.
				setErrorCode(0x0101);
			}
			lastUpdateTimeMs= System.currentTimeMillis();
			return b;
		} else {
			// Set when there is no onStart or the action is already processing.
			setErrorCode(0x0100);
		}
		return null;
	}
	
	
	/**
	 * Determine if the time has come to call your onUpdate callback.
	 * 
	 * @return true if enough time elapsed since last update request
	 */
	public boolean canRunUpdate() {
		// Strictly greater: with 100 ms, exactly 100 ms elapsed does not yet allow an update.
		return (System.currentTimeMillis()-lastUpdateTimeMs>updateIntervalMs?true:false);
	}
	
	
	/**
	 * If the update interval has not yet elapsed since the last update, this method
	 * is exited without calling the function that was defined as time critical
	 * and cyclic update method for the job.
	 * 
	 * @return false if no update did happen or the job is still running, true if at the end of the job, null on error or timeout.
	 */
	public Boolean update() {
		if (null!=onUpdate && isProcessing()) {
			// Before the interval elapses this falls through and returns false without calling
			// onUpdate.
			if (canRunUpdate()) {
				Boolean b= onUpdate.call(this);
				if (null!=b) {
					setProcessing(!b.booleanValue());
				} else {
					setProcessing(false);
					setErrorCode(0x0201);
				}
				lastUpdateTimeMs= System.currentTimeMillis();

				// Timeout is measured from startTimeMs and checked only after an update call;
				// processing stays true, so the caller decides how to stop.
				if (isProcessing() && System.currentTimeMillis()-startTimeMs>timeoutMs) {
					if (null!=onTimeout) {
						onTimeout.call(this);
					}
					setErrorCode(0x0202);
					return null;
				}
				return b;
			}
		} else {
			// Set when there is no onUpdate or the action is not processing.
			setErrorCode(0x0200);
			return null;
		}
		return false;
	}

	
	/**
	 * After last update request this method is called to see if the job was
	 * completed and to determine the end result of the job if an onEnd call
	 * back method is defined.
	 * 
	 * @return true if successful, false if not, null if no onEnd method or if it returned null
	 */
	public Boolean end() {
		if (null!=onEnd) {
			Boolean b= onEnd.call(this);
			if (null==b) {
				setErrorCode(0x0301);
			}
			// onSuccess takes precedence whenever onEnd returns true and it exists; otherwise
			// onError runs for a null or false result, or when any error code was recorded.
			if (null!=b && b.booleanValue() && null!=onSuccess) {
				onSuccess.call(this);
			} else if ((null==b || !b.booleanValue() || 0!=getErrorCode()) && null!=onError) {
				onError.call(this);
			}
			return b;
		} else {
			setErrorCode(0x0300);
			return null;
		}
	}
	
}
