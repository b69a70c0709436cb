/*
 * Declares the abstract operations for reading and writing device parameters of a
 * QuantiFlashThread, addressed by key, subkey, channel, LED mode or list item, with optional
 * callbacks. Subclasses implement these operations. The shared code here converts LED modes
 * through the thread's application data and builds composite requests from the abstract ones. An
 * initialized flag is set through setInitialized, is never cleared here, and can be read from any
 * thread.
 */
package de.talvatia.quantiflash;

import de.talvatia.hid.CallbackOutReport;
import de.talvatia.hid.USBThread;
import de.talvatia.quantiflash.hid.GetSetParameter;
import de.talvatia.quantiflash.model.LEDMode;
import de.talvatia.quantiflash.model.PulseShape;

import java.util.concurrent.atomic.AtomicBoolean;

import javafx.util.Callback;

public abstract class Connector {
	
	protected QuantiFlashThread qft;
	protected USBThread ut;
	
	/**
	 * An AtomicBoolean lets isInitialized see the update from whichever thread called
	 * setInitialized.
	 */
	private AtomicBoolean initialized = new AtomicBoolean(false);
	
	// constructor
	protected Connector(QuantiFlashThread qft) {
		this.qft = qft;
		// The USB thread is taken once at construction, so qft must already hold it; a later
		// change on qft is not seen here.
		ut = qft.getUSBThread();
	}
	
	/**
	 * The four translators look up the channel's settings or colour calibration in the application
	 * data and convert between an LEDMode and its HID subkey value in either direction.
	 */
	public int translateChannelSubKeyLedMode(int channel, LEDMode ledMode) {
		return qft.getAppData().getChannelSettings(channel).translateHIDSubKeyLedMode(ledMode);
	}
	public LEDMode translateChannelSubKeyLedValue(int channel, int mode) {
		return qft.getAppData().getChannelSettings(channel).translateHIDSubKeyLedValue(mode);
	}
	public int translateCalibrationSubKeyLedMode(int channel, LEDMode ledMode) {
		return qft.getAppData().getColorCalibration(channel).translateHIDSubKeyLedMode(ledMode);
	}
	public LEDMode translateCalibrationSubKeyLedValue(int channel, int mode) {
		return qft.getAppData().getColorCalibration(channel).translateHIDSubKeyLedValue(mode);
	}
	
	public boolean isInitialized() {
		return initialized.get();
	}
	
	protected void setInitialized() {
		initialized.set(true);
	}
	
	public abstract void init();
	
	public abstract boolean supportBlockParams();
	
	public abstract void requestParameter(GetSetParameter ksp);
	public abstract void requestParameter(GetSetParameter ksp, CallbackOutReport reportSuccessCallback);
	public abstract void requestSubkeyParameter(GetSetParameter ksp, int subKey);
	public abstract void requestSubkeyBlockParameter(GetSetParameter ksp, int subKey);
	public abstract void requestSubkeyParameter(GetSetParameter ksp,int subKey,CallbackOutReport reportSuccessCallback);
	public abstract void requestSubkeyParameter(GetSetParameter ksp,int subKey,CallbackOutReport reportSendedCallback,CallbackOutReport reportSuccessCallback);
	public abstract void requestChannelParameter(GetSetParameter ksp, int channelIndex);
	public abstract void requestChannelBlockParameter(GetSetParameter ksp, int channelIndex);
	public abstract void requestLedChannelParameter(GetSetParameter ksp, int channelIndex);
	public abstract void requestLedChannelParameter(GetSetParameter ksp, int channelIndex, LEDMode mode);
	public abstract void requestLedCalibrationParameter(GetSetParameter ksp, int channelIndex);
	public abstract void requestLedCalibrationParameter(GetSetParameter ksp, int channelIndex, LEDMode mode);
	public abstract void requestChannelListParameter(GetSetParameter ksp, int channelIndex, int itemIndex);
	public abstract void requestManualIntensity(int channel);
	public abstract void setParameter(GetSetParameter ksp, int value);
	public abstract void setParameter(GetSetParameter ksp, float value);
	public abstract void setParameter(GetSetParameter ksp, int value, CallbackOutReport reportSuccessCallback);
	public abstract void setParameter(GetSetParameter ksp, float value, CallbackOutReport reportSuccessCallback);
	public abstract void setSubkeyParameter(GetSetParameter ksp, int subkey, int value);
	public abstract void setSubkeyParameter(GetSetParameter ksp,int subkey, float value);
	public abstract void setSubkeyBlockParameter(GetSetParameter ksp,int subkey, String data);
	public abstract void setChannelParameter(GetSetParameter ksp, int channelIndex, int value);
	public abstract void setChannelParameter(GetSetParameter ksp, int channelIndex, float value);
	public abstract void setChannelBlockParameter(GetSetParameter ksp, int channelIndex, String data);
	public abstract void setLedChannelParameter(GetSetParameter ksp, int channelIndex, LEDMode mode, int value);
	public abstract void setLedChannelParameter(GetSetParameter ksp, int channelIndex, LEDMode mode, float value);
	public abstract void setLedCalibrationParameter(GetSetParameter ksp, int channelIndex, LEDMode mode, int value);
	public abstract void setLedCalibrationParameter(GetSetParameter ksp, int channelIndex, LEDMode mode, float value);
	public abstract void setChannelListParameter(GetSetParameter ksp, int channelIndex, int itemIndex, int value);
	public abstract void setChannelListParameter(GetSetParameter ksp, int channelIndex, int itemIndex, float value);
	public abstract void setManualIntensity(int channel, int value);
	public abstract void start();
	public abstract void requestPulseShapes();
	public abstract void requestChannelSettings(final int channel, Callback<Boolean, Boolean> callback);
	
	/**
	 * Looks the shape up by name, stores its slot as the active pulse shape in the application
	 * data, then sends the same slot through setParameter; an unknown name returns false with
	 * nothing stored or sent.
	 */
	public boolean selectPulseShape(String shapeName) {
		PulseShape shape = qft.getAppData().getPulseShapeByName(shapeName);
		if (shape != null) {
			qft.getAppData().getActivePulseSettings().activePulseShape.set(shape.slot);
			setParameter(GetSetParameter.ACTIVE_PULSE_SHAPE, shape.slot);
			return true;
		}
		return false;
	}
	/**
	 * Issues twelve requests in a fixed order: the reference, value and result groups, each for
	 * pulse offset, high offset, feedback max offset and feedback pulse.
	 */
	public void requestTestValues(int channelIndex, LEDMode mode) {
		requestLedChannelParameter(GetSetParameter.REFERENCE_CFL_PULSE_OFFSET, channelIndex, mode);
		requestLedChannelParameter(GetSetParameter.REFERENCE_CFL_HIGH_OFFSET, channelIndex, mode);
		requestLedChannelParameter(GetSetParameter.REFERENCE_FEEDBACK_MAX_OFFSET, channelIndex, mode);
		requestLedChannelParameter(GetSetParameter.REFERENCE_FEEDBACK_PULSE, channelIndex, mode);
		requestLedChannelParameter(GetSetParameter.VALUE_CFL_PULSE_OFFSET, channelIndex, mode);
		requestLedChannelParameter(GetSetParameter.VALUE_CFL_HIGH_OFFSET, channelIndex, mode);
		requestLedChannelParameter(GetSetParameter.VALUE_FEEDBACK_MAX_OFFSET, channelIndex, mode);
		requestLedChannelParameter(GetSetParameter.VALUE_FEEDBACK_PULSE, channelIndex, mode);
		requestLedChannelParameter(GetSetParameter.RESULT_CFL_PULSE_OFFSET, channelIndex, mode);
		requestLedChannelParameter(GetSetParameter.RESULT_CFL_HIGH_OFFSET, channelIndex, mode);
		requestLedChannelParameter(GetSetParameter.RESULT_FEEDBACK_MAX_OFFSET, channelIndex, mode);
		requestLedChannelParameter(GetSetParameter.RESULT_FEEDBACK_PULSE, channelIndex, mode);
	}
	/**
	 * Repeats the twelve requests for each LED mode the channel offers, so two modes give 24
	 * requests and an empty list gives none.
	 */
	public void requestTestValues(int channelIndex) {
		for (LEDMode mode : qft.getAppData().getChannelSettings(channelIndex).getAvailableLEDModes()) {
			requestTestValues(channelIndex, mode);
		}
	}
	
}
