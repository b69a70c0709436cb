/*
 * Groups features into packs and turns a pack's fixed feature list into one bit mask per pot.
 */
package de.talvatia.quantiflash.model;

import de.talvatia.common.Format;

import java.util.ArrayList;
import java.util.List;

public enum FeaturePack {
	NONE,
	PRO_VERSION,
	ADVANCE_PULSE_FEATURES;

	public String getDisplayName() {
		return Format.ucwords(this.name().toLowerCase().replace('_', ' '));
	}
	
	public List<Feature> getFeatures() {
		List<Feature> features = new ArrayList<Feature>();
		switch (this) {
			case PRO_VERSION:
				features.add(Feature.MANUAL_CONTROL);
				features.add(Feature.CUSTOM_PULSES);
				features.add(Feature.TCP_INTERFACE);
				break;
			case ADVANCE_PULSE_FEATURES:
				features.add(Feature.MANUAL_CONTROL);
				features.add(Feature.CUSTOM_PULSES);
				features.add(Feature.LONG_PULSES);
				features.add(Feature.EXTERNAL_TRIGGER_INPUT);
				break;
		}
		return features;
	}
	
	/**
	 * True when every feature of the pack appears in the reported list, and extra reported
	 * features are allowed; NONE has no features, so it always matches.
	 */
	public boolean matchFeatures(List<Feature> reportedFeatures) {
		for (Feature feature : getFeatures()) {
			if (!reportedFeatures.contains(feature)) {
				return false;
			}
		}		
		return true;
	}
	
	public ArrayList<Integer> getBitMasks() {
		ArrayList<Integer> bitMasks = new ArrayList<Integer>(Feature.MAX_POTS);
		for (int index = 0; index < Feature.MAX_POTS; index++) {
			bitMasks.add(new Integer(0));
		}
		for (Feature feature : getFeatures()) {
			// ORs each feature's bit into its pot; for PRO_VERSION, pot 0 gets 1 | 2 = 3 and pot 9
			// gets 1 from TCP_INTERFACE (288).
			bitMasks.set(feature.getPotNumber(), bitMasks.get(feature.getPotNumber()) | feature.getBitMask());
		}
		return bitMasks;
	}
}
