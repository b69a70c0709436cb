/*
 * Turns parsed SCPI remote-control commands into reads and writes on the application's device
 * model, and into parameter writes and read-back requests sent to the connected controller. The
 * constructor registers one handler per ScpiCommand pattern with the inherited parser. Each
 * handler first checks the parameter count and then switches on its command. Queries build an
 * SCPIResult from AppData. Settings are checked against the model's valid ranges, written to
 * AppData, pushed through the Connector and usually requested back. Failures are never thrown:
 * they are added to the inherited eventQueue and the handler returns null, so a client collects
 * them later with the error query. Channel and bank numbers come from 1-based numeric header
 * suffixes.
 */
package de.talvatia.quantiflash.scpi;

import com.valberix.parser.ExtSCPIParserJ7;
import com.valberix.parser.SCPICommandHandler;
import com.valberix.parser.SCPIResult;

import de.talvatia.common.Format;
import de.talvatia.quantiflash.AccessMode;
import de.talvatia.quantiflash.Application;
import de.talvatia.quantiflash.Connector;
import de.talvatia.quantiflash.QuantiFlashThread;
import de.talvatia.quantiflash.hid.Command;
import de.talvatia.quantiflash.hid.CommandOutReport;
import de.talvatia.quantiflash.hid.GetSetParameter;
import de.talvatia.quantiflash.model.AppData;
import de.talvatia.quantiflash.model.CalibrationLedAutoParam;
import de.talvatia.quantiflash.model.Capability;
import de.talvatia.quantiflash.model.ChannelSettings;
import de.talvatia.quantiflash.model.ChannelSettings.LedParam;
import de.talvatia.quantiflash.model.DeviceData;
import de.talvatia.quantiflash.model.Feature;
import de.talvatia.quantiflash.model.LEDControl;
import de.talvatia.quantiflash.model.LEDMode;
import de.talvatia.scpi.DefaultScpiChoice;
import de.talvatia.scpi.ISCPIEventType;
import de.talvatia.scpi.SCPIEventType;
import de.talvatia.scpi.SCPIHandler;
import de.talvatia.scpi.ScpiBaseUnit;
import de.talvatia.scpi.ScpiErrorType;
import de.talvatia.scpi.ScpiEvent;
import de.talvatia.scpi.ScpiNumericValue;

public class QuantiflashSCPIHandler extends SCPIHandler
{
	/**
	 * Gives access to AppData, the Connector, the USB thread and the channel self-test control.
	 * Handlers read it on every call, so each command sees the current connection and model state.
	 */
	private QuantiFlashThread qft;

	public QuantiflashSCPIHandler(QuantiFlashThread qft)
	{
		// The parser must exist before the loop below registers handlers on the inherited parser
		// field.
		super(new ExtSCPIParserJ7());
		this.qft = qft;
		// Registers one handler per enum constant, each bound to its own command. When the parser
		// matches a pattern, the call therefore lands in that command's branch of the switch.
		for (ScpiCommand scpiCommand : ScpiCommand.values())
		{
			parser.addHandler(scpiCommand.pattern, new QFSCPICommandHandler(scpiCommand));
		}
	}

	/**
	 * Builds eight comma-separated fields for one LED parameter set, as four result/value pairs in
	 * this order: high offset, pulse offset, feedback pulse and feedback max offset. Results are
	 * floats passed through Format.formatFloat with 3 as the extra argument. Values are appended
	 * as they are.
	 */
	private String createTestResultList(LedParam ledParam)
	{
		StringBuilder builder = new StringBuilder();
		builder.append(Format.formatFloat(ledParam.resultCflHighOffset.get(), 3)).append(",");
		builder.append(ledParam.valueCflHighOffset.get()).append(",");
		builder.append(Format.formatFloat(ledParam.resultCflPulseOffset.get(), 3)).append(",");
		builder.append(ledParam.valueCflPulseOffset.get()).append(",");
		builder.append(Format.formatFloat(ledParam.resultFeedbackPulse.get(), 3)).append(",");
		builder.append(ledParam.valueFeedbackPulse.get()).append(",");
		builder.append(Format.formatFloat(ledParam.resultFeedbackMaxOffset.get(), 3)).append(",");
		// The last field has no trailing comma, so the caller can join several banks with a single
		// separator between lists.
		builder.append(ledParam.valueFeedbackMaxOffset.get());
		return builder.toString();
	}

	/**
	 * A non-static inner class, so each handler reaches qft and the inherited eventQueue and ESR
	 * of the enclosing handler.
	 */
	class QFSCPICommandHandler implements SCPICommandHandler
	{
		/**
		 * Fixed at construction and used to select the branch in handle.
		 */
		private ScpiCommand cmd;

		QFSCPICommandHandler(ScpiCommand cmd)
		{
			this.cmd = cmd;
		}

		@Override
		public SCPIResult handle(String params[])
		{
			// Forwards with a null suffix array. Commands that read prefixInt therefore rely on
			// the parser calling the two-argument form when the header carries numeric suffixes.
			return handle(null, params);
		}

		@Override
		public SCPIResult handle(Integer prefixInt[], String params[])
		{
			// Fetched once per call, and every branch below uses these same instances.
			AppData appData = qft.getAppData();
			Connector connector = qft.getConnector();

			// requiredParams is the lower bound. For example, a command that needs one parameter
			// but receives none queues MISSING_PARAMETER and returns null without touching the
			// device.
			if (params.length < cmd.requiredParams)
			{
				eventQueue.add(ScpiErrorType.MISSING_PARAMETER);
				return null;
			}
			// A null params spec means the command declares no parameter list, and then no upper
			// bound is checked.
			if (cmd.params != null && params.length > cmd.params.length)
			{
				eventQueue.add(ScpiErrorType.PARAMETER_NOT_ALLOWED);
				return null;
			}
			// Stays null when no parameter was given. Queries treat null as "report the current
			// value" and otherwise compare it against the MIN/MAX choices.
			String param0 = null;
			if (params.length > 0)
			{
				param0 = params[0];
			}
			switch (cmd)
			{
				case TEST_CHANNEL_INIT:
				case TEST_CHANNEL_ABORT:
				case TEST_CHANNEL_RESULT_Q:
				case TEST_CHANNEL_RESULT_APPLY:
				case TEST_CHANNEL_BANK_RESULT_Q:
				{
					// The first header suffix is the 1-based channel number, and it must lie
					// within the channel settings list. For example, with four channels, suffix 3
					// passes and becomes index 2, while suffix 5 queues a header error.
					int channelNo = prefixInt[0];
					if (channelNo < 1 || channelNo > appData.device.channels.settings.size())
					{
						eventQueue.add(new ScpiEvent(ScpiErrorType.COMMAND_HEADER_ERROR, "Channel " + channelNo + " not available"));
						break;
					}
					// AppData and the Connector address channels by 0-based index.
					int ch = (channelNo - 1);
					ChannelSettings channelSettings = appData.getChannelSettings(ch);

					switch (cmd)
					{
						case TEST_CHANNEL_INIT:
							qft.runChannelSelfTests(ch, false, true, null);
							break;

						case TEST_CHANNEL_ABORT:
							qft.abortChannelSelfTests(ch);
							break;

						case TEST_CHANNEL_RESULT_Q:
						{
							StringBuilder builder = new StringBuilder();
							// Walks banks 1 to ledQuantity and maps each bank number to its
							// LEDMode to pick the parameter set. With three banks the reply holds
							// three lists of eight fields, 24 values in all, joined by commas.
							for (int ledNo = 1; ledNo <= channelSettings.ledQuantity; ledNo++)
							{
								LEDMode ledMode = channelSettings.translateHIDSubKeyLedValue(ledNo);
								if (builder.length() > 0)
								{
									builder.append(",");
								}
								builder.append(createTestResultList(channelSettings.getLedParam(ledMode)));
							}
							return new SCPIResult(builder.toString());
						}

						case TEST_CHANNEL_RESULT_APPLY:
							// The controller is told first to take the channel's test values as
							// reference. The request that follows reads the values back so the
							// model reflects the device afterwards.
							qft.getUSBThread().sendOutReport(new CommandOutReport(Command.APPLY_TEST_CHANNEL_VALUES_AS_REF, new int[]
							{
									ch
							}));
							connector.requestTestValues(ch);
							break;

						case TEST_CHANNEL_BANK_RESULT_Q:
						{
							// The bank number comes from the second header suffix. Without it, no
							// parameter set can be picked, so a header error is queued.
							if (prefixInt.length < 2)
							{
								eventQueue.add(new ScpiEvent(ScpiErrorType.COMMAND_HEADER_ERROR, "Undefined Bank"));
								break;
							}
							int ledNo = prefixInt[1];
							if (ledNo < 1 || ledNo > channelSettings.ledQuantity)
							{
								eventQueue.add(new ScpiEvent(ScpiErrorType.COMMAND_HEADER_ERROR, "Bank " + ledNo + " not available"));
								break;
							}
							// The bank number is checked against 1 to ledQuantity above before it
							// is translated into an LEDMode.
							LEDMode ledMode = channelSettings.translateHIDSubKeyLedValue(ledNo);
							return new SCPIResult(createTestResultList(channelSettings.getLedParam(ledMode)));
						}

						default:
							break;
					}
					// The inner switch's break only leaves that switch, so this break is needed to
					// reach the shared return null at the end.
					break;
				}

				case IDN:
				{
					DeviceData data = null;
					// When disconnected, data stays null and the reply keeps its four
					// comma-separated fields but leaves the last three empty.
					if (qft.isConnected())
					{
						data = qft.getAppData().device;
					}
					if (data != null)
					{
						// The product id from the device data selects the Device entry whose name
						// fills the second field.
						Application.Device device = Application.Device.getDeviceOfId(data.productId.get());
						return new SCPIResult("Example Corp," + device.getName() + "," + data.serial.get() + ","
								+ data.firmware.get().toString());
					}
					return new SCPIResult("Example Corp,,,");
				}
				case STB:
				{
					// bit 2: error queue not empty, bit 5: event status register set
					int errorBit = (eventQueue.isEmpty() ? 0 : 1) << 2;
					// Combines the two flags into one number. For example, a non-empty error queue
					// with a non-zero ESR gives 4 + 32 = 36, and an empty queue with ESR 0 gives
					// 0.
					int esrBit = ESR.get() == 0 ? 0 : 1;
					return new SCPIResult("" + (errorBit + (esrBit << 5)));
				}
				case ESR:
					// Reads and clears the register in one step, so a second query returns 0
					// unless new events have set bits in the meantime.
					return new SCPIResult("" + ESR.getAndSet(0));
				case SYST_VERS:
					return new SCPIResult("1990.0");
				case SYST_ERR:
				{
					// Each query removes and reports one queued event from the head of the queue.
					// When the queue is empty, the no-event string is returned instead.
					if (!eventQueue.isEmpty())
					{
						ISCPIEventType type = eventQueue.remove();
						return new SCPIResult(type.getResultString());
					}
					return new SCPIResult(SCPIEventType.NO_EVENT.getResultString());
				}

				case CONT_MODE_Q:
				{
					// Devices without the AUTOMATIC_MODE capability reject both the control-mode
					// query and the control-mode setting in the same way.
					if (!appData.device.hasCapability(Capability.AUTOMATIC_MODE))
					{
						eventQueue.add(new ScpiEvent(ScpiErrorType.HARDWARE_MISSING, "Control Mode not available"));
						break;
					}
					// choices[0] answers for AUTOMATIC and choices[1] for MANUALLY. Any other
					// LEDControl value is reported as an execution error instead of a reply.
					if (appData.getActivePulseSettings().ledControl.get().equals(LEDControl.AUTOMATIC))
					{
						return new SCPIResult(QuantiflashScpiChoice.CONT_MODE.choices[0]);
					}
					else if (appData.getActivePulseSettings().ledControl.get().equals(LEDControl.MANUALLY))
					{
						return new SCPIResult(QuantiflashScpiChoice.CONT_MODE.choices[1]);
					}
					eventQueue.add(new ScpiEvent(ScpiErrorType.EXECUTION_ERROR, "Undefined Control Mode"));
					break;
				}
				case CONT_MODE:
				{
					if (!appData.device.hasCapability(Capability.AUTOMATIC_MODE))
					{
						eventQueue.add(new ScpiEvent(ScpiErrorType.HARDWARE_MISSING, "Control Mode not available"));
						break;
					}
					LEDControl value = null;
					// Accepts "automatic" or "auto" case-insensitively, and "manually", "manual"
					// or "man" for manual mode. Manual mode additionally needs the MANUAL_CONTROL
					// feature to be allowed.
					if (param0.equalsIgnoreCase("automatic") || param0.equalsIgnoreCase("auto"))
					{
						value = LEDControl.AUTOMATIC;
					}
					else
					{
						if (param0.equalsIgnoreCase("manually") || param0.equalsIgnoreCase("manual") || param0.equalsIgnoreCase("man"))
						{
							if (appData.device.isAllowedFeature(Feature.MANUAL_CONTROL))
							{
								value = LEDControl.MANUALLY;
							}
							else
							{
								eventQueue.add(new ScpiEvent(ScpiErrorType.EXECUTION_ERROR, "Feature not activated"));
							}
						}
						else
						{
							eventQueue.add(new ScpiEvent(ScpiErrorType.ILLEGAL_PARAMETER_VALUE, "Unknown choice " + param0));
						}
					}
					// value stays null for rejected input, so nothing is written. An unchanged
					// mode is also skipped, which avoids sending the controller a redundant write
					// and its read-backs.
					if (value != null && !value.equals(appData.getActivePulseSettings().ledControl.get()))
					{
						appData.getActivePulseSettings().ledControl.set(value);
						appData.getActivePulseSettings().updateLastMillisec();
						// update the controller
						connector.setParameter(GetSetParameter.LED_CONTROL, value.ordinal());
						// After the write, the control mode and both intensity forms are requested
						// back so the model holds the device's values. In manual mode the active
						// channel's manual intensity is fetched as well.
						connector.requestParameter(GetSetParameter.LED_CONTROL);
						connector.requestParameter(GetSetParameter.PULSE_INTENSITY_LINEAR);
						connector.requestParameter(GetSetParameter.PULSE_INTENSITY_LOG);
						if (value.equals(LEDControl.MANUALLY))
						{
							connector.requestManualIntensity(appData.device.activeChannel.get());
						}
					}
					break;
				}

				case POWER_LEV:
				{
					// Parsed according to the command's first parameter spec. An unparsable value
					// queues a numeric data error and nothing is sent.
					ScpiNumericValue value = cmd.params[0].parseNumeric(param0);
					if (value == null)
					{
						eventQueue.add(new ScpiEvent(ScpiErrorType.NUMERIC_DATA_ERROR, param0));
						break;
					}
					// Only automatic mode accepts a level. Manual mode queues a settings conflict,
					// and any other control value does nothing.
					if (appData.getActivePulseSettings().ledControl.get().equals(LEDControl.AUTOMATIC))
					{
						float newValue = value.baseValue.floatValue();
						// A plain number is taken as a linear intensity and checked against the
						// linear property's own valid range.
						if (value.unit == null)
						{
							if (newValue >= appData.getActivePulseSettings().pulseIntensityLinear.getValidMin()
									&& newValue <= appData.getActivePulseSettings().pulseIntensityLinear.getValidMax())
							{
								appData.getActivePulseSettings().pulseIntensityLinear.set(newValue);
								connector.setParameter(GetSetParameter.PULSE_INTENSITY_LINEAR, newValue);
							}
							else
							{
								eventQueue.add(new ScpiEvent(ScpiErrorType.ILLEGAL_PARAMETER_VALUE, param0));
							}
						}
						else if (value.unit.equals(ScpiBaseUnit.DB))
						{
							// A dB value is checked against the logarithmic intensity's valid
							// range and written to that property instead.
							if (newValue >= appData.getActivePulseSettings().pulseIntensityLog.getValidMin()
									&& newValue <= appData.getActivePulseSettings().pulseIntensityLog.getValidMax())
							{
								appData.getActivePulseSettings().pulseIntensityLog.set(newValue);
								connector.setParameter(GetSetParameter.PULSE_INTENSITY_LOG, newValue);
							}
							else
							{
								eventQueue.add(new ScpiEvent(ScpiErrorType.ILLEGAL_PARAMETER_VALUE, param0));
							}
						}
						else if (value.unit.equals(ScpiBaseUnit.PCT))
						{
							// A percentage is scaled onto the linear range's maximum. For example,
							// 50 PCT with a valid maximum of 200 becomes 100.
							if (newValue >= 0f && newValue <= 100f)
							{
								float linear = newValue / 100f * appData.getActivePulseSettings().pulseIntensityLinear.getValidMax();
								appData.getActivePulseSettings().pulseIntensityLinear.set(linear);
								connector.setParameter(GetSetParameter.PULSE_INTENSITY_LINEAR, linear);
							}
							else
							{
								eventQueue.add(new ScpiEvent(ScpiErrorType.ILLEGAL_PARAMETER_VALUE, param0));
							}
						}
						else if (value.unit.equals(ScpiBaseUnit.PPM))
						{
							// Parts per million scale the same way. For example, 250000 PPM with a
							// maximum of 200 becomes 50.
							if (newValue >= 0f && newValue <= 1E06f)
							{
								float linear = newValue / 1E06f * appData.getActivePulseSettings().pulseIntensityLinear.getValidMax();
								appData.getActivePulseSettings().pulseIntensityLinear.set(linear);
								connector.setParameter(GetSetParameter.PULSE_INTENSITY_LINEAR, linear);
							}
							else
							{
								eventQueue.add(new ScpiEvent(ScpiErrorType.ILLEGAL_PARAMETER_VALUE, param0));
							}
						}
						else
						{
							eventQueue.add(new ScpiEvent(ScpiErrorType.ILLEGAL_PARAMETER_VALUE, param0));
						}
						// Both intensity forms are requested even when the value was rejected. The
						// model is then refreshed from the device in either case.
						connector.requestParameter(GetSetParameter.PULSE_INTENSITY_LINEAR);
						connector.requestParameter(GetSetParameter.PULSE_INTENSITY_LOG);
					}
					else if (appData.getActivePulseSettings().ledControl.get().equals(LEDControl.MANUALLY))
					{
						eventQueue.add(new ScpiEvent(ScpiErrorType.SETTINGS_CONFLICT, "Command only allowed in Automatic Mode"));
					}
					break;
				}
				case POWER_LEV_Q:
				{
					if (appData.getActivePulseSettings().ledControl.get().equals(LEDControl.AUTOMATIC))
					{
						// MIN and MAX report the linear range's limits. With no parameter, the
						// current linear value is returned.
						if (param0 != null)
						{
							if (param0.equalsIgnoreCase(DefaultScpiChoice.MIN_MAX.choices[0]))
							{
								return new SCPIResult(Format.formatFloat(appData.getActivePulseSettings().pulseIntensityLinear.getValidMin()));
							}
							else if (param0.equalsIgnoreCase(DefaultScpiChoice.MIN_MAX.choices[1]))
							{
								return new SCPIResult(Format.formatFloat(appData.getActivePulseSettings().pulseIntensityLinear.getValidMax()));
							}
							eventQueue.add(new ScpiEvent(ScpiErrorType.ILLEGAL_PARAMETER_VALUE, param0));
							break;
						}
						return new SCPIResult("" + appData.getActivePulseSettings().pulseIntensityLinear.get());
					}
					else if (appData.getActivePulseSettings().ledControl.get().equals(LEDControl.MANUALLY))
					{
						eventQueue.add(new ScpiEvent(ScpiErrorType.SETTINGS_CONFLICT, "Command only allowed in Automatic Mode"));
					}
					break;
				}

				case PULSE_SHAPE:
				{
					// The connector reports false when it cannot select the named shape, and that
					// is queued as an illegal value.
					if (!connector.selectPulseShape(param0))
					{
						eventQueue.add(new ScpiEvent(ScpiErrorType.ILLEGAL_PARAMETER_VALUE, param0));
					}
					break;
				}
				case PULSE_SHAPE_Q:
					return new SCPIResult(appData.getActivePulseShapeName());

				case PULSE_WIDTH:
				{
					ScpiNumericValue value = cmd.params[0].parseNumeric(param0);
					if (value == null)
					{
						eventQueue.add(new ScpiEvent(ScpiErrorType.NUMERIC_DATA_ERROR, param0));
						break;
					}
					// seconds to nanoseconds
					int duration = (int) Math.round(value.baseValue.doubleValue() * 1E09);
					// The nanosecond count is range-checked. For example, 2.5E-6 s becomes 2500
					// ns, rounded to the nearest integer.
					if (duration >= appData.getActivePulseSettings().pulseDuration.getValidMin()
							&& duration <= appData.getActivePulseSettings().pulseDuration.getValidMax())
					{
						appData.getActivePulseSettings().pulseDuration.set(duration);
						connector.setParameter(GetSetParameter.PULSE_DURATION, duration);
					}
					else
					{
						eventQueue.add(new ScpiEvent(ScpiErrorType.ILLEGAL_PARAMETER_VALUE, param0));
					}
					break;
				}
				case PULSE_WIDTH_Q:
				{
					if (param0 != null)
					{
						if (param0.equalsIgnoreCase(DefaultScpiChoice.MIN_MAX.choices[0]))
						{
							// The limits are stored in nanoseconds and converted back to seconds
							// by dividing by 1E09 as a float.
							return new SCPIResult(Format.formatFloat(appData.getActivePulseSettings().pulseDuration.getValidMin() / 1E09f));
						}
						else if (param0.equalsIgnoreCase(DefaultScpiChoice.MIN_MAX.choices[1]))
						{
							return new SCPIResult(Format.formatFloat(appData.getActivePulseSettings().pulseDuration.getValidMax() / 1E09f));
						}
						eventQueue.add(new ScpiEvent(ScpiErrorType.ILLEGAL_PARAMETER_VALUE, param0));
						break;
					}
					return new SCPIResult(Format.formatFloat(appData.getActivePulseSettings().pulseDuration.get() / 1E09f));
				}

				case TRIG_SRC:
				{
					int sourceIndex = -1;
					// Each choice matches either in full or in the short form left after deleting
					// its lower-case runs. A choice written as "IMMediate" would therefore also
					// match "imm".
					for (int choiceNo = 0; choiceNo < QuantiflashScpiChoice.TRIG_SRC.choices.length; choiceNo++)
					{
						String choice = QuantiflashScpiChoice.TRIG_SRC.choices[choiceNo];
						// accept the long form or the upper case short form
						if (param0.equalsIgnoreCase(choice) || param0.equalsIgnoreCase(choice.replaceAll("[a-z]+", "")))
						{
							sourceIndex = choiceNo;
							break;
						}
					}
					// The matched index is sent as a TriggerSource ordinal, so it must also exist
					// in that enum. The query maps the ordinal back to the same choices array.
					if (sourceIndex < 0 || sourceIndex >= DeviceData.TriggerSource.values().length)
					{
						eventQueue.add(new ScpiEvent(ScpiErrorType.ILLEGAL_PARAMETER_VALUE, param0));
						break;
					}
					// Switching the source needs both the TRIGGER_EXTERN hardware capability and
					// the EXTERNAL_TRIGGER_INPUT feature.
					if (appData.device.hasCapability(Capability.TRIGGER_EXTERN)
							&& appData.device.isAllowedFeature(Feature.EXTERNAL_TRIGGER_INPUT))
					{
						// Unlike the other setters, no model field is written here; only the set
						// and the read-back request are sent.
						connector.setParameter(GetSetParameter.TRIGGER_SOURCE, sourceIndex);
						connector.requestParameter(GetSetParameter.TRIGGER_SOURCE);
					}
					else
					{
						eventQueue.add(new ScpiEvent(ScpiErrorType.HARDWARE_MISSING, "No additional trigger source available"));
					}
					break;
				}
				case TRIG_SRC_Q:
					// The ordinal indexes the choices array, so the two lists must keep the same
					// order.
					return new SCPIResult(QuantiflashScpiChoice.TRIG_SRC.choices[appData.device.triggerSource.get().ordinal()]);

				case TRIG_FREQ:
				{
					ScpiNumericValue value = cmd.params[0].parseNumeric(param0);
					if (value == null)
					{
						eventQueue.add(new ScpiEvent(ScpiErrorType.NUMERIC_DATA_ERROR, param0));
						break;
					}
					// The frequency is rounded to an integer count rate before the range check.
					// For example, 2.6 Hz becomes 3.
					int rate = Math.round(value.baseValue.floatValue());
					if (rate >= appData.getActivePulseSettings().countRate.getValidMin()
							&& rate <= appData.getActivePulseSettings().countRate.getValidMax())
					{
						appData.getActivePulseSettings().countRate.set(rate);
						connector.setParameter(GetSetParameter.COUNT_RATE, rate);
					}
					else
					{
						eventQueue.add(new ScpiEvent(ScpiErrorType.ILLEGAL_PARAMETER_VALUE, param0));
					}
					break;
				}
				case TRIG_FREQ_Q:
				{
					if (param0 != null)
					{
						if (param0.equalsIgnoreCase(DefaultScpiChoice.MIN_MAX.choices[0]))
						{
							return new SCPIResult("" + appData.getActivePulseSettings().countRate.getValidMin());
						}
						else if (param0.equalsIgnoreCase(DefaultScpiChoice.MIN_MAX.choices[1]))
						{
							return new SCPIResult("" + appData.getActivePulseSettings().countRate.getValidMax());
						}
						eventQueue.add(new ScpiEvent(ScpiErrorType.ILLEGAL_PARAMETER_VALUE, param0));
						break;
					}
					return new SCPIResult("" + appData.getActivePulseSettings().countRate.get());
				}

				case TRIG_PERIOD:
				{
					ScpiNumericValue value = cmd.params[0].parseNumeric(param0);
					if (value == null)
					{
						eventQueue.add(new ScpiEvent(ScpiErrorType.NUMERIC_DATA_ERROR, param0));
						break;
					}
					// period to count rate
					int rate = Math.round(1f / value.baseValue.floatValue());
					if (rate >= appData.getActivePulseSettings().countRate.getValidMin()
							&& rate <= appData.getActivePulseSettings().countRate.getValidMax())
					{
						appData.getActivePulseSettings().countRate.set(rate);
						connector.setParameter(GetSetParameter.COUNT_RATE, rate);
					}
					else
					{
						eventQueue.add(new ScpiEvent(ScpiErrorType.ILLEGAL_PARAMETER_VALUE, param0));
					}
					break;
				}
				case TRIG_PERIOD_Q:
				{
					if (param0 != null)
					{
						if (param0.equalsIgnoreCase(DefaultScpiChoice.MIN_MAX.choices[0]))
						{
							// The shortest period comes from the highest rate and the longest from
							// the lowest. For example, a maximum rate of 1000 gives a minimum
							// period of 0.001.
							return new SCPIResult(Format.formatFloat(1f / appData.getActivePulseSettings().countRate.getValidMax()));
						}
						else if (param0.equalsIgnoreCase(DefaultScpiChoice.MIN_MAX.choices[1]))
						{
							return new SCPIResult(Format.formatFloat(1f / appData.getActivePulseSettings().countRate.getValidMin()));
						}
						eventQueue.add(new ScpiEvent(ScpiErrorType.ILLEGAL_PARAMETER_VALUE, param0));
						break;
					}
					return new SCPIResult(Format.formatFloat(1f / appData.getActivePulseSettings().countRate.get()));
				}

				case SYSTEM_PROGRESS_Q:
					return new SCPIResult("" + appData.device.progressValue.getValue());
				case SYSTEM_RESULT_Q:
					return new SCPIResult("" + appData.device.scanResult.getValue());

				case OUT_NAME_Q:
				case OUT_DIGIT:
				case OUT_DIGIT_Q:
				case OUT_STATE:
				case OUT_STATE_Q:
				case OUT_BANK:
				case OUT_BANK_Q:
				case OUT_BANK_NAME_Q:
				case OUT_SCALE:
				case OUT_SCALE_Q:
				{
					// The same 1-based channel suffix check as the test commands, followed by
					// conversion to a 0-based index.
					int channelNo = prefixInt[0];
					if (channelNo < 1 || channelNo > appData.device.channels.settings.size())
					{
						eventQueue.add(new ScpiEvent(ScpiErrorType.COMMAND_HEADER_ERROR, "Channel " + channelNo + " not available"));
						break;
					}
					int ch = (channelNo - 1);
					ChannelSettings channelSettings = appData.getChannelSettings(ch);

					switch (cmd)
					{
						case OUT_BANK_Q:
						{
							// The bank commands work only in manual mode. Automatic mode queues a
							// settings conflict.
							if (appData.getActivePulseSettings().ledControl.get().equals(LEDControl.AUTOMATIC))
							{
								eventQueue.add(new ScpiEvent(ScpiErrorType.SETTINGS_CONFLICT, "Command only allowed in MANually Mode"));
							}
							else if (appData.getActivePulseSettings().ledControl.get().equals(LEDControl.MANUALLY))
							{
								if (param0 == null)
								{
									// Translates the channel's current LEDMode back into its bank
									// number.
									return new SCPIResult("" + channelSettings.translateHIDSubKeyLedMode(channelSettings.ledMode.get()));
								}
								else if (param0.equalsIgnoreCase(DefaultScpiChoice.MIN_MAX.choices[0]))
								{
									// The bank range is fixed at 1 to ledQuantity, which matches
									// the range OUT_BANK accepts.
									return new SCPIResult("1");
								}
								else if (param0.equalsIgnoreCase(DefaultScpiChoice.MIN_MAX.choices[1]))
								{
									return new SCPIResult("" + channelSettings.ledQuantity);
								}
								else
								{
									eventQueue.add(new ScpiEvent(ScpiErrorType.ILLEGAL_PARAMETER_VALUE, param0));
								}
							}
							break;
						}
						case OUT_BANK_NAME_Q:
						{
							if (appData.getActivePulseSettings().ledControl.get().equals(LEDControl.AUTOMATIC))
							{
								eventQueue.add(new ScpiEvent(ScpiErrorType.SETTINGS_CONFLICT, "Command only allowed in MANually Mode"));
							}
							else if (appData.getActivePulseSettings().ledControl.get().equals(LEDControl.MANUALLY))
							{
								// The LEDMode ordinal indexes the bank-name choices, so both lists
								// must keep the same order.
								return new SCPIResult(QuantiflashScpiChoice.OUT_BANK_NAME.choices[channelSettings.ledMode.get().ordinal()]);
							}
							break;
						}
						case OUT_BANK:
						{
							Integer ledNo = null;
							try
							{
								// Parsing happens before the mode check, so non-numeric input is
								// reported even in automatic mode. An empty string leaves ledNo
								// null, and manual mode later rejects it as an illegal value.
								if (param0.length() > 0)
								{
									ledNo = Integer.parseInt(param0);
								}
							}
							catch (NumberFormatException ex)
							{
								eventQueue.add(new ScpiEvent(ScpiErrorType.ILLEGAL_PARAMETER_VALUE, "Value " + param0));
								break;
							}
							if (appData.getActivePulseSettings().ledControl.get().equals(LEDControl.AUTOMATIC))
							{
								eventQueue.add(new ScpiEvent(ScpiErrorType.SETTINGS_CONFLICT, "Command only allowed in MANually Mode"));
							}
							else if (appData.getActivePulseSettings().ledControl.get().equals(LEDControl.MANUALLY))
							{
								if (ledNo == null || ledNo < 1 || ledNo > channelSettings.ledQuantity)
								{
									eventQueue.add(new ScpiEvent(ScpiErrorType.ILLEGAL_PARAMETER_VALUE, "Value " + param0));
									break;
								}
								try
								{
									// The translation or the parameter calls may throw
									// UnsupportedOperationException, which is caught below and
									// reported as an execution error.
									LEDMode ledMode = channelSettings.translateHIDSubKeyLedValue(ledNo);
									channelSettings.ledMode.set(ledMode);
									// update the controller
									connector.setChannelParameter(GetSetParameter.LED_MODE, ch, channelSettings.translateHIDParamLedMode(ledMode));
									connector.requestChannelParameter(GetSetParameter.LED_MODE, ch);
									// update the current intensity
									LedParam ledParam = channelSettings.getLedParam(ledMode);
									// A negative stored digit means the bank has no stored
									// intensity, so it is fetched from the device. Otherwise the
									// stored digit is pushed to the device.
									if (ledParam.digit.get() < 0)
									{
										connector.requestManualIntensity(ch);
									}
									else
									{
										connector.setManualIntensity(ch, ledParam.digit.get());
									}
									// request all calibration values
									if (Application.getInstance().appMode.isMode(AccessMode.SERVICE))
									{
										int colCal = channelSettings.activeColorCalibration.get();
										connector.requestLedChannelParameter(GetSetParameter.PULSE_OFFSET, ch, ledMode);
										connector.requestLedChannelParameter(GetSetParameter.PHOTODIODE_POTI, ch, ledMode);
										connector.requestLedChannelParameter(GetSetParameter.FEEDBACK_POTI, ch, ledMode);
										connector.requestLedCalibrationParameter(GetSetParameter.AUTO_PARAM_SLOPE, colCal, ledMode);
										connector.requestLedCalibrationParameter(GetSetParameter.AUTO_PARAM_MAX_DIGIT, colCal, ledMode);
										connector.requestLedCalibrationParameter(GetSetParameter.AUTO_PARAM_MAX_VOLTAGE, colCal, ledMode);
									}
								}
								catch (UnsupportedOperationException ex)
								{
									eventQueue.add(new ScpiEvent(ScpiErrorType.EXECUTION_ERROR, "Can not set Bank " + param0));
								}
							}
							break;
						}
						case OUT_DIGIT_Q:
						{
							if (appData.getActivePulseSettings().ledControl.get().equals(LEDControl.AUTOMATIC))
							{
								eventQueue.add(new ScpiEvent(ScpiErrorType.SETTINGS_CONFLICT, "Command only allowed in MANually Mode"));
								break;
							}
							else if (appData.getActivePulseSettings().ledControl.get().equals(LEDControl.MANUALLY))
							{
								// Only DARK, MEDIUM and BRIGHT have calibration auto parameters
								// with a digit range. Any other mode answers with a query error.
								switch (channelSettings.ledMode.get())
								{
									case DARK:
									case MEDIUM:
									case BRIGHT:
										CalibrationLedAutoParam autoParam = appData.getColorCalibration(channelSettings.activeColorCalibration.get())
												.getAutoParam(channelSettings.ledMode.get());
										if (param0 != null)
										{
											if (param0.equalsIgnoreCase(DefaultScpiChoice.MIN_MAX.choices[0]))
											{
												return new SCPIResult("" + autoParam.minDigit.get());
											}
											else if (param0.equalsIgnoreCase(DefaultScpiChoice.MIN_MAX.choices[1]))
											{
												return new SCPIResult("" + autoParam.maxDigit.get());
											}
											else
											{
												eventQueue.add(new ScpiEvent(ScpiErrorType.ILLEGAL_PARAMETER_VALUE, param0));
											}
										}
										else
										{
											// With no parameter, the reply is the active bank's
											// current pulse intensity.
											return new SCPIResult("" + channelSettings.getPulseIntensityProperty(channelSettings.ledMode.get()).get());
										}
										break;

									default:
										eventQueue.add(new ScpiEvent(ScpiErrorType.QUERY_ERROR));
										break;
								}
							}
							break;
						}
						case OUT_DIGIT:
						{
							Integer digit = null;
							try
							{
								if (param0.length() > 0)
								{
									digit = Integer.parseInt(param0);
								}
							}
							catch (NumberFormatException ex)
							{
								eventQueue.add(new ScpiEvent(ScpiErrorType.ILLEGAL_PARAMETER_VALUE, "Value " + param0));
								break;
							}
							if (appData.getActivePulseSettings().ledControl.get().equals(LEDControl.AUTOMATIC))
							{
								eventQueue.add(new ScpiEvent(ScpiErrorType.SETTINGS_CONFLICT, "Command only allowed in MANually Mode"));
							}
							else if (appData.getActivePulseSettings().ledControl.get().equals(LEDControl.MANUALLY))
							{
								switch (channelSettings.ledMode.get())
								{
									case DARK:
									case MEDIUM:
									case BRIGHT:
									{
										LedParam ledParam = channelSettings.getLedParam(channelSettings.ledMode.get());
										CalibrationLedAutoParam autoParam = appData.getColorCalibration(channelSettings.activeColorCalibration.get())
												.getAutoParam(channelSettings.ledMode.get());
										// The digit must lie within the active color calibration's
										// range. The model is updated first, then the value is
										// pushed and read back.
										if (digit != null && digit >= autoParam.minDigit.get() && digit <= autoParam.maxDigit.get())
										{
											ledParam.digit.set(digit);
											connector.setManualIntensity(ch, digit);
											connector.requestManualIntensity(ch);
											channelSettings.updateLastMillisec();
										}
										else
										{
											eventQueue.add(new ScpiEvent(ScpiErrorType.ILLEGAL_PARAMETER_VALUE, "Value " + param0));
										}
										break;
									}

									default:
										eventQueue.add(new ScpiEvent(ScpiErrorType.SETTINGS_CONFLICT, param0));
										break;
								}
							}
							break;
						}

						case OUT_STATE_Q:
						{
							return new SCPIResult(appData.isEnabledChannel(ch) ? "1" : "0");
						}
						case OUT_STATE:
						{
							// "ON" or "1" switches the channel on and "OFF" or "0" switches it
							// off, case-insensitively. Any other text is an illegal value.
							boolean flagOn = param0.equalsIgnoreCase("ON") || param0.equalsIgnoreCase("1");
							if (flagOn || param0.equalsIgnoreCase("OFF") || param0.equalsIgnoreCase("0"))
							{
								int enableFlags = appData.device.enabledChannels.getBitSet();
								if (flagOn)
								{
									// Sets bit ch in the mask. For example, mask 0b0011 with ch 2
									// switched on becomes 0b0111.
									enableFlags |= 1 << ch;
								}
								else
								{
									// Clears bit ch. For example, 0b0111 with ch 0 switched off
									// becomes 0b0110.
									enableFlags &= ~(1 << ch);
								}
								appData.device.enabledChannels.setBitSet(enableFlags);
								appData.device.updateLastMillisec();
								// update the controller
								connector.setParameter(GetSetParameter.ENABLED_CHANNELS, enableFlags);
								connector.requestParameter(GetSetParameter.ENABLED_CHANNELS);
							}
							else
							{
								eventQueue.add(new ScpiEvent(ScpiErrorType.ILLEGAL_PARAMETER_VALUE, "Value " + param0));
							}
							break;
						}

						case OUT_NAME_Q:
							return new SCPIResult(channelSettings.getName());
						case OUT_SCALE_Q:
							return new SCPIResult(Format.formatFloat(channelSettings.alcFactor.get()));
						case OUT_SCALE:
						{
							ScpiNumericValue value = cmd.params[0].parseNumeric(param0);
							if (value != null)
							{
								float newValue = value.baseValue.floatValue();
								// The scale factor is accepted only within 0 to 1, both limits
								// included.
								if (newValue >= 0f && newValue <= 1f)
								{
									channelSettings.alcFactor.set(newValue);
									connector.setChannelParameter(GetSetParameter.ALC_FACTOR, ch, newValue);
								}
								else
								{
									eventQueue.add(new ScpiEvent(ScpiErrorType.ILLEGAL_PARAMETER_VALUE, param0));
								}
							}
							else
							{
								eventQueue.add(new ScpiEvent(ScpiErrorType.NUMERIC_DATA_ERROR, param0));
							}
							break;
						}
						default:
							// Reached by a command routed into this channel group that has no
							// branch of its own, so it is reported as ignored.
							eventQueue.add(new ScpiEvent(ScpiErrorType.EXECUTION_ERROR, "Command " + cmd.pattern + " ignored"));
							break;
					}
					break;
				}
				default:
					eventQueue.add(new ScpiEvent(ScpiErrorType.EXECUTION_ERROR, "Command " + cmd.pattern + " ignored"));
					break;
			}

			// Setters and every failure path end here with no reply. Errors reach the client only
			// through the error query.
			return null;
		}
	}
}
