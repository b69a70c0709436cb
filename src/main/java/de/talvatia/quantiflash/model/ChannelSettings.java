/*
 * Holds the per-channel LED settings read back from the device and applies incoming parameter
 * reports to them. Each report first goes to the owned ChannelBaseData, so name updates land
 * there, and then its key selects what changes here: one of the per-LED-mode parameter groups in
 * ledParam, a line or header field of the calibration table, the user pulse offset deltas, the LED
 * mode, or scalar limits and factors. ledParam holds one LedParam per LEDMode, indexed by ordinal,
 * and the getter methods rely on that order. Most handled keys also advance the update stamp
 * through updateLastMillisec.
 */
package de.talvatia.quantiflash.model;

import de.talvatia.application.UpdateType;
import de.talvatia.hid.InReport;
import de.talvatia.hid.OutReport;
import de.talvatia.model.VersionNumber;
import de.talvatia.quantiflash.Application;
import de.talvatia.quantiflash.hid.GetBlockParamInReport;
import de.talvatia.quantiflash.hid.GetParamInReport;
import de.talvatia.quantiflash.hid.GetSetParameter;
import de.talvatia.quantiflash.hid.SetBlockParamInReport;
import de.talvatia.quantiflash.hid.SetParamInReport;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleFloatProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;

public class ChannelSettings extends AbstractLedModeBasedData {

	/**
	 * Header values and lines of one calibration table; lines grow on demand as indexed
	 * calibration reports arrive, and length is stored as reported, independent of lines.size().
	 */
	public static class CalibTable {
		public Integer length = 0;
		public ArrayList<CalibLine> lines = new ArrayList<>();
		public Integer active = 0;
		public Integer crc = 0;
	}
	public static class CalibLine{
		public Integer intensity = 0;
		@Deprecated
		public Float durationFactor = 0f;
		public Integer pulseOffset = 0;
		public Integer photodiodePoti = 0;
		public Integer feedbackPoti = 0;
	}
	/**
	 * Parameters for one LED mode; the integer fields start at -1 and the result fields at NaN
	 * until the device reports them.
	 */
	public static class LedParam{
		//backend parameters
		public final SimpleIntegerProperty digit            = new SimpleIntegerProperty(-1);
		public final SimpleIntegerProperty offset           = new SimpleIntegerProperty(-1);
		public final SimpleIntegerProperty photodiodePoti   = new SimpleIntegerProperty(-1);
		public final SimpleIntegerProperty feedbackPoti     = new SimpleIntegerProperty(-1);
		// PreValue Parameter
		public final SimpleIntegerProperty refCflPulseOffset      = new SimpleIntegerProperty(-1);
		public final SimpleIntegerProperty refCflHighOffset       = new SimpleIntegerProperty(-1);
		public final SimpleIntegerProperty refFeedbackMaxOffset   = new SimpleIntegerProperty(-1);
		public final SimpleIntegerProperty refFeedbackPulse       = new SimpleIntegerProperty(-1);
		// Value Parameter
		public final SimpleIntegerProperty valueCflPulseOffset    = new SimpleIntegerProperty(-1);
		public final SimpleIntegerProperty valueCflHighOffset     = new SimpleIntegerProperty(-1);
		public final SimpleIntegerProperty valueFeedbackMaxOffset = new SimpleIntegerProperty(-1);
		public final SimpleIntegerProperty valueFeedbackPulse     = new SimpleIntegerProperty(-1);
		// Result  Parameter
		public final SimpleFloatProperty resultCflPulseOffset     = new SimpleFloatProperty(Float.NaN);
		public final SimpleFloatProperty resultCflHighOffset      = new SimpleFloatProperty(Float.NaN);
		public final SimpleFloatProperty resultFeedbackMaxOffset  = new SimpleFloatProperty(Float.NaN);
		public final SimpleFloatProperty resultFeedbackPulse      = new SimpleFloatProperty(Float.NaN);
		
	}

	public final int channelNo;
	public final ChannelBaseData baseData;

	public final SimpleFloatProperty alcFactor = new SimpleFloatProperty(1.0f);

	public final SimpleObjectProperty<LEDMode> ledMode = new SimpleObjectProperty<>(LEDMode.DARK);

	/**
	 * The constructor adds one entry per LEDMode so that getLedParam can index by ordinal.
	 */
	public final List<LedParam> ledParam = new ArrayList<>(LEDMode.values().length);

	public final SimpleIntegerProperty activeColorCalibration = new SimpleIntegerProperty(0);

	public final SimpleObjectProperty<CalibTable> calibTable = new SimpleObjectProperty<CalibTable>(new CalibTable());

	/**
	 * Indexed by the colPos of USER_PULSE_OFFSET_DELTA reports and padded with zeros for indices
	 * not yet reported.
	 */
	public final SimpleObjectProperty<ArrayList<Integer>> userPulseOffsetDeltas = new SimpleObjectProperty<>(new ArrayList<>());
	public final SimpleIntegerProperty minValidCurrentFl = new SimpleIntegerProperty(-1);
	public final SimpleIntegerProperty maxValidCurrentFl = new SimpleIntegerProperty(-1);

	public ChannelSettings(int channelNo, int version, int device) {
		super(version, device);
		this.channelNo = channelNo;
		this.baseData = new ChannelBaseData(channelNo);
		for (int i = 0; i < LEDMode.values().length; i++) ledParam.add(new LedParam());
	}

	/**
	 * Relies on ledParam holding one entry per LEDMode in ordinal order.
	 */
	public LedParam getLedParam(LEDMode ledMode) {
		return ledParam.get(ledMode.ordinal());
	}
	/**
	 * Follows ledMode, so the result changes when an LED_MODE report switches the mode.
	 */
	public LedParam getActiveLedParams() {
		return getLedParam(ledMode.get());
	}
	public SimpleIntegerProperty getPulseIntensityProperty(LEDMode ledMode) {
		return getLedParam(ledMode).digit;
	}
	public SimpleIntegerProperty getPulseOffsetProperty(LEDMode ledMode) {
		return getLedParam(ledMode).offset;
	}
	public SimpleIntegerProperty getPhotodiodePotiProperty(LEDMode ledMode) {
		return getLedParam(ledMode).photodiodePoti;
	}
	public SimpleIntegerProperty getFeedbackPotiProperty(LEDMode ledMode) {
		return getLedParam(ledMode).feedbackPoti;
	}
	
	@Override
	public UpdateType updateFromHIDInReport(InReport report) {
		// Uses a default VersionNumber and AUTOMATIC control; with AUTOMATIC,
		// PULSE_INTENSITY_LINEAR reports never change the intensity digit through this overload.
		return updateFromHIDInReport(report, new VersionNumber(), LEDControl.AUTOMATIC);
	}
	
	public UpdateType updateFromHIDInReport(InReport report, VersionNumber version, LEDControl ledControl) {
		
		// Forwarded first so block reports carrying the channel name update baseData, even though
		// this method ignores their string.
		baseData.updateFromHIDInReport(report);

		GetSetParameter key = null;
		int lineNo = 0;
		int paramTypeNo = 0;
		byte subkey3 = 0;
		byte subkey4 = 0;
		int intVal = 0;
		int redVal = 0;
		float floatVal = 0;
		
		// Block reports leave intVal and floatVal at 0; only the key and subkeys are taken from
		// them.
		if(report instanceof GetParamInReport) {
			GetParamInReport inReport = (GetParamInReport) report;
			key = inReport.getKey();
			lineNo = inReport.getSubkey1();
			paramTypeNo = inReport.getSubkey2();		
			subkey3 = inReport.getSubkey3();
			subkey4 = inReport.getSubkey4();
			intVal = inReport.getValueInt();
			floatVal = inReport.getValueFloat();
		}
		else if(report instanceof SetParamInReport) {
			SetParamInReport inReport = (SetParamInReport) report;
			key = inReport.getKey();
			lineNo = inReport.getSubkey1();
			paramTypeNo = inReport.getSubkey2();		
			subkey3 = inReport.getSubkey3();
			subkey4 = inReport.getSubkey4();
			intVal = inReport.getValueInt();
			floatVal = inReport.getValueFloat();
		}
		else if(report instanceof GetBlockParamInReport) {
			GetBlockParamInReport inReport = (GetBlockParamInReport) report;
			key = inReport.getKey();
			lineNo = inReport.getSubkey1();
			paramTypeNo = inReport.getSubkey2();		
			subkey3 = inReport.getSubkey3();
			subkey4 = inReport.getSubkey4();
		}
		else if(report instanceof SetBlockParamInReport) {
			SetBlockParamInReport inReport = (SetBlockParamInReport) report;
			key = inReport.getKey();
			lineNo = inReport.getSubkey1();
			paramTypeNo = inReport.getSubkey2();		
			subkey3 = inReport.getSubkey3();
			subkey4 = inReport.getSubkey4();
		}
		// high byte from subkey4, low byte from subkey3 (unsigned)
		short colPos = (short) ((short)((short)subkey4<<8) | (subkey3 & 0xFF));


		if(key != null) {
			switch (key) {
			case MANUAL_INTENSITY: case PULSE_OFFSET: case PHOTODIODE_POTI: case FEEDBACK_POTI:
			case REFERENCE_CFL_PULSE_OFFSET: case REFERENCE_CFL_HIGH_OFFSET: case REFERENCE_FEEDBACK_MAX_OFFSET: case REFERENCE_FEEDBACK_PULSE:
			case VALUE_CFL_PULSE_OFFSET: case VALUE_CFL_HIGH_OFFSET: case VALUE_FEEDBACK_MAX_OFFSET: case VALUE_FEEDBACK_PULSE:
			case RESULT_CFL_PULSE_OFFSET: case RESULT_CFL_HIGH_OFFSET: case RESULT_FEEDBACK_MAX_OFFSET: case RESULT_FEEDBACK_PULSE:
				// paramTypeNo 0 addresses the currently active LED mode and other values are
				// translated to a specific mode; values at or past the LEDMode count are ignored
				// and leave the stamp unchanged.
				if (paramTypeNo >= 0 && paramTypeNo < LEDMode.values().length) {

					LedParam lp;

					// Active Group
					if (paramTypeNo == 0) {
						lp = getLedParam(ledMode.get());
					}
					else {
						lp = getLedParam(translateHIDSubKeyLedValue(paramTypeNo));
					}

					switch (key) {
					case MANUAL_INTENSITY:               lp.digit.set(intVal); break;
					case PULSE_OFFSET :                  lp.offset.set(intVal); break;
					case PHOTODIODE_POTI :               lp.photodiodePoti.set(intVal); break;
					case FEEDBACK_POTI :                 lp.feedbackPoti.set(intVal); break;
					case REFERENCE_CFL_PULSE_OFFSET:     lp.refCflPulseOffset.set(intVal); break;
					case REFERENCE_CFL_HIGH_OFFSET:      lp.refCflHighOffset.set(intVal); break;
					case REFERENCE_FEEDBACK_MAX_OFFSET:  lp.refFeedbackMaxOffset.set(intVal); break;
					case REFERENCE_FEEDBACK_PULSE:       lp.refFeedbackPulse.set(intVal); break;
					case VALUE_CFL_PULSE_OFFSET:         lp.valueCflPulseOffset.set(intVal); break;
					case VALUE_CFL_HIGH_OFFSET:          lp.valueCflHighOffset.set(intVal); break;
					case VALUE_FEEDBACK_MAX_OFFSET:      lp.valueFeedbackMaxOffset.set(intVal); break;
					case VALUE_FEEDBACK_PULSE:           lp.valueFeedbackPulse.set(intVal); break;
					// The four result keys take the float value, every other key in this group the
					// integer value.
					case RESULT_CFL_PULSE_OFFSET:        lp.resultCflPulseOffset.set(floatVal); break;
					case RESULT_CFL_HIGH_OFFSET:         lp.resultCflHighOffset.set(floatVal); break;
					case RESULT_FEEDBACK_MAX_OFFSET:     lp.resultFeedbackMaxOffset.set(floatVal); break;
					case RESULT_FEEDBACK_PULSE:          lp.resultFeedbackPulse.set(floatVal); break;
					default: break;
					}
					updateLastMillisec();
				}
				break;

			case CALIB_TABLE_INTENSITY: case CALIB_TABLE_DURATION_FACTOR:
			case CALIB_TABLE_PULSE_OFFSET: case CALIB_TABLE_PHOTODIODE_POTI: case CALIB_TABLE_FEEDBACK_POTI:
				while (colPos >= calibTable.get().lines.size()) calibTable.get().lines.add(new CalibLine());
				if (colPos < calibTable.get().lines.size()) {
					CalibLine l = calibTable.get().lines.get(colPos);
					if (l != null) {
						switch (key) {
						case CALIB_TABLE_INTENSITY        : l.intensity = intVal; break;
						case CALIB_TABLE_DURATION_FACTOR  : l.durationFactor = floatVal; break;
						case CALIB_TABLE_PULSE_OFFSET     : l.pulseOffset = intVal; break;
						case CALIB_TABLE_PHOTODIODE_POTI  : l.photodiodePoti = intVal; break;
						case CALIB_TABLE_FEEDBACK_POTI    : l.feedbackPoti = intVal; break;
						default: break;
						}
					}
				}
				updateLastMillisec();
				break;

			case PULSE_INTENSITY_LINEAR:
				// Linear pulse intensity is mirrored into the active mode's digit only for
				// firmware older than FW_V2_4, only under manual LED control and only for
				// paramTypeNo 0; a value of 12.5 is rounded to 13.
				if (!version.leastwise(Application.FW_V2_4)) {
					switch (ledControl) {
					case MANUALLY:
						if (paramTypeNo == 0) {
							getLedParam(ledMode.get()).digit.set(Math.round(floatVal));
							updateLastMillisec();
						}
						break;
					default:
						break;
					}
				}
				break;

			case LED_MODE:
				// Unknown device values map to null; the previous mode is kept and an error is
				// logged, yet the update stamp still advances.
				LEDMode lm = translateHIDParamLedValue(intVal);
				if (lm != null) {
					ledMode.set(lm);
				}
				else {
					de.talvatia.gui.fx.Application.getInstance()
					.log("ERROR: LED Mode " + intVal + " not available!");
				}
				updateLastMillisec();
				break;

			case ACTIVE_COLOR_CALIBRATION:
				activeColorCalibration.set(intVal);
				updateLastMillisec();
				break;

			case CALIB_TABLE_LENGTH:
				// Header fields are written into the current table object and the property value
				// itself is not replaced, so listeners on calibTable are not notified.
				calibTable.get().length = intVal;
				updateLastMillisec();
				break;
			case CALIB_TABLE_CRC:
				calibTable.get().crc = intVal;
				updateLastMillisec();
				break;
			case CALIB_TABLE_ACTIVE:
				calibTable.get().active = intVal;
				updateLastMillisec();
				break;

			case USER_PULSE_OFFSET_DELTA:
				while (colPos >= userPulseOffsetDeltas.get().size()) userPulseOffsetDeltas.get().add(new Integer(0));
				if (colPos < userPulseOffsetDeltas.get().size()) {
					userPulseOffsetDeltas.get().set(colPos, intVal);
				}
				updateLastMillisec();
				break;

			case MIN_VALID_CURRENT_FL:
				minValidCurrentFl.set(intVal);
				updateLastMillisec();
				break;
			case MAX_VALID_CURRENT_FL:
				maxValidCurrentFl.set(intVal);
				updateLastMillisec();
				break;
			case ALC_FACTOR:
				alcFactor.set(floatVal);
				updateLastMillisec();
				break;
			default:
				break;
			}

		}

		return null;
	}

	@Override
	public OutReport[] createHIDOutReports() {
		return null;
	}

	
	/**
	 * Delegates to baseData so the name and its fallback label match the keys ChannelsData sorts
	 * by.
	 */
	public String getName() {
		return baseData.getName();
	}

}
