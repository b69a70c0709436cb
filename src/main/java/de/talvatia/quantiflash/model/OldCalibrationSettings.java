/*
 * Reads calibration settings from an XML file through JAXB, binding the public fields as elements
 * of a calibrationSettings document with one LEDSettings block per brightness level. loadFromFile
 * filters by file extension and by the dark block's maxDigit before it returns a result.
 */
package de.talvatia.quantiflash.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.bind.DataBindingException;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

@XmlRootElement(name = "calibrationSettings")
public class OldCalibrationSettings {
	/**
	 * Preset so that a document lacking one of these elements still leaves a non-null block whose
	 * fields are zero.
	 */
	public LEDSettings dark = new LEDSettings();
	public LEDSettings medium = new LEDSettings();
	public LEDSettings bright = new LEDSettings();
	public int triggerOffset;
	
	public OldCalibrationSettings() {}
	
	public static OldCalibrationSettings loadFromFile(File file) {
		if (file.getName().endsWith(".calibration") ||
				(file.getName().endsWith(".xml"))) {
			OldCalibrationSettings result = unmarshalSafely(file);
			// A dark maxDigit of 0 or less, as left when that element is absent, makes the file
			// count as no calibration and yields null.
			if (result.dark.maxDigit > 0) {
				return result;
			}
		}
		return null;
	}
	
	// parses without DTDs or external entities
	private static OldCalibrationSettings unmarshalSafely(File file) {
		XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		try (InputStream in = new FileInputStream(file)) {
			XMLStreamReader reader = factory.createXMLStreamReader(in);
			return JAXBContext.newInstance(OldCalibrationSettings.class).createUnmarshaller()
					.unmarshal(reader, OldCalibrationSettings.class).getValue();
		} catch (IOException | XMLStreamException | JAXBException e) {
			// Wraps read, stream and binding errors in an unchecked exception, which loadFromFile
			// does not catch.
			throw new DataBindingException(e);
		}
	}
	
	public static class LEDSettings {
		public int pulseOffset;
		public float slope;
		public int maxDigit;
		public float maxVoltage;
		public int photodiodePoti;
		public int feedbackPoti;
	}
}
