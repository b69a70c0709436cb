/*
 * Keeps the identity of one light channel: its zero-based number, the name the device reports and,
 * when the channel number indexes into DemoSpectrumData.channelSpectrum, a spectrum copied from
 * that table at construction. updateFromHIDInReport reads key and subkeys from any of the four
 * parameter report types, but only a CHANNEL_NAME block string changes state, setting channelName
 * and the update stamp. getName and toString fall back to a numbered label while no name has
 * arrived, and getMeanWavelength yields NaN for channels without a spectrum.
 */
package de.talvatia.quantiflash.model;

import de.talvatia.application.UpdateType;
import de.talvatia.hid.InReport;
import de.talvatia.hid.OutReport;
import de.talvatia.model.AbstractData;
import de.talvatia.quantiflash.hid.GetBlockParamInReport;
import de.talvatia.quantiflash.hid.GetParamInReport;
import de.talvatia.quantiflash.hid.GetSetParameter;
import de.talvatia.quantiflash.hid.SetBlockParamInReport;
import de.talvatia.quantiflash.hid.SetParamInReport;

import java.nio.FloatBuffer;

import javafx.beans.property.SimpleFloatProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

public class ChannelBaseData extends AbstractData {

	/**
	 * Observable copy of one DemoSpectrumData entry; the wavelength fields start as NaN until the
	 * constructor fills them.
	 */
	public static class Spectrum {
		public final SimpleIntegerProperty color = new SimpleIntegerProperty();
		public final SimpleFloatProperty meanWavelength = new SimpleFloatProperty(Float.NaN);
		public final SimpleFloatProperty startWavelength = new SimpleFloatProperty(Float.NaN);
		public final SimpleFloatProperty stepWavelength = new SimpleFloatProperty(Float.NaN);
		public final SimpleObjectProperty<FloatBuffer> intensities = new SimpleObjectProperty<>();

		public Spectrum(DemoSpectrumData.Spectrum spec) {
			color.set(spec.color);
			meanWavelength.set(spec.meanWL);
			startWavelength.set(spec.startWL);
			stepWavelength.set(spec.stepWL);
			// The buffer is sized exactly to the source array and put copies the values into it,
			// leaving the buffer's position at its end, so readers must rewind or use absolute
			// gets to see them.
			intensities.set(FloatBuffer.allocate(spec.intensities.length));
			intensities.get().put(spec.intensities);
		}
	}

	public final int channelNo;
	public final SimpleStringProperty channelName = new SimpleStringProperty();

	public final Spectrum spectrum;


	public ChannelBaseData(int channelNo) {
		super();
		this.channelNo = channelNo;
		// Channels beyond the demo table get no spectrum, which getMeanWavelength turns into NaN.
		if (channelNo < DemoSpectrumData.channelSpectrum.length) {
			this.spectrum = new Spectrum(DemoSpectrumData.channelSpectrum[channelNo]);
		}
		else {
			this.spectrum = null;
		}
	}

	public float getMeanWavelength() {
		if (spectrum != null) {
			return spectrum.meanWavelength.get();
		}
		return Float.NaN;
	}


	@Override
	public UpdateType updateFromHIDInReport(InReport report) {
		GetSetParameter key = null;
		int lineNo = 0;
		int paramTypeNo = 0;
		byte subkey3 = 0;
		byte subkey4 = 0;
		int intVal = 0;
		int redVal = 0;
		float floatVal = 0;
		String blockStr = null;
		
		// Only the block reports carry a string; value reports leave blockStr null.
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
			blockStr = inReport.getValueString();
		}
		else if(report instanceof SetBlockParamInReport) {
			SetBlockParamInReport inReport = (SetBlockParamInReport) report;
			key = inReport.getKey();
			lineNo = inReport.getSubkey1();
			paramTypeNo = inReport.getSubkey2();		
			subkey3 = inReport.getSubkey3();
			subkey4 = inReport.getSubkey4();
			blockStr = inReport.getValueString();
		}
		short colPos = (short) ((short)((short)subkey4<<8) | (short)subkey3);

		if(key != null) {
			switch (key) {
			case CHANNEL_NAME:
				// A CHANNEL_NAME key in a value report has no string, so it neither clears the
				// name nor touches the update stamp.
				if(blockStr != null) {
					channelName.set(blockStr);
					updateLastMillisec();
				}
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

	
	public String getName() {
		// The fallback number is one-based: channel 0 with no reported name reads "Channel 1".
		return (channelName.get() != null ? channelName.get() : "Channel " + (channelNo + 1));
	}

	@Override
	public String toString() {
		return getName();
	}

}
