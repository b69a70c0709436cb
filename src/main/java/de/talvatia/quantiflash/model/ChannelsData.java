/*
 * Collects the ChannelSettings of all channels, routes each parameter report to the channel given
 * by its first subkey, and keeps two sorted views of the channels' base data, by display name and
 * by mean wavelength. The views are first built by setLoaded and, after that, rebuilt whenever a
 * routed report leaves the channel's base data stamped later than this object, whose stamp each
 * rebuild advances. Settings must be filled before reports arrive, since reports for channel
 * numbers not yet in the list are dropped.
 */
package de.talvatia.quantiflash.model;

import de.talvatia.application.UpdateType;
import de.talvatia.hid.InReport;
import de.talvatia.hid.OutReport;
import de.talvatia.model.AbstractData;
import de.talvatia.model.VersionNumber;
import de.talvatia.quantiflash.hid.GetSetParameter;
import de.talvatia.quantiflash.hid.ParamInReport;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

public class ChannelsData extends AbstractData {

	private final SimpleBooleanProperty loaded = new SimpleBooleanProperty(false);

	public final ArrayList<ChannelSettings> settings = new ArrayList<>();
	public final SimpleObjectProperty<SortedMap<String, ChannelBaseData>> channelListByName = new SimpleObjectProperty<>(new TreeMap<String, ChannelBaseData>());
	public final SimpleObjectProperty<SortedMap<Float, ChannelBaseData>> channelListByWavelength = new SimpleObjectProperty<>(new TreeMap<Float, ChannelBaseData>());

	@Override
	public UpdateType updateFromHIDInReport(InReport report) {
		return updateFromHIDInReport(report, new VersionNumber(), LEDControl.AUTOMATIC);
	}

	public UpdateType updateFromHIDInReport(InReport report, VersionNumber version, LEDControl ledControl) {

		if(report instanceof ParamInReport) {

			ParamInReport paramInReport = (ParamInReport) report;
			GetSetParameter key = paramInReport.getKey();
			byte channelNo = paramInReport.getSubkey1();

			if(key != null) {
				if (channelNo < settings.size()) {
					ChannelSettings cs = settings.get(channelNo);
					cs.updateFromHIDInReport(report, version, ledControl);
					// Rebuilds only after loading and only when the channel's base data was
					// stamped after the last rebuild, such as by a new channel name.
					if (loaded.get() && cs.baseData.getLastUpdateMillisec() > getLastUpdateMillisec()) {
						updateChannelLists();
					}
				}
			}
		}

		return null;
	}

	public boolean isLoaded() {
		return loaded.get();
	}

	public void setLoaded() {
		updateChannelLists();
		loaded.set(true);
	}

	/**
	 * Builds fresh maps and swaps them in so property listeners fire; channels sharing a name, or
	 * sharing a wavelength such as NaN for every channel without a spectrum, keep only the last
	 * one.
	 */
	private void updateChannelLists() {

		SortedMap<String, ChannelBaseData> cl1 = new TreeMap<>();
		SortedMap<Float, ChannelBaseData> cl2 = new TreeMap<>();
		
		for (ChannelSettings cs : settings) {
			cl1.put(cs.getName(), cs.baseData);
			cl2.put(cs.baseData.getMeanWavelength(), cs.baseData);
		}

		channelListByName.set(cl1);
		channelListByWavelength.set(cl2);
		updateLastMillisec();
	}

	/**
	 * Returns names in map order, filtered to the given channel numbers; it reads channelName
	 * directly, so channels with no reported name contribute null rather than the fallback label.
	 */
	public List<String> getChannelNameListByName(List<Integer> selectedLEDs) {
		List<String> ret = new ArrayList<>();
		for (ChannelBaseData cbd : channelListByName.get().values()) {
			if (selectedLEDs.contains(cbd.channelNo)) {
				ret.add(cbd.channelName.get());
			}
		}
		return ret;
	}
	
	/**
	 * Same filter, but ordered by ascending mean wavelength.
	 */
	public List<String> getChannelNameListByWavelength(List<Integer> selectedLEDs) {
		List<String> ret = new ArrayList<>();
		for (ChannelBaseData cbd : channelListByWavelength.get().values()) {
			if (selectedLEDs.contains(cbd.channelNo)) {
				ret.add(cbd.channelName.get());
			}
		}
		return ret;
	}

	@Override
	public OutReport[] createHIDOutReports() {
		return null;
	}
	
}
