/*
 * Collects a device's calibration state from AppData into plain public-field objects, checks them,
 * and stores or restores them as YAML or as JAXB XML depending on the file suffix. factory copies
 * device values into one Calibration per usable color calibration and one Channel per channel
 * setting, each channel carrying LED parameters and a correction table. validate walks these
 * nested objects, filling derived fields and recomputing each table's CRC_2. On the YAML path a
 * custom constructor and representer let VersionNumber values round-trip as tagged scalars, omit
 * null fields and keep keys in a fixed order. Several checks depend on the firmware VersionNumber
 * passed in, so the same data can pass for one firmware and fail for another.
 */
package de.talvatia.quantiflash.model;

import de.talvatia.common.CRC;
import de.talvatia.common.Format;
import de.talvatia.model.VersionNumber;
import de.talvatia.model.VersionNumberAdapter;
import de.talvatia.quantiflash.Application;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.xml.bind.JAXB;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.TypeDescription;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.AbstractConstruct;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.introspector.Property;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Represent;
import org.yaml.snakeyaml.representer.Representer;

public class CalibrationSettingsV2 {

	/**
	 * Version of CalibrationSettings format in calibration file (not yaml Version of modified tags) 
	 */
	@XmlJavaTypeAdapter(VersionNumberAdapter.class)
	public VersionNumber Version = Format.parseVersion("2.0");
	
	public String Serial;
	/**
	 * Left null by factory when the device date is at or before the epoch start, and then omitted
	 * from YAML output.
	 */
	public Date DateTime;
	
	@XmlJavaTypeAdapter(VersionNumberAdapter.class)
	public VersionNumber Firmware;
	
	@XmlJavaTypeAdapter(VersionNumberAdapter.class)
	public VersionNumber Software;
	
	public Integer Valid;
	public Date ValidUntil;
	
	/**
	 * Filled by factory from the active pulse settings' trigger offset.
	 */
	public Integer TriggerOffset;
	
	/**
	 * One entry per color calibration whose channel index is in range; validate accepts an empty
	 * list here.
	 */
	public List<Calibration> Calibrations = new ArrayList<>();

	/**
	 * Needs at least one entry, otherwise validate returns false.
	 */
	public List<Channel> Channels = new ArrayList<>();
	
	
	
	/**
	 * Builds a snapshot from appData. The active pulse settings must be present, because their
	 * triggerOffset is read right away. Firmware-dependent fields (A0 to A2 from FW_V2_1 on,
	 * DurationFactor only before FW_V2_2) follow the device firmware, matching what the validate
	 * methods expect for that version.
	 */
	public static CalibrationSettingsV2 factory(AppData appData) {
		CalibrationSettingsV2 instance = new CalibrationSettingsV2();
		// from Device
		instance.Serial = appData.device.serial.get();
		// nur, wenn nicht undefiniert
		if(appData.device.calibrationDateTime.get().getTime() > 0) {
			instance.DateTime = appData.device.calibrationDateTime.get();
		}
		instance.Firmware = appData.device.firmware.get();
		instance.Software = Application.getInstance().getSoftwareVersion();
		instance.Valid = appData.device.calibrationValid.get();
		// nur, wenn nicht undefiniert
		if(appData.device.calibrationValidUntil.get().getTime() > 0) {
			instance.ValidUntil = appData.device.calibrationValidUntil.get();
		}
		
		PulseSettings pulseSettings = appData.getActivePulseSettings();
		appData.getActiveChannelSettings();
		instance.TriggerOffset = pulseSettings.triggerOffset.get();
			
		// Calibrations
		for (int cnt = 0; cnt < appData.device.colorCalibrations.size(); cnt++) {
			ColorCalibration colorCalibration = appData.device.colorCalibrations.get(cnt);
			if(null != colorCalibration) {
				int channelIdx = colorCalibration.channel.get();
				if(channelIdx >= 0 && channelIdx < appData.device.channels.settings.size()) {
					ChannelSettings channel = appData.device.channels.settings.get(channelIdx);
					
					Calibration calibration = new Calibration();
					calibration.Index = (byte)cnt;
					calibration.Channel = (byte)channelIdx;
					
					// One CalibLedAutoParam per LED mode that the target channel offers, tagged
					// with the matching LedIdentEnum.
					for(LEDMode ledMode:channel.getAvailableLEDModes()) {
						// von AppData bzw. Device
						CalibrationLedAutoParam calibrationLedAutoParam = colorCalibration.getAutoParam(ledMode);
						
						CalibLedAutoParam calibLedAutoParam = new CalibLedAutoParam();
						calibLedAutoParam.Ident = LedIdentEnum.getIdent(ledMode);

						// A0 - A2 erst ab FW_V2_1
						if (appData.device.firmware.get().leastwise(Application.FW_V2_1)) {
							calibLedAutoParam.A0 = calibrationLedAutoParam.a0.getValue();	
							calibLedAutoParam.A1 = calibrationLedAutoParam.a1.getValue();
							calibLedAutoParam.A2 = calibrationLedAutoParam.a2.getValue();
						}
						calibLedAutoParam.MaxDigit = colorCalibration.getMaxDigitProperty(ledMode).getValue();
						calibLedAutoParam.MinDigit = colorCalibration.getMinDigitProperty(ledMode).getValue();
						calibLedAutoParam.MaxSignal = colorCalibration.getMaxVoltageProperty(ledMode).getValue();
						
						calibration.LEDs.add(calibLedAutoParam);
					} 
					instance.Calibrations.add(calibration);	
				}
			}
		}
		
		// Channels und deren CorrectionTables
		for (int cnt = 0; cnt < appData.device.channels.settings.size(); cnt++) {
			ChannelSettings channelSettings2 = appData.device.channels.settings.get(cnt);
			if(null != pulseSettings) {
				
				Channel channel = new Channel();
				channel.Index = (byte)cnt;
				channel.Name = channelSettings2.getName();
				// The count of available LED modes later maps Digit values to LED stages;
				// LedIdentEnum only handles 2 or 3.
				channel.LEDQuantity = channelSettings2.getAvailableLEDModes().size();
				
				for(LEDMode ledMode:channelSettings2.getAvailableLEDModes()) {
					ChannelLedParam ledParam = new ChannelLedParam();
					ledParam.Ident = LedIdentEnum.getIdent(ledMode);
					ledParam.PulseOffset = channelSettings2.getPulseOffsetProperty(ledMode).getValue();
					ledParam.PhotodiodePoti = channelSettings2.getPhotodiodePotiProperty(ledMode).getValue();
					ledParam.FeedbackPoti = channelSettings2.getFeedbackPotiProperty(ledMode).getValue();
					
					ChannelSettings.LedParam channelSettingsLedParam = channelSettings2.getLedParam(ledMode);
					// Negative reference values count as unset and leave the matching field null,
					// so the representer leaves them out of YAML.
					if(channelSettingsLedParam.refCflPulseOffset.get() >= 0) {
						ledParam.RefCflPulseOffset = channelSettingsLedParam.refCflPulseOffset.getValue();	
					}
					if(channelSettingsLedParam.refCflHighOffset.get() >= 0) {
						ledParam.RefCflHighOffset = channelSettingsLedParam.refCflHighOffset.getValue();	
					}
					if(channelSettingsLedParam.refFeedbackMaxOffset.get() >= 0) {
						ledParam.RefFeedbackMaxOffset = channelSettingsLedParam.refFeedbackMaxOffset.getValue();	
					}
					if(channelSettingsLedParam.refFeedbackPulse.get() >= 0) {
						ledParam.RefFeedbackPulse = channelSettingsLedParam.refFeedbackPulse.getValue();	
					}

					channel.LEDs.add(ledParam);
				} 
				
				ChannelCorrectionTable correctionTable = new ChannelCorrectionTable();
				// Length, Active and CRC_2 are copied as stored; Length is not recounted from the
				// lines.
				correctionTable.Length = channelSettings2.calibTable.get().length;
				correctionTable.Active = channelSettings2.calibTable.get().active;
				correctionTable.CRC_2 = channelSettings2.calibTable.get().crc;
				
				// Each table line is paired with the user pulse offset delta at the same position,
				// so userPulseOffsetDeltas needs at least as many entries as there are lines;
				// byteValue keeps the low 8 bits.
				for(int cnt2 = 0; cnt2 < channelSettings2.calibTable.get().lines.size(); cnt2++) {
					ChannelSettings.CalibLine calibLine = channelSettings2.calibTable.get().lines.get(cnt2);
					ChannelCorrectionLine correctionLine = new ChannelCorrectionLine();
					correctionLine.Digit = calibLine.intensity.shortValue();
					
					// DurationFactor is only carried before FW_V2_2, matching the 12-byte CRC
					// layout used for those versions.
					if(!appData.device.firmware.get().leastwise(Application.FW_V2_2)) {
						correctionLine.DurationFactor = calibLine.durationFactor;
					}
					
					correctionLine.PulseOffset = calibLine.pulseOffset.shortValue();
					correctionLine.PhotodiodePoti = calibLine.photodiodePoti.shortValue();
					correctionLine.FeedbackPoti = calibLine.feedbackPoti.shortValue();
					correctionLine.UserOffset = channelSettings2.userPulseOffsetDeltas.get().get(cnt2).byteValue();
					 
					// Called for its side effects: it derives LedIdent and LedDigit from Digit and
					// defaults DurationFactor to 1 on older firmware; its boolean result is not
					// used here.
					correctionLine.validate(appData.device.firmware.get(), channel.LEDQuantity);
					correctionTable.Lines.add(correctionLine); 
				} 
				
				// Checksum berechnen, wenn noch nicht vorhanden
				if(correctionTable.CRC_2.intValue() == 0) {
					correctionTable.CRC_2 = correctionTable.calcCRC(appData.device.firmware.get());
				}
				
				channel.CorrectionTable = correctionTable;
				
				// Current limits are copied only when non-negative, otherwise they stay null.
				if (channelSettings2.minValidCurrentFl.get() >= 0) channel.MinCurrentFL = channelSettings2.minValidCurrentFl.getValue();
				if (channelSettings2.maxValidCurrentFl.get() >= 0) channel.MaxCurrentFL = channelSettings2.maxValidCurrentFl.getValue();
				
				instance.Channels.add(channel);	
			}
		} 
		
		return instance;
	}
	
	/**
	 * Validate calibration data
	 * @return invalid if fails
	 */
	public boolean validate(VersionNumber v) {
		// Returns false for an empty Channels list or at the first failing channel or calibration.
		// Channels are checked first, and Channel.validate changes the data it checks: it fills
		// Digit or LedIdent/LedDigit on each correction line and replaces CRC_2.
		if(Channels.isEmpty()) return false;
		
		for(Channel x :Channels) {
			if(!x.validate(v)) return false;
		}
		for(Calibration x :Calibrations) {
			if(!x.validate(v)) return false;
		}
		
		return true;
	}

	/**
	 * A fresh Yaml is built for each load or save. Block style writes nested maps and lists
	 * indented rather than inline, and dates use the JVM default time zone. Tagging the root class
	 * as a plain map keeps a class tag off the top of the file, while the constructor supplies the
	 * root type on load.
	 */
	private static Yaml createYaml() {
		DumperOptions dumper_options = new DumperOptions();
		
		dumper_options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		
		dumper_options.setTimeZone(TimeZone.getDefault());
		
		Representer representer = new CalibrationRepresenter(dumper_options);
        representer.addClassTag(CalibrationSettingsV2.class, Tag.MAP);
        
        CalibrationConstructor constructor = new CalibrationConstructor();
        
		// After construction, plain scalars of the form digits.digits.digits get the
		// !versionnumber tag and become VersionNumber objects on load, e.g. 2.1.0; a two-part
		// value such as 2.0 does not match this pattern.
		Yaml yaml = new Yaml(constructor, representer, dumper_options);
		
		// use custom scalar values
		yaml.addImplicitResolver( new Tag("!versionnumber"), Pattern.compile("\\d+\\.\\d+\\.\\d+"), "0123456789");
		
		return yaml;
	}
	
	/**
	 * Chooses the parser by file name suffix: .yml or .yaml through SnakeYAML, .cal2.xml through
	 * JAXB; any other suffix returns null. A result that fails validate(v) is also returned as
	 * null, and a missing YAML file prints a stack trace and yields null. Parse errors from either
	 * library propagate as runtime exceptions.
	 */
	public static CalibrationSettingsV2 loadFromFile(File path, VersionNumber v) {
		
		CalibrationSettingsV2 calibrationSettings = null;
		
		if(path.getName().endsWith(".yml") || path.getName().endsWith(".yaml")) {
			Yaml yaml = createYaml();
			
			try {
				// The cast relies on the constructor's root type, so an untagged top-level map is
				// built as a CalibrationSettingsV2.
				calibrationSettings = (CalibrationSettingsV2) yaml.load(new FileInputStream(path));
				if(!calibrationSettings.validate(v)) {
					return null;
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		else if(path.getName().endsWith(".cal2.xml")) {
			calibrationSettings = JAXB.unmarshal(path, CalibrationSettingsV2.class);
			
			if(!calibrationSettings.validate(v)) {
				return null;
			}
		}
		
		return calibrationSettings;
	}
	
	/**
	 * Uses the same suffixes as loadFromFile; any other suffix writes nothing and reports nothing.
	 * The object is written as it stands, without validate, so CRC_2 holds whatever was last set.
	 */
	public void saveToFile(File path) {
		
		if(path.getName().endsWith(".yml") || path.getName().endsWith(".yaml")) {
			Yaml yaml = createYaml();
			
			try {
				FileWriter writer = new FileWriter(path);
			    yaml.dump(this, writer);
			    writer.close();
			} catch (IOException e) {
				// Write failures surface as unchecked exceptions, so callers are not forced to
				// catch IOException.
				throw new UncheckedIOException(e);
			}
		}
		else if(path.getName().endsWith(".cal2.xml")) {
			JAXB.marshal(this, path);
		}
	}
	
	/**
	 * Sets CalibrationSettingsV2 as the root type for loading and maps the !versionnumber tag to
	 * ConstructVersionNumber, which hands the scalar text to Format.parseVersion.
	 */
	private static class CalibrationConstructor extends Constructor {

		public CalibrationConstructor() {
			super(CalibrationSettingsV2.class, new LoaderOptions());
		
			this.yamlConstructors.put(new Tag("!versionnumber"), new ConstructVersionNumber());
		}
		
		private class ConstructVersionNumber extends AbstractConstruct{
			public Object construct(Node node ) {
				return Format.parseVersion(constructScalar((ScalarNode) node));
			}
		}

	}
	
	/**
	 * Registers the VersionNumber representer, drops null properties and orders bean properties
	 * with CalibrationPropertyComparator.
	 */
	private static class CalibrationRepresenter extends Representer {
		
		public CalibrationRepresenter(DumperOptions options) {
			super(options);
			
			this.representers.put(VersionNumber.class, new RepresentVersionNumber());
		}
		
		/**
		 * Returning null makes SnakeYAML skip the property, so unset optional fields such as
		 * DateTime or RefCflPulseOffset do not appear in the output.
		 */
		protected NodeTuple representJavaBeanProperty(Object javaBean, Property property, Object propertyValue, Tag customTag) {
			// if value of property is null, ignore it.
			if (propertyValue == null) {
				return null;
			}
			else {
				return super.representJavaBeanProperty(javaBean, property, propertyValue, customTag);
			}
		}
		
		/**
		 * Takes the bean properties straight from the property utils and sorts them; the
		 * LinkedHashSet keeps that sorted order when the properties are emitted.
		 */
		protected Set<Property> getProperties(Class<? extends Object> type) {
				
			if (typeDefinitions.containsKey(type)) {
                TypeDescription typeDescription = typeDefinitions.get(type);
                typeDescription.getProperties();
			} 
			Set<Property> propertiesSet = getPropertyUtils().getProperties(type);
			
			List<Property> properties =  new ArrayList<Property>(propertiesSet);
			
			Collections.sort(properties, new CalibrationPropertyComparator());
    
			return new LinkedHashSet<Property>(properties);
		}
		
		/**
		 * Puts Index, Ident, Version and Name first, in that order, and Calibrations and Channels
		 * last, in that order; all other keys go in between in Property's natural order by name. A
		 * Channel is therefore written as Index, Name, CorrectionTable, LEDQuantity, LEDs,
		 * MaxCurrentFL, MinCurrentFL.
		 */
		private class CalibrationPropertyComparator implements Comparator<Property> {

			private List<String> topKeys =  new ArrayList<>(Arrays.asList(new String[] { "Index", "Ident", "Version", "Name" }));
			private List<String> bottomKeys =  new ArrayList<>(Arrays.asList(new String[] { "Calibrations", "Channels" }));
			
			@Override
			public int compare(Property a, Property b) {
				if(topKeys.contains(a.getName())) {
					if(topKeys.contains(b.getName())) {
						return topKeys.indexOf(a.getName()) < topKeys.indexOf(b.getName()) ? -1 : 1;
					}
					else {
						return -1; 
					}
				}
				else {
					if(topKeys.contains(b.getName())) {
						return 1; 
					}
				}
				if(bottomKeys.contains(a.getName())) {
					if(bottomKeys.contains(b.getName())) {
						return bottomKeys.indexOf(a.getName()) < bottomKeys.indexOf(b.getName()) ? -1 : 1;
					}
					else {
						return 1; 
					}
				}
				else {
					if(bottomKeys.contains(b.getName())) {
						return -1; 
					}
				}
				return a.compareTo(b);
			}
			
		}
		 
		private class RepresentVersionNumber implements Represent {

			@Override
			public Node representData(Object data) {
				if(data instanceof VersionNumber) {
					VersionNumber d = (VersionNumber) data;
					// Writes the version's toString under the !versionnumber tag so
					// ConstructVersionNumber can rebuild it on load.
					return representScalar(new Tag("!versionnumber"), d.toString());
				}
				return null;
			}
		}
	}

	// ---------------------- FILE ----------------------
	
	public enum LedIdentEnum {
		/**
		 * Declaration order matters: for three-LED channels getStage and getIdentFromStage use the
		 * ordinal, giving Dark 0, Medium 1, Bright 2.
		 */
		Dark, Medium, Bright;

		public LEDMode getLedMode() {
			switch (this) {
			case Bright:
				return LEDMode.BRIGHT;
			case Dark:
				return LEDMode.DARK;
			case Medium:
				return LEDMode.MEDIUM;
			default:
				throw new UnsupportedOperationException("Can not convert LedIdent to LedMode");
			}
		}
		
		/**
		 * Maps an LED to its stage within a channel. Three LEDs use the ordinal; two LEDs use Dark
		 * 0 and Bright 1. Medium with two LEDs, or any quantity other than 2 or 3, throws
		 * UnsupportedOperationException.
		 */
		public int getStage(int ledQuantity) {
			if(ledQuantity == 3) {
				return this.ordinal();
			} else if(ledQuantity == 2) {
				if(this.equals(Dark)) return 0;
				if(this.equals(Bright)) return 1;
			}
			throw new UnsupportedOperationException("Can not convert LedIdent on ledQuantity to Stage");
		}
		public static LedIdentEnum getIdent(LEDMode ledMode) {
			switch (ledMode) {
			case BRIGHT:
				return LedIdentEnum.Bright;
			case DARK:
				return LedIdentEnum.Dark;
			case MEDIUM:
				return LedIdentEnum.Medium;
			default:
				throw new UnsupportedOperationException("Can not convert LedMode to LedIdent");
			}
		}
		/**
		 * Inverse of getStage. With three LEDs a stage outside 0..2 fails with
		 * ArrayIndexOutOfBoundsException from values(); with two LEDs anything but 0 or 1 throws
		 * UnsupportedOperationException.
		 */
		public static LedIdentEnum getIdentFromStage(int stage, int ledQuantity) {
			if(ledQuantity == 3) {
				return values()[stage];
			} else if(ledQuantity == 2) {
				if(stage == 0) return LedIdentEnum.Dark;
				if(stage == 1) return LedIdentEnum.Bright;
			}
			throw new UnsupportedOperationException("Can not convert Stage on ledQuantity to LedIdent");
		}
	}
	
	/**
	 * Index and Channel are required, and validation needs at least one LED entry.
	 */
	public static class Calibration {
		public Byte Index;
		public String Name; // optional
		public Byte Channel;
		public List<CalibLedAutoParam> LEDs = new ArrayList<>();
		
		public boolean validate(VersionNumber v) {
			if(Index == null ||Channel == null || LEDs.isEmpty()) return false;
				
			for(CalibLedAutoParam x : LEDs) {
				if(!x.validate(v)) return false;
			}
			return true;
		}
	}
	
	public static class CalibLedAutoParam {
		public LedIdentEnum Ident; // Dark,Medium,Bright
		public Float A0;
		public Float A1;
		public Float A2;
		public Integer MaxDigit;
		public Integer MinDigit;
		public Float MaxSignal;
		public Float MinSignal;
		public Float MaxDb;
		public Float MinDb;
		/**
		 * Only Ident and MaxDigit are always required; MinDigit and the signal and dB limits may
		 * stay null.
		 */
		public boolean validate(VersionNumber v) {
			if(Ident == null || MaxDigit == null) return false;
			
			// A0 - A2 erst ab FW_V2_1
			if(v.leastwise(Application.FW_V2_1)) {
				if(A0 == null || A1 == null || A2 == null) return false;
			}
				
			return true;
		}
	}
	
	public static class Channel {
		public Byte Index;
		public String Name;
		public Integer LEDQuantity;
		public List<ChannelLedParam> LEDs = new ArrayList<>();
		public ChannelCorrectionTable CorrectionTable;
		public Integer MinCurrentFL;
		public Integer MaxCurrentFL;
		
		/**
		 * CorrectionTable must be non-null. Lines are validated before the CRC because validation
		 * fills Digit from LedIdent and LedDigit when only those are given, and calcCRC writes
		 * Digit. Any CRC_2 read from a file is then replaced by the recomputed value.
		 */
		public boolean validate(VersionNumber v) {
			if(Index == null || Name == null || LEDQuantity == null || LEDs.isEmpty()) return false;
			
			for(ChannelLedParam x : LEDs) {
				if(!x.validate(v, this.LEDQuantity)) return false;
			}
			for(ChannelCorrectionLine x : CorrectionTable.Lines) {
				if(!x.validate(v, this.LEDQuantity)) return false;
			}
			
			// AutoSetCRC_2
			CorrectionTable.CRC_2 = CorrectionTable.calcCRC(v);
			
			return true;
		}
	}

	public static class ChannelLedParam {
		public LedIdentEnum Ident; // Dark,Medium,Bright
		public Integer PulseOffset;
		public Integer PhotodiodePoti;
		public Integer FeedbackPoti;
		public Integer RefCflPulseOffset;
		public Integer RefCflHighOffset;
		public Integer RefFeedbackMaxOffset;
		public Integer RefFeedbackPulse;
		
		/**
		 * The poti values are only required before FW_V2_2. getStage returns a value below
		 * ledQuantity whenever it returns at all, so the final check passes for any Ident that
		 * fits the channel; an Ident with no stage, such as Medium on a two-LED channel, throws
		 * instead.
		 */
		public boolean validate(VersionNumber v, int ledQuantity) {
			if(Ident == null || PulseOffset == null) return false;
			
			if(!v.leastwise(Application.FW_V2_2)) {
				if(PhotodiodePoti == null || FeedbackPoti == null) return false;
			}
			
			if(Ident.getStage(ledQuantity) < ledQuantity) return true;
			
			return false;
		}
	}
	
	/**
	 * Length and Active are carried as stored; only importFromTextFile sets Length from the line
	 * count.
	 */
	public static class ChannelCorrectionTable {
		public Integer Length;
		public Integer Active;
		public Integer CRC_2;
		public List<ChannelCorrectionLine> Lines = new ArrayList<>();
		
		/**
		 * Packs every line little-endian into a buffer sized exactly for the firmware's line
		 * layout and hands it to CRC.calcCRC. For example, 10 lines take 80 bytes from FW_V2_2 on
		 * and 120 bytes before. Each line needs non-null Digit, PulseOffset and both potis (plus
		 * DurationFactor on older firmware), because the puts unbox them.
		 */
		public int calcCRC(VersionNumber v) {
			
			ByteBuffer buffer = ByteBuffer.allocate(Lines.size()*ChannelCorrectionLine.getCRCLength(v));
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			for(ChannelCorrectionLine line : this.Lines) {
				line.addToCrcBuffer(buffer, v);
			}
			return CRC.calcCRC(buffer);
		}
		
		/**
		 * Reads a tab-separated table in ISO-8859-1. Blank lines are skipped and not counted, and
		 * the first non-blank line must be one of the accepted headers. Each later line gives
		 * Digit, DurationFactor, FeedbackPoti, PhotodiodePoti and PulseOffset in that column
		 * order. Returns null for other suffixes or when no data lines follow the header.
		 */
		public static ChannelCorrectionTable importFromTextFile(File filename, VersionNumber v) throws NumberFormatException, IOException {
			if(filename.getName().endsWith(".tsv") ||filename.getName().endsWith(".txt")) {
				ChannelCorrectionTable correctionTable = new ChannelCorrectionTable(); 
				
				int cnt = 0;
				
				List<String> lines = Files.readAllLines(filename.toPath(), Charset.forName("ISO-8859-1"));
				for(String line:lines) {
					line = line.trim();
					if(line.length() > 0) {
						cnt++;
							
						// From FW_V1_5 on, a sixth column with the user pulse offset delta is
						// accepted; without it UserOffset keeps its default of 0.
						if(v.leastwise(Application.FW_V1_5)) {
							
							if(cnt == 1) {
								if(!line.equalsIgnoreCase("#lin.Int, FWHM_factor, Feedback, Photodiode, Pulse_offset")
								&& !line.equalsIgnoreCase("lin.Int\tFWHM_factor\tFeedback\tPhotodiode\tPulse_offset")
								&& !line.equalsIgnoreCase("#lin.Int, FWHM_factor, Feedback, Photodiode, Pulse_offset, User_PO_Delta")
								&& !line.equalsIgnoreCase("lin.Int\tFWHM_factor\tFeedback\tPhotodiode\tPulse_offset, User_PO_Delta")) {
									throw new IOException("First line (header) incorrect!");
								}
							}
							else {
								String[] args = line.split("\t");
								if(!(args.length == 5 || args.length == 6)) {
									// cnt counts only non-blank lines, so the number in the
									// message can be lower than the physical line number when
									// blank lines come before it.
									throw new IOException("Number of values in line "+cnt+" incorrect");
								}
								ChannelCorrectionLine correctionLine = new ChannelCorrectionLine();
								// A bad number throws NumberFormatException; Short accepts
								// -32768..32767 and the user delta Byte only -128..127.
								correctionLine.Digit = Short.parseShort(args[0]);
								correctionLine.DurationFactor = Float.parseFloat(args[1]);
								correctionLine.FeedbackPoti = Short.parseShort(args[2]);
								correctionLine.PhotodiodePoti = Short.parseShort(args[3]);
								correctionLine.PulseOffset = Short.parseShort(args[4]);
								if(args.length > 5) {
									correctionLine.UserOffset = Byte.parseByte(args[5]);										
								}
								correctionTable.Lines.add(correctionLine);
							}
						}
						else {
							
							if(cnt == 1) {
								if(!line.equalsIgnoreCase("#lin.Int, FWHM_factor, Feedback, Photodiode, Pulse_offset")
								&& !line.equalsIgnoreCase("lin.Int\tFWHM_factor\tFeedback\tPhotodiode\tPulse_offset")) {
									throw new IOException("First line (header) incorrect!");
								}
							}
							else {
								String[] args = line.split("\t");
								if(!(args.length == 5)) {
									throw new IOException("Number of values in line "+cnt+" incorrect");
								}
								ChannelCorrectionLine correctionLine = new ChannelCorrectionLine();
								correctionLine.Digit = Short.parseShort(args[0]);
								correctionLine.DurationFactor = Float.parseFloat(args[1]);
								correctionLine.FeedbackPoti = Short.parseShort(args[2]);
								correctionLine.PhotodiodePoti = Short.parseShort(args[3]);
								correctionLine.PulseOffset = Short.parseShort(args[4]);
								
								correctionTable.Lines.add(correctionLine);
							}
						}
					}
				}
				// Length is the number of data lines, e.g. a header plus 16 rows gives 16;
				// LedIdent and LedDigit stay unset until the lines are validated.
				if(correctionTable.Lines.size() > 0) {
					
					correctionTable.Length = correctionTable.Lines.size();
					
					// AutoSetCRC_2
					correctionTable.CRC_2 = correctionTable.calcCRC(v);

					return correctionTable;
				}
			}				
			return null;
		}
	}
	
	public static class ChannelCorrectionLine {
		//WICHTIG: CRC-Length gebenüber ältere FW-Version gekürzt, nur noch 8 Bytes pro Zeile
		public static int getCRCLength(VersionNumber v) {
			if(v.leastwise(Application.FW_V2_2)) {
				return 8;
			}
			return 12;
		}
		
		public Short Digit;
		public LedIdentEnum LedIdent; // Dark,Medium,Bright
		public Short LedDigit;
		@Deprecated
		public Float DurationFactor; // ab FW_V2_2 nicht mehr verwendet
		public Short PulseOffset;
		public Short PhotodiodePoti;
		public Short FeedbackPoti;
		/**
		 * Defaults to 0, so lines without a user delta column still carry a value.
		 */
		public Byte UserOffset = 0x00;

		
		/**
		 * Converts between the packed Digit and the pair LedIdent/LedDigit at 0x1000 per stage.
		 * Digit 0x2005 (8197) on a three-LED channel gives stage 2, so Bright with LedDigit 5.
		 * Going back, Bright with LedDigit 5 on a two-LED channel gives stage 1 and Digit 0x1005
		 * (4101). A present Digit takes precedence; if neither form is usable or the stage is out
		 * of range, the line is invalid.
		 */
		public boolean validate(VersionNumber v, int ledQuantity) {
			
			// DurationFactor nur vor FW_V2_2
			if(!v.leastwise(Application.FW_V2_2)) {
				if(DurationFactor == null) DurationFactor = 1f;
			}
			
			if(PulseOffset == null) return false;
			
			if(PhotodiodePoti == null || FeedbackPoti == null) return false;
			
			if(Digit != null) {
				// Digit / 0x1000 is already integer division, so floor only ever sees a whole
				// number.
				int ledStage = (int) Math.floor(Digit / 0x1000);
				
				if(ledStage < ledQuantity) {
					LedIdent = LedIdentEnum.getIdentFromStage(ledStage, ledQuantity);
					LedDigit = (short) (Digit % 0x1000);
					return true;
				}
			}
			else if(LedIdent != null && LedDigit != null) {
				int ledStage = LedIdent.getStage(ledQuantity);
					
				if(ledStage < ledQuantity) {
					Digit = (short) (ledStage * 0x1000 + LedDigit);
					return true;
				}
			}	

			return false;
		}
		
		/**
		 * The order of the puts defines the checksum layout: Digit, DurationFactor only before
		 * FW_V2_2, PulseOffset, PhotodiodePoti, FeedbackPoti. The potis appear in the opposite
		 * order to the text import columns.
		 */
		public void addToCrcBuffer(ByteBuffer buffer, VersionNumber v) {
			buffer.putShort(Digit);
			// neue CRC 'nur' 8 Bytes, für ältere FW 12
			if(!v.leastwise(Application.FW_V2_2)) {
				buffer.putFloat(DurationFactor);
			}
			buffer.putShort(PulseOffset);
			
			buffer.putShort(PhotodiodePoti);
			buffer.putShort(FeedbackPoti);
		}
	}
	
}
