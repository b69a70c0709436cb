/*
 * Turns the application's parameter reads and writes into HID out reports for the flash device,
 * and runs the query sequence that loads the device state. init registers the report classes, and
 * the request and set methods build GetParamOutReport, SetParamOutReport or their block variants,
 * whose subkey carries a channel, LED-mode, calibration or packed list index. start sends a long
 * chain of requests; callbacks attached to some replies send follow-up requests.
 * requestChannelSettings leads into requestColorCalibration, and requestPulseShapes ends with
 * setInitialized once the active pulse shape answers. Firmware and hardware checks read the
 * versions held in app data at the moment each check runs.
 */
package de.talvatia.quantiflash;

import de.talvatia.common.Format;
import de.talvatia.hid.CallbackOutReport;
import de.talvatia.hid.InReport;
import de.talvatia.hid.OutReport;
import de.talvatia.model.VersionNumber;
import de.talvatia.quantiflash.hid.CommandInReport;
import de.talvatia.quantiflash.hid.CommandOutReport;
import de.talvatia.quantiflash.hid.GetBlockParamInReport;
import de.talvatia.quantiflash.hid.GetBlockParamOutReport;
import de.talvatia.quantiflash.hid.GetParamInReport;
import de.talvatia.quantiflash.hid.GetParamOutReport;
import de.talvatia.quantiflash.hid.GetSetParameter;
import de.talvatia.quantiflash.hid.ReadShapeDataInReport;
import de.talvatia.quantiflash.hid.ReadShapeDataOutReport;
import de.talvatia.quantiflash.hid.ReadShapeMetaInReport;
import de.talvatia.quantiflash.hid.ReadShapeMetaOutReport;
import de.talvatia.quantiflash.hid.SetBlockParamInReport;
import de.talvatia.quantiflash.hid.SetBlockParamOutReport;
import de.talvatia.quantiflash.hid.SetParamInReport;
import de.talvatia.quantiflash.hid.SetParamOutReport;
import de.talvatia.quantiflash.hid.WriteShapeDataInReport;
import de.talvatia.quantiflash.hid.WriteShapeDataOutReport;
import de.talvatia.quantiflash.hid.WriteShapeMetaInReport;
import de.talvatia.quantiflash.hid.WriteShapeMetaOutReport;
import de.talvatia.quantiflash.model.AppData;
import de.talvatia.quantiflash.model.Feature;
import de.talvatia.quantiflash.model.LEDControl;
import de.talvatia.quantiflash.model.LEDMode;

import java.util.Date;

import javafx.util.Callback;

public class QFConnector extends Connector
{
	final boolean useManualIntensityCompatFloatMode = false;
	/**
	 * Keeps the thread object in the superclass; every method here reaches app data through
	 * qft.getAppData().
	 */
	protected QFConnector(QuantiFlashThread qft)
	{
		super(qft);
	}

	/**
	 * Registers every get/set, command and pulse-shape report pair with ut; the four
	 * block-parameter classes are added only if supportBlockParams() is true when init runs, so
	 * that decision uses the device data present at that moment.
	 */
	@Override
	public void init()
	{
		// general commands
		ut.registerReportClass(new GetParamOutReport());
		ut.registerReportClass(new GetParamInReport());
		ut.registerReportClass(new SetParamOutReport());
		ut.registerReportClass(new SetParamInReport());
		ut.registerReportClass(new CommandOutReport());
		ut.registerReportClass(new CommandInReport());
		// Puls shape
		ut.registerReportClass(new ReadShapeMetaOutReport());
		ut.registerReportClass(new ReadShapeMetaInReport());
		ut.registerReportClass(new WriteShapeMetaOutReport());
		ut.registerReportClass(new WriteShapeMetaInReport());
		ut.registerReportClass(new ReadShapeDataOutReport());
		ut.registerReportClass(new ReadShapeDataInReport());
		ut.registerReportClass(new WriteShapeDataOutReport());
		ut.registerReportClass(new WriteShapeDataInReport());
		// block params
		if (supportBlockParams())
		{
			ut.registerReportClass(new GetBlockParamOutReport());
			ut.registerReportClass(new GetBlockParamInReport());
			ut.registerReportClass(new SetBlockParamOutReport());
			ut.registerReportClass(new SetBlockParamInReport());
		}
	}

	@Override
	public boolean supportBlockParams()
	{
		// True for protocol version 2 or for firmware of at least FW_V2_3; either condition alone
		// enables block access.
		return qft.getAppData().device.protocolVersion.get() == 2
				|| qft.getAppData().device.firmware.get().leastwise(Application.FW_V2_3);
	}

	/**
	 * get non subkey parameter
	 * 
	 * @param param
	 */
	@Override
	public void requestParameter(GetSetParameter param)
	{
		// Subkey 0 marks a parameter that has no subkey; no success or error callback is attached.
		ut.sendOutReport(new GetParamOutReport(param, 0));
	}

	/**
	 * get non subkey parameter and register callback on success
	 * 
	 * @param param
	 */
	@Override
	public void requestParameter(GetSetParameter param, CallbackOutReport onSuccess)
	{
		ut.sendOutReport(new GetParamOutReport(param, 0).setOnSuccess(onSuccess));
	}

	/**
	 * get subkey parameter
	 * 
	 * @param param
	 * @param subKey
	 */
	@Override
	public void requestSubkeyParameter(GetSetParameter param, int subKey)
	{
		ut.sendOutReport(new GetParamOutReport(param, subKey));
	}

	/**
	 * get subkey parameter in block access protocol if supported
	 * 
	 * @param param
	 * @param subKey
	 */
	@Override
	public void requestSubkeyBlockParameter(GetSetParameter param, int subKey)
	{
		// When block access is unsupported nothing is sent and no callback fires, so callers
		// cannot rely on an answer.
		if (supportBlockParams())
			ut.sendOutReport(new GetBlockParamOutReport(param, subKey));
	}

	/**
	 * get subkey parameter and register callback on success
	 * 
	 * @param param
	 * @param subKey
	 */
	@Override
	public void requestSubkeyParameter(GetSetParameter param, int subKey, CallbackOutReport onSuccess)
	{
		// Delegates with a null error callback, so a failed request triggers no handler here.
		requestSubkeyParameter(param, subKey, onSuccess, null);
	}

	/**
	 * get subkey parameter and register callbacks on success and on error
	 * 
	 * @param param
	 * @param subKey
	 * @param onSuccess
	 * @param onError
	 */
	@Override
	public void requestSubkeyParameter(GetSetParameter param, int subKey, CallbackOutReport onSuccess,
			CallbackOutReport onError)
	{
		ut.sendOutReport(new GetParamOutReport(param, subKey).setOnSuccess(onSuccess).setOnError(onError));
	}

	@Override
	public void requestChannelParameter(GetSetParameter param, int channel)
	{
		// The channel number is used unchanged as the subkey; requestChannelBlockParameter below
		// does the same through the block path.
		requestSubkeyParameter(param, channel);
	}

	@Override
	public void requestChannelBlockParameter(GetSetParameter param, int channel)
	{
		requestSubkeyBlockParameter(param, channel);
	}

	@Override
	public void requestLedChannelParameter(GetSetParameter param, int channel)
	{
		// Uses the two-byte subkey form with the channel in one byte and 0 in the LED-mode byte;
		// the cast keeps only the low 8 bits, so channel 300 would be sent as 44.
		ut.sendOutReport(new GetParamOutReport(param, (byte) channel, (byte) 0));
	}

	@Override
	public void requestLedChannelParameter(GetSetParameter param, int channel, LEDMode ledMode)
	{
		// The LED-mode byte is the result of translateChannelSubKeyLedMode for this channel and
		// mode, narrowed to a byte.
		ut.sendOutReport(new GetParamOutReport(param, (byte) channel,
				(byte) translateChannelSubKeyLedMode(channel, ledMode)));
	}

	@Override
	public void requestLedCalibrationParameter(GetSetParameter param, int calibration)
	{
		// Same two-byte layout as the channel variant, with the calibration index in place of the
		// channel.
		ut.sendOutReport(new GetParamOutReport(param, (byte) calibration, (byte) 0));
	}

	@Override
	public void requestLedCalibrationParameter(GetSetParameter param, int calibration, LEDMode ledMode)
	{
		ut.sendOutReport(new GetParamOutReport(param, (byte) calibration, (byte) translateCalibrationSubKeyLedMode(
				calibration, ledMode)));
	}

	@Override
	public void requestChannelListParameter(GetSetParameter param, int listIndex, int index)
	{
		// Packs listIndex into the low 16 bits and index into the high 16 bits; listIndex 2 with
		// index 5 gives 2 + 327680 = 327682. The two stay apart only while listIndex is below
		// 65536.
		ut.sendOutReport(new GetParamOutReport(param, listIndex + (index << 16)));
	}

	@Override
	public void requestManualIntensity(int channel)
	{
		// LED_MODE is always requested first. From FW_V2_3 the per-channel MANUAL_INTENSITY is
		// read. On older firmware the single PULSE_INTENSITY_LINEAR value is read, and only under
		// manual control; otherwise no intensity is requested at all.
		requestChannelParameter(GetSetParameter.LED_MODE, channel);
		if (qft.getAppData().device.firmware.get().leastwise(Application.FW_V2_3))
		{
			requestChannelParameter(GetSetParameter.MANUAL_INTENSITY, channel);
		}
		else if (qft.getAppData().getActivePulseSettings().ledControl.get().equals(LEDControl.MANUALLY))
		{
			requestParameter(GetSetParameter.PULSE_INTENSITY_LINEAR);
		}
	}

	/**
	 * 
	 * @param param
	 * @param content
	 */
	@Override
	public void setParameter(GetSetParameter param, int content)
	{
		// Integer write with subkey 0; the float overload below sends the same key with a float
		// payload.
		ut.sendOutReport(new SetParamOutReport(param, 0, content));
	}

	/**
	 * 
	 * @param param
	 * @param floatValue
	 */
	@Override
	public void setParameter(GetSetParameter param, float floatValue)
	{
		ut.sendOutReport(new SetParamOutReport(param, 0, floatValue));
	}

	/**
	 * 
	 * @param param
	 */
	@Override
	public void setParameter(GetSetParameter param, int content, CallbackOutReport onSuccess)
	{
		ut.sendOutReport(new SetParamOutReport(param, 0, content).setOnSuccess(onSuccess));
	}

	/**
	 * 
	 * @param param
	 */
	@Override
	public void setParameter(GetSetParameter param, float floatValue, CallbackOutReport onSuccess)
	{
		ut.sendOutReport(new SetParamOutReport(param, 0, floatValue).setOnSuccess(onSuccess));
	}

	/**
	 * 
	 * @param param
	 * @param subKey
	 * @param content
	 */
	@Override
	public void setSubkeyParameter(GetSetParameter param, int subKey, int content)
	{
		// Subkey writes reuse SetParamOutReport with the caller's subkey and no callbacks.
		ut.sendOutReport(new SetParamOutReport(param, subKey, content));
	}

	/**
	 * 
	 * @param param
	 * @param subKey
	 * @param floatValue
	 */
	@Override
	public void setSubkeyParameter(GetSetParameter param, int subKey, float floatValue)
	{
		ut.sendOutReport(new SetParamOutReport(param, subKey, floatValue));
	}

	/**
	 * 
	 * @param param
	 * @param subKey
	 * @param data
	 */
	@Override
	public void setSubkeyBlockParameter(GetSetParameter param, int subKey, String data)
	{
		// Like the block read, the write is dropped silently when block access is unsupported.
		if (supportBlockParams())
			ut.sendOutReport(new SetBlockParamOutReport(param, subKey, data));
	}

	@Override
	public void setChannelParameter(GetSetParameter param, int channel, int content)
	{
		// Channel writes are plain subkey writes with the channel as subkey.
		setSubkeyParameter(param, channel, content);
	}

	@Override
	public void setChannelParameter(GetSetParameter param, int channel, float floatValue)
	{
		setSubkeyParameter(param, channel, floatValue);
	}

	@Override
	public void setChannelBlockParameter(GetSetParameter param, int channel, String data)
	{
		setSubkeyBlockParameter(param, channel, data);
	}

	@Override
	public void setLedChannelParameter(GetSetParameter param, int channel, LEDMode ledMode, int content)
	{
		// Builds the same channel / LED-mode subkey bytes as requestLedChannelParameter, so a read
		// and a write with equal arguments address the same value.
		ut.sendOutReport(new SetParamOutReport(param, (byte) channel, (byte) translateChannelSubKeyLedMode(channel,
				ledMode), content));
	}

	@Override
	public void setLedChannelParameter(GetSetParameter param, int channel, LEDMode ledMode, float floatValue)
	{
		ut.sendOutReport(new SetParamOutReport(param, (byte) channel, (byte) translateChannelSubKeyLedMode(channel,
				ledMode), floatValue));
	}

	@Override
	public void setLedCalibrationParameter(GetSetParameter param, int calibration, LEDMode ledMode, int content)
	{
		ut.sendOutReport(new SetParamOutReport(param, (byte) calibration,
				(byte) translateCalibrationSubKeyLedMode(calibration, ledMode), content));
	}

	@Override
	public void setLedCalibrationParameter(GetSetParameter param, int calibration, LEDMode ledMode, float floatValue)
	{
		ut.sendOutReport(new SetParamOutReport(param, (byte) calibration,
				(byte) translateCalibrationSubKeyLedMode(calibration, ledMode), floatValue));
	}

	@Override
	public void setChannelListParameter(GetSetParameter param, int listIndex, int index, int content)
	{
		// Uses the same listIndex + (index << 16) packing as requestChannelListParameter.
		ut.sendOutReport(new SetParamOutReport(param, listIndex + (index << 16), content));
	}

	@Override
	public void setChannelListParameter(GetSetParameter param, int listIndex, int index, float floatValue)
	{
		ut.sendOutReport(new SetParamOutReport(param, listIndex + (index << 16), floatValue));
	}

	@Override
	public void setManualIntensity(int channel, int intensity)
	{
		// Non-null only when this call switched the control to manual, and in that case the
		// previous control mode is restored after the write.
		LEDControl ledControlBackup = null;
		if (!qft.getAppData().getActivePulseSettings().ledControl.get().equals(LEDControl.MANUALLY))
		{
			// Without the MANUAL_CONTROL feature the method returns before anything is sent or
			// changed.
			if (!qft.getAppData().device.isAllowedFeature(Feature.MANUAL_CONTROL))
				return;
			ledControlBackup = qft.getAppData().getActivePulseSettings().ledControl.get();
			// The local model and the device are both switched to MANUALLY (the enum ordinal is
			// the value written), and the setting is read back from the device.
			qft.getAppData().getActivePulseSettings().ledControl.set(LEDControl.MANUALLY);
			setParameter(GetSetParameter.LED_CONTROL, LEDControl.MANUALLY.ordinal());
			requestParameter(GetSetParameter.LED_CONTROL);
		}
		// The intensity write is sent after the switch to manual and before the restore. On
		// firmware below FW_V2_3 the channel is ignored and the intensity goes out as the float
		// PULSE_INTENSITY_LINEAR.
		if (qft.getAppData().device.firmware.get().leastwise(Application.FW_V2_3))
		{
			setChannelParameter(GetSetParameter.MANUAL_INTENSITY, channel, intensity);
		}
		else
		{
			setParameter(GetSetParameter.PULSE_INTENSITY_LINEAR, (float) intensity);
		}
		if (ledControlBackup != null)
		{
			// Restores the saved control mode in the model and on the device, then reads it back
			// so both agree.
			qft.getAppData().getActivePulseSettings().ledControl.set(ledControlBackup);
			setParameter(GetSetParameter.LED_CONTROL, ledControlBackup.ordinal());
			requestParameter(GetSetParameter.LED_CONTROL);
		}
	}

	@Override
	public void start()
	{
		// Requests are issued in the order written here; version-gated blocks use the firmware
		// already in app data, not the reply to the FIRMWARE_VERSION request sent below.
		final AppData appData = qft.getAppData();

		// now get everything from the device...

		// firmware version
		requestParameter(GetSetParameter.STATUS);
		requestParameter(GetSetParameter.FIRMWARE_VERSION);
		// The reply callback requests TRIGGER_SOURCE only when the reported hardware version is at
		// least HW_V3_0 and the firmware is at least FW_V2_0.
		requestParameter(GetSetParameter.HARDWARE_VERSION, new CallbackOutReport()
		{
			@Override
			public Integer call(OutReport originalReport, InReport response) throws Exception
			{
				if (response instanceof GetParamInReport)
				{
					GetParamInReport generalResponse = (GetParamInReport) response;
					if (generalResponse.getKey().equals(GetSetParameter.HARDWARE_VERSION))
					{
						if (new VersionNumber(generalResponse.getValueInt()).leastwise(Application.HW_V3_0)
								&& appData.device.firmware.get().leastwise(Application.FW_V2_0))
							requestParameter(GetSetParameter.TRIGGER_SOURCE);
					}
				}
				return null;
			}
		});
		requestParameter(GetSetParameter.SERIAL);
		requestParameter(GetSetParameter.MAINBOARD_VERSION);
		requestParameter(GetSetParameter.LEDCARD_VERSION);
		requestParameter(GetSetParameter.FRONTPANEL_VERSION);
		requestParameter(GetSetParameter.HARDWARE_CONFIGURATION);
		// Requests FEATURES_AVAILABLE once for each subkey 0 to MAX_POTS - 1.
		final int maxPots = Feature.MAX_POTS;
		for (int i = 0; i < maxPots; i++)
			requestSubkeyParameter(GetSetParameter.FEATURES_AVAILABLE, i);
		requestParameter(GetSetParameter.CALIBRATION_VALID);
		// CALIBRATION_VALID is requested just before, and the callback acts only when app data
		// holds calibrationValid == 1. If the converted expiry date is already in the past, the
		// callback writes 0 to CALIBRATION_VALID and reads it back.
		requestParameter(GetSetParameter.CALIBRATION_VALID_UNTIL, new CallbackOutReport()
		{
			@Override
			public Integer call(OutReport originalReport, InReport response) throws Exception
			{
				if (response instanceof GetParamInReport && appData.device.calibrationValid.get() == 1)
				{
					GetParamInReport generalResponse = (GetParamInReport) response;
					Date validUntil = Format.convertDate(generalResponse.getValueInt());
					if (new Date().after(validUntil))
					{
						// disable calibration
						setParameter(GetSetParameter.CALIBRATION_VALID, 0);
						requestParameter(GetSetParameter.CALIBRATION_VALID);
					}
				}
				return null;
			}
		});
		requestParameter(GetSetParameter.ACTIVE_CHANNEL);
		// calibration Date and Time
		if (appData.device.firmware.get().leastwise(Application.FW_V2_1))
		{
			requestParameter(GetSetParameter.CALIBRATION_DATE);
			requestParameter(GetSetParameter.CALIBRATION_TIME);
		}

		// color calibration
		if (appData.device.firmware.get().leastwise(Application.FW_V2_2))
			requestParameter(GetSetParameter.AVAILABLE_COLOR_CALIBRATIONS);

		// channels
		if (appData.device.firmware.get().leastwise(Application.FW_V2_3))
		{
			// MAX_PARAM takes the numeric id of another parameter as subkey, so this reads the
			// upper bound for AVAILABLE_CHANNELS.
			requestSubkeyParameter(GetSetParameter.MAX_PARAM, GetSetParameter.AVAILABLE_CHANNELS.getNumVal());
			requestParameter(GetSetParameter.AVAILABLE_CHANNELS);
			requestParameter(GetSetParameter.ENABLED_CHANNELS);
		}
		// TRIGGER_OUTPUT exists only from FW_V2_4_1413 onward.
		if (appData.device.firmware.get().leastwise(Application.FW_V2_4_1413))
		{
			requestParameter(GetSetParameter.TRIGGER_OUTPUT);
		}

		// get ledControl
		requestParameter(GetSetParameter.LED_CONTROL);
		// get ledMode
		requestParameter(GetSetParameter.LED_MODE);
		// getPulseRates
		requestParameter(GetSetParameter.PULSE_INTENSITY_LINEAR);
		requestParameter(GetSetParameter.PULSE_INTENSITY_LOG);
		requestParameter(GetSetParameter.COUNT_RATE);
		requestParameter(GetSetParameter.PULSE_DURATION);
		// get trigger settings and maximum allowed auto intensity
		requestParameter(GetSetParameter.TRIGGER_INTENSITY);
		requestParameter(GetSetParameter.RESET_TIMER);
		requestParameter(GetSetParameter.TRIGGER_OFFSET);
		requestParameter(GetSetParameter.MAX_AUTO_INTENSITY_LINEAR);
		if (appData.device.firmware.get().leastwise(Application.FW_V1_4))
		{
			// min and max of the pulse parameters
			requestSubkeyParameter(GetSetParameter.MIN_PARAM, GetSetParameter.PULSE_INTENSITY_LINEAR.getNumVal());
			requestSubkeyParameter(GetSetParameter.MAX_PARAM, GetSetParameter.PULSE_INTENSITY_LINEAR.getNumVal());
			requestSubkeyParameter(GetSetParameter.MIN_PARAM, GetSetParameter.COUNT_RATE.getNumVal());
			requestSubkeyParameter(GetSetParameter.MAX_PARAM, GetSetParameter.COUNT_RATE.getNumVal());
			requestSubkeyParameter(GetSetParameter.MIN_PARAM, GetSetParameter.PULSE_DURATION.getNumVal());
			requestSubkeyParameter(GetSetParameter.MAX_PARAM, GetSetParameter.PULSE_DURATION.getNumVal());
			requestSubkeyParameter(GetSetParameter.MIN_PARAM, GetSetParameter.PULSE_INTENSITY_LOG.getNumVal());
			requestSubkeyParameter(GetSetParameter.MAX_PARAM, GetSetParameter.PULSE_INTENSITY_LOG.getNumVal());
			requestParameter(GetSetParameter.MAX_POSSIBLE_DURATION);
			requestParameter(GetSetParameter.MAX_POSSIBLE_REPETITION);
		}
		// After display intensity, only channel 0's settings are fetched, with no completion
		// callback. The pulse-shape load comes last because its chain is what marks the connector
		// initialized.
		requestParameter(GetSetParameter.DISPLAY_INTENSITY);

		// get all channel related information
		requestChannelSettings(0, null);

		// load pulse shapes dictionary
		requestPulseShapes();
	}

	@Override
	public void requestPulseShapes()
	{
		// PULSES_AVAILABLE is read as a bit mask of shape slots; for a mask of 0x0005, metadata is
		// read for shapes 0 and 2.
		requestParameter(GetSetParameter.PULSES_AVAILABLE, new CallbackOutReport()
		{
			@Override
			public Integer call(OutReport originalReport, InReport response) throws Exception
			{
				if (response instanceof GetParamInReport)
				{
					GetParamInReport generalResponse = (GetParamInReport) response;
					// Only the low 16 bits are examined, so at most 16 shape slots are queried.
					for (byte i = 0; i < 16; i++)
					{
						if ((generalResponse.getValueInt() & 1 << i) != 0)
						{
							ut.sendOutReport(new ReadShapeMetaOutReport(i));
						}
					}
					// setInitialized runs on any reply to ACTIVE_PULSE_SHAPE. If the
					// PULSES_AVAILABLE reply is not a GetParamInReport, this request is never sent
					// and initialization is never marked.
					requestParameter(GetSetParameter.ACTIVE_PULSE_SHAPE, new CallbackOutReport()
					{
						@Override
						public Integer call(OutReport originalReport, InReport response) throws Exception
						{
							// final setup
							setInitialized();
							return null;
						}
					});
				}
				return null;
			}
		});
	}

	@Override
	public void requestChannelSettings(final int channel, final Callback<Boolean, Boolean> callback)
	{
		// The short form requests only the reduced set (allData false).
		requestChannelSettings(channel, false, callback);
	}

	/**
	 * allData true requests every LED-mode and calibration-table value, whatever the control mode
	 * or access mode. The callback is invoked only at the end of the calibration-table chain in
	 * requestColorCalibration.
	 */
	public void requestChannelSettings(final int channel, final boolean allData,
			final Callback<Boolean, Boolean> callback)
	{
		final AppData appData = qft.getAppData();

		if (appData.device.firmware.get().leastwise(Application.FW_V2_2))
		{
			// ALC_FACTOR exists from FW_V2_2 and is requested in every mode.
			requestChannelParameter(GetSetParameter.ALC_FACTOR, channel);
		}

		// only when manually controlled
		if (allData || appData.getActivePulseSettings().ledControl.get().equals(LEDControl.MANUALLY))
		{
			requestChannelParameter(GetSetParameter.LED_MODE, channel);
			requestManualIntensity(channel);
			// The per-mode potentiometer and offset values are read only in service mode or with
			// allData, looping over the LED modes that app data lists as available for this
			// channel.
			if (allData || Application.getInstance().appMode.isMode(AccessMode.SERVICE))
			{
				// get all possible params
				for (LEDMode ledMode : appData.getChannelSettings(channel).getAvailableLEDModes())
				{
					requestLedChannelParameter(GetSetParameter.PULSE_OFFSET, channel, ledMode);
					requestLedChannelParameter(GetSetParameter.PHOTODIODE_POTI, channel, ledMode);
					requestLedChannelParameter(GetSetParameter.FEEDBACK_POTI, channel, ledMode);
					// The reference values need both allData and FW_V2_5; service mode alone does
					// not request them.
					if (allData && appData.device.firmware.get().leastwise(Application.FW_V2_5))
					{
						requestLedChannelParameter(GetSetParameter.REFERENCE_CFL_PULSE_OFFSET, channel, ledMode);
						requestLedChannelParameter(GetSetParameter.REFERENCE_CFL_HIGH_OFFSET, channel, ledMode);
						requestLedChannelParameter(GetSetParameter.REFERENCE_FEEDBACK_MAX_OFFSET, channel, ledMode);
						requestLedChannelParameter(GetSetParameter.REFERENCE_FEEDBACK_PULSE, channel, ledMode);
					}
				}
			}
		}

		if (appData.device.firmware.get().leastwise(Application.FW_V2_1))
		{

			// From FW_V2_1 the active color calibration is asked first, and its reply selects the
			// calibration index.
			requestSubkeyParameter(GetSetParameter.ACTIVE_COLOR_CALIBRATION, channel, new CallbackOutReport()
			{
				@Override
				public Integer call(OutReport originalReport, InReport response) throws Exception
				{
					if (response instanceof GetParamInReport)
					{
						GetParamInReport generalResponse = (GetParamInReport) response;
						int calibdata = generalResponse.getValueInt();
						// A reply outside 0 to 9 stops here, so requestColorCalibration is not
						// reached and the caller's callback is never invoked.
						if (calibdata < 0 || calibdata >= 10)
							return null;

						requestColorCalibration(channel, calibdata, allData, callback);
						return null;
					}
					return null;
				}
			});
		}
		else
		{
			// Firmware before FW_V2_1 always uses calibration 0.
			requestColorCalibration(channel, 0, allData, callback);
		}
	}

	public void requestColorCalibration(final int channel, final int calibLed, final boolean allData,
			final Callback<Boolean, Boolean> callback)
	{
		final AppData appData = qft.getAppData();

		// The LED-mode calibration values are requested only under manual control or allData, and
		// only for calibLed 0 to 9; CALIB_TABLE_LENGTH below is requested in every case.
		if ((allData || appData.getActivePulseSettings().ledControl.get().equals(LEDControl.MANUALLY))
				&& calibLed >= 0 && calibLed < 10)
		{
			// only service mode
			if (allData || Application.getInstance().appMode.isMode(AccessMode.SERVICE))
			{
				if (appData.device.firmware.get().leastwise(Application.FW_V2_3))
				{
					// CALIBRATION_CHANNEL is keyed by the calibration index, not the channel, and
					// needs FW_V2_3.
					requestSubkeyParameter(GetSetParameter.CALIBRATION_CHANNEL, calibLed);
				}
			}
			// get all possible params
			for (LEDMode ledMode : appData.getChannelSettings(channel).getAvailableLEDModes())
			{
				requestLedCalibrationParameter(GetSetParameter.AUTO_PARAM_MAX_DIGIT, calibLed, ledMode);
				requestLedCalibrationParameter(GetSetParameter.AUTO_PARAM_MAX_VOLTAGE, calibLed, ledMode);
				// PARAM_MIN_DIGIT exists from FW_V1_4; the slope and A0 to A2 coefficients below
				// are service-mode or allData values.
				if (appData.device.firmware.get().leastwise(Application.FW_V1_4))
					requestLedCalibrationParameter(GetSetParameter.PARAM_MIN_DIGIT, calibLed, ledMode);
				// only service mode
				if (allData || Application.getInstance().appMode.isMode(AccessMode.SERVICE))
				{
					requestLedCalibrationParameter(GetSetParameter.AUTO_PARAM_SLOPE, calibLed, ledMode);
					if (appData.device.firmware.get().leastwise(Application.FW_V2_1))
					{
						requestLedCalibrationParameter(GetSetParameter.AUTO_PARAM_A0, calibLed, ledMode);
						requestLedCalibrationParameter(GetSetParameter.AUTO_PARAM_A1, calibLed, ledMode);
						requestLedCalibrationParameter(GetSetParameter.AUTO_PARAM_A2, calibLed, ledMode);
					}
				}
			}
		}

		// The success callback follows up with the table details; the error callback refreshes
		// calibration validity and reports false to the caller.
		requestSubkeyParameter(GetSetParameter.CALIB_TABLE_LENGTH, channel, new CallbackOutReport()
		{
			@Override
			public Integer call(OutReport originalReport, InReport response) throws Exception
			{
				// CALIB_TABLE_ACTIVE and the valid-current range are requested on every successful
				// length reply, gated only by firmware.
				if (appData.device.firmware.get().leastwise(Application.FW_V1_4))
					requestChannelParameter(GetSetParameter.CALIB_TABLE_ACTIVE, channel);
				if (appData.device.firmware.get().leastwise(Application.FW_V1_5))
				{
					requestChannelParameter(GetSetParameter.MIN_VALID_CURRENT_FL, channel);
					requestChannelParameter(GetSetParameter.MAX_VALID_CURRENT_FL, channel);
				}
				if (allData)
				{
					// The reply is cast to GetParamInReport and its value is the number of table
					// rows. Each row i is read with the channel as listIndex and i as index, so
					// row 3 of channel 1 uses subkey 1 + (3 << 16).
					int length = ((GetParamInReport) response).getValueInt();
					for (int i = 0; i < length; i++)
					{
						requestChannelListParameter(GetSetParameter.CALIB_TABLE_INTENSITY, channel, i);
						// CALIB_TABLE_DURATION_FACTOR is read only for firmware below FW_V2_2.
						if (!appData.device.firmware.get().leastwise(Application.FW_V2_2))
							requestChannelListParameter(GetSetParameter.CALIB_TABLE_DURATION_FACTOR, channel, i);
						requestChannelListParameter(GetSetParameter.CALIB_TABLE_PULSE_OFFSET, channel, i);
						requestChannelListParameter(GetSetParameter.CALIB_TABLE_PHOTODIODE_POTI, channel, i);
						requestChannelListParameter(GetSetParameter.CALIB_TABLE_FEEDBACK_POTI, channel, i);
						if (appData.device.firmware.get().leastwise(Application.FW_V1_5))
							requestChannelListParameter(GetSetParameter.USER_PULSE_OFFSET_DELTA, channel, i);
					}
					requestChannelParameter(GetSetParameter.CALIB_TABLE_CRC, channel);
					requestParameter(GetSetParameter.CALIBRATION_VALID_UNTIL);
					// The caller's callback gets true once the CALIBRATION_VALID reply arrives,
					// after all row requests have been sent. Without allData the success path
					// never calls the callback.
					requestParameter(GetSetParameter.CALIBRATION_VALID, new CallbackOutReport()
					{
						@Override
						public Integer call(OutReport originalReport, InReport response) throws Exception
						{
							if (callback != null)
								callback.call(true);
							return null;
						}
					});
				}
				return null;
			}
		}, new CallbackOutReport()
		{
			@Override
			public Integer call(OutReport originalReport, InReport response) throws Exception
			{
				// On a failed length request the validity is still refreshed, and the callback
				// receives false whether or not allData was set.
				requestParameter(GetSetParameter.CALIBRATION_VALID_UNTIL);
				requestParameter(GetSetParameter.CALIBRATION_VALID, new CallbackOutReport()
				{
					@Override
					public Integer call(OutReport originalReport, InReport response) throws Exception
					{
						if (callback != null)
							callback.call(false);
						return null;
					}
				});
				return null;
			}
		});
	}
}
