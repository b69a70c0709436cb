/*
 * Holds a device's calibration settings as a JAXB-mapped tree (settings, then channels, then
 * per-mode LED settings and a calibration table of lines), stored as XML with short element and
 * attribute names. The calibration table can also be imported from and exported to a tab-separated
 * text file whose columns depend on the firmware version. Its CRC is computed over a little-endian
 * byte image of its lines, whose layout also depends on the firmware version. loadFromFile parses
 * XML with DOCTYPE declarations refused, then validate fills version-dependent defaults and
 * recomputes every table's CRC. factory builds a one-channel settings object from the
 * application's active data.
 */
package de.talvatia.quantiflash.model;

import de.talvatia.common.CRC;
import de.talvatia.model.VersionNumber;
import de.talvatia.quantiflash.Application;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.bind.DataBindingException;
import javax.xml.bind.JAXB;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * JAXB writes this as root element cs, and each public field maps to the short name in its
 * annotation, so renaming an annotation name stops files already written from being read back into
 * that field.
 */
@XmlRootElement(name = "cs")
public class CalibrationSettings {
    @XmlElement(name = "s")
    public int serial;
    /**
     * Copied from the device's serial number in factory.
     */
    @XmlElement(name = "ch")
    public List<ChannelSettings> channels = new ArrayList<>();
    @XmlElement(name = "cvu")
    public Date                  calibValidUntil;
    @XmlElement(name = "cv")
    public boolean               calibValid;

    /**
     * Values for one LED mode. factory fills a0 to a2 from FW 2.1 on and slope before it, and
     * fills minDigit only from FW 1.4 on; the boxed fields stay null otherwise, and JAXB leaves
     * null attributes out of the XML.
     */
    public static class LEDSettings {
        @XmlAttribute(name = "po")
        public int pulseOffset;
        @XmlAttribute(name = "aps")
        public Float slope;
        @XmlAttribute(name = "amd")
        public int maxDigit;
        @XmlAttribute(name = "amv")
        public float maxVoltage;
        @XmlAttribute(name = "pp")
        public int photodiodePoti;
        @XmlAttribute(name = "fp")
        public int feedbackPoti;
        @XmlAttribute(name = "mind")
        public Integer minDigit;
        @XmlAttribute(name = "a0")
        public Float a0;
        @XmlAttribute(name = "a1")
        public Float a1;
        @XmlAttribute(name = "a2")
        public Float a2;
    }

    /**
     * One channel with its three LED modes, trigger offset and calibration table; factory fills
     * only the modes the active channel settings report as available.
     */
    public static class ChannelSettings {
        @XmlElement(name = "d")
        public LEDSettings dark   = new LEDSettings();
        @XmlElement(name = "m")
        public LEDSettings medium = new LEDSettings();
        @XmlElement(name = "b")
        public LEDSettings bright = new LEDSettings();
        @XmlAttribute(name = "to")
        public int    triggerOffset;
        @XmlElement(name = "tbl")
        public CalibTable calibTable = new CalibTable();
    }

    /**
     * length and crc are stored values, set by importFromTextFile, factory and validate, not kept
     * in step with lines automatically.
     */
    public static class CalibTable {
        @XmlAttribute(name = "len")
        public int length = 0;
        @XmlAttribute(name = "crc")
        public int crc    = 0;
        @XmlAttribute(name = "active")
        public int    active      = 0xFF;
        @XmlElement(name = "ln")
        public List<CalibLine> lines       = new ArrayList<>();

        /**
         * The buffer is sized exactly lines times the per-line byte count, so addToCrcBuffer must
         * write exactly getCRCLength bytes per line. With 10 lines that is 10 × 12 = 120 bytes
         * before FW 2.2 and 10 × 8 = 80 bytes from FW 2.2 on.
         */
        public int calcCRC(VersionNumber fwVersion) {
            ByteBuffer data = ByteBuffer.allocate(lines.size() * CalibLine.getCRCLength(fwVersion))
                            .order(ByteOrder.LITTLE_ENDIAN);
            for (CalibLine l : lines) {
                l.addToCrcBuffer(data, fwVersion);
            }
            return CRC.calcCRC(data);
        }

        /**
         * Reads the file as ISO-8859-1, skips blank lines, requires the first non-blank line to be
         * one of the accepted headers and parses each further line as tab-separated values. A
         * value that does not parse throws NumberFormatException.
         */
        public static CalibTable importFromTextFile(File file, VersionNumber fwVersion) throws NumberFormatException,
                IOException {
            CalibTable table = new CalibTable();
            List<CalibLine> lines = table.lines;
            // Counts only non-blank lines, so the number in an error message is the count of
            // non-blank lines, not the line number in the file.
            int i = 0;
            for (String line : Files.readAllLines(file.toPath(), Charset.forName("ISO-8859-1"))) {
                line = line.trim();
                if (line.length() > 0) {
                    ++i;
                    // From FW 1.5 on, a line may carry a sixth value, the user pulse-offset delta;
                    // the header check and the column count both follow this version split.
                    if (fwVersion.leastwise(Application.FW_V1_5)) {
                        if (i == 1) {
                            if (!line.equalsIgnoreCase("#lin.Int, FWHM_factor, Feedback, Photodiode, Pulse_offset")
                                    && !line.equalsIgnoreCase("lin.Int\tFWHM_factor\tFeedback\tPhotodiode\tPulse_offset")
                                    && !line.equalsIgnoreCase("#lin.Int, FWHM_factor, Feedback, Photodiode, Pulse_offset, User_PO_Delta")
                                    && !line.equalsIgnoreCase("lin.Int\tFWHM_factor\tFeedback\tPhotodiode\tPulse_offset, User_PO_Delta")) {
                                throw new IOException("First line (header) incorrect!");
                            }
                        } else {
                            // The line was trimmed above, so leading and trailing tabs are gone
                            // before splitting.
                            String[] parts = line.split("\t");
                            if ((parts.length != 5) && (parts.length != 6)) {
                                throw new IOException("Number of values in line " + i + " incorrect");
                            }
                            CalibLine cl = new CalibLine();
                            // Column order is intensity, duration factor, feedback, photodiode,
                            // pulse offset; for example "100\t1.5\t20\t30\t40" gives feedbackPoti
                            // 20 and photodiodePoti 30. Short.parseShort accepts only -32768 to
                            // 32767.
                            cl.intensity = Short.parseShort(parts[0]);
                            cl.durationFactor = Float.parseFloat(parts[1]);
                            cl.feedbackPoti = Short.parseShort(parts[2]);
                            cl.photodiodePoti = Short.parseShort(parts[3]);
                            cl.pulseOffset = Short.parseShort(parts[4]);
                            if (parts.length > 5) {
                                // Byte.parseByte accepts only -128 to 127, so a delta of 200
                                // throws NumberFormatException.
                                cl.userPulseOffsetDelta = Byte.parseByte(parts[5]);
                            }
                            lines.add(cl);
                        }
                    } else {
                        if (i == 1) {
                            if (!(line.equalsIgnoreCase("#lin.Int, FWHM_factor, Feedback, Photodiode, Pulse_offset"))
                                    && !(line.equalsIgnoreCase("lin.Int\tFWHM_factor\tFeedback\tPhotodiode\tPulse_offset"))) {
                                throw new IOException("First line (header) incorrect!");
                            }
                        } else {
                            String[] parts = line.split("\t");
                            if (parts.length != 5) {
                                throw new IOException("Number of values in line " + i + " incorrect");
                            }
                            CalibLine cl = new CalibLine();
                            cl.intensity = Short.parseShort(parts[0]);
                            cl.durationFactor = Float.parseFloat(parts[1]);
                            cl.feedbackPoti = Short.parseShort(parts[2]);
                            cl.photodiodePoti = Short.parseShort(parts[3]);
                            cl.pulseOffset = Short.parseShort(parts[4]);
                            lines.add(cl);
                        }
                    }
                }
            }
            // A file with only the header gives null rather than an empty table.
            if (lines.size() > 0) {
                table.length = lines.size();
                // The CRC uses the same firmware version as the parse, so from FW 2.2 on the
                // duration factors read here do not enter it.
                table.crc = table.calcCRC(fwVersion);
                return table;
            }
            return null;
        }

        /**
         * Values are tab-separated and formatted with Locale.US, so the decimal point is '.', as
         * Float.parseFloat expects on import. %f writes six decimals, so 1.5 becomes 1.500000.
         * Errors opening the file are thrown as UncheckedIOException, and nothing is written.
         */
        public void exportToTextFile(File file, VersionNumber fwVersion) {
            try {
                PrintWriter pw = new PrintWriter(file, "ISO-8859-1");
                if (fwVersion.leastwise(Application.FW_V1_5)) {
                    pw.println("#lin.Int, FWHM_factor, Feedback, Photodiode, Pulse_offset, User_PO_Delta");
                    for (int j = 0; j < lines.size(); ++j) {
                        CalibLine line = lines.get(j);
                        // From FW 2.2 on the duration factor is not read (null); 0 keeps the line importable.
                        pw.println(String.format(Locale.US, "%d\t%f\t%d\t%d\t%d\t%d",
                                line.intensity, line.durationFactor != null ? line.durationFactor : 0f,
                                line.feedbackPoti, line.photodiodePoti,
                                line.pulseOffset, line.userPulseOffsetDelta));
                    }
                } else {
                    pw.println("#lin.Int, FWHM_factor, Feedback, Photodiode, Pulse_offset");
                    for (int j = 0; j < lines.size(); ++j) {
                        CalibLine line = lines.get(j);
                        pw.println(String.format(Locale.US, "%d\t%f\t%d\t%d\t%d",
                                line.intensity, line.durationFactor,
                                line.feedbackPoti, line.photodiodePoti,
                                line.pulseOffset));
                    }
                }
                // close flushes the written lines; it is reached only when opening the file
                // succeeded.
                pw.close();
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One row of the calibration table, stored as XML attributes with short names.
     */
    public static class CalibLine {
        @XmlAttribute(name = "i")
        public short   intensity         = 0;
        /**
         * From FW 2.2 on, factory does not copy this value and it is left out of the CRC.
         */
        @Deprecated
        @XmlAttribute(name = "df")
        public Float   durationFactor;
        @XmlAttribute(name = "po")
        public short   pulseOffset       = 0;
        @XmlAttribute(name = "pp")
        public short   photodiodePoti    = 0;
        @XmlAttribute(name = "fp")
        public short   feedbackPoti      = 0;
        @XmlAttribute(name = "upod")
        public byte    userPulseOffsetDelta = 0;

        // bytes per line in the CRC buffer; the duration factor is left out from FW 2.2 on
        public static int getCRCLength(VersionNumber fwVersion) {
            if (fwVersion.leastwise(Application.FW_V2_2)) {
                return Short.BYTES + (3 * Short.BYTES);
            }
            return Short.BYTES + Float.BYTES + (3 * Short.BYTES);
        }

        /**
         * The write order is intensity, duration factor, pulse offset, photodiode, feedback, which
         * differs from the text file's column order; changing the order changes every CRC.
         */
        public void addToCrcBuffer(ByteBuffer buff, VersionNumber fwVersion) {
            buff.putShort(intensity);
            if (!fwVersion.leastwise(Application.FW_V2_2)) {
                // putFloat unboxes durationFactor, so before FW 2.2 it must be set;
                // CalibLine.validate fills a null value with 1 first.
                buff.putFloat(durationFactor);
            }
            buff.putShort(pulseOffset);
            buff.putShort(photodiodePoti);
            buff.putShort(feedbackPoti);
        }

        /**
         * Before FW 2.2, a missing duration factor is set to 1 so the CRC can be computed; the
         * line itself is changed and true is returned for every line.
         */
        public boolean validate(VersionNumber fwVersion) {
            if (!fwVersion.leastwise(Application.FW_V2_2)) {
                if (durationFactor == null) {
                    durationFactor = 1f;
                }
            }
            return true;
        }
    }

    /**
     * Changes the object: besides the line defaults, each table's stored crc is replaced by one
     * recomputed for fwVersion, so the crc read from a file is never kept.
     */
    public boolean validate(VersionNumber fwVersion) {
        if (channels.size() == 0)
            return false;
        for (ChannelSettings chS : channels) {
            for (CalibLine l : chS.calibTable.lines) {
                if (!l.validate(fwVersion)) {
                    return false;
                }
            }
            chS.calibTable.crc = chS.calibTable.calcCRC(fwVersion);
        }
        return true;
    }

    public static CalibrationSettings loadFromFile(File file, VersionNumber fwVersion) {
        CalibrationSettings cS = null;
        // Files with any other extension are not read and give null.
        if (file.getName().endsWith(".calibration") || file.getName().endsWith(".xml")) {
            try {
                SAXParserFactory parserFactory = SAXParserFactory.newInstance();
                parserFactory.setNamespaceAware(true);
                // reject DOCTYPE declarations so that no external entities are resolved
                parserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                XMLReader reader = parserFactory.newSAXParser().getXMLReader();
                // The reader comes from the factory above, so the DOCTYPE rule applies to this
                // parse; JAXB.unmarshal reports read or mapping errors as DataBindingException.
                cS = JAXB.unmarshal(new SAXSource(reader, new InputSource(file.toURI().toString())),
                        CalibrationSettings.class);
            } catch (ParserConfigurationException | SAXException e) {
                throw new DataBindingException(e);
            }
            // validate both rejects files without channels and rewrites CRCs for the given
            // firmware version.
            if (!cS.validate(fwVersion)) {
                cS = null;
            }
        }

        return cS;
    }

    public void saveToFile(File file) {
        // Writes the fields as they are; no CRC is recomputed before saving.
        JAXB.marshal(this, file);
    }

    /**
     * Copies the active pulse, channel and color calibration data into a new one-channel object;
     * which fields are set depends on the device firmware version.
     */
    public static CalibrationSettings factory(AppData appData) {
        PulseSettings ps = appData.getActivePulseSettings();
        de.talvatia.quantiflash.model.ChannelSettings cS = appData.getActiveChannelSettings();
        ColorCalibration c = appData.getActiveColorCalibration();
        CalibrationSettings calibSettings = new CalibrationSettings();
        ChannelSettings chS = new ChannelSettings();
        LEDSettings l;
        for (LEDMode mode : cS.getAvailableLEDModes()) {
            l = null;
            // Modes other than the three listed leave l null and are skipped.
            switch (mode) {
            case DARK:
                l = chS.dark;
                break;
            case MEDIUM:
                l = chS.medium;
                break;
            case BRIGHT:
                l = chS.bright;
                break;
            default:
                break;
            }
            if (l != null) {
                l.pulseOffset = cS.getPulseOffsetProperty(mode).get();
                l.maxDigit = c.getMaxDigitProperty(mode).get();
                l.maxVoltage = c.getMaxVoltageProperty(mode).get();
                l.photodiodePoti =  cS.getPhotodiodePotiProperty(mode).get();
                l.feedbackPoti = cS.getFeedbackPotiProperty(mode).get();
                // From FW 1.4 on, minDigit is set; before that it stays null and is left out of
                // the XML.
                if (appData.device.firmware.get().leastwise(Application.FW_V1_4)) {
                    l.minDigit = c.getMinDigitProperty(mode).get();
                }
                if (appData.device.firmware.get().leastwise(Application.FW_V2_1)) {
                    CalibrationLedAutoParam autoParam = appData.getActiveColorCalibration().getAutoParam(mode);
                    l.a0 = autoParam.a0.get();
                    l.a1 = autoParam.a1.get();
                    l.a2 = autoParam.a2.get();
                } else {
                    l.slope = c.getSlopeProperty(mode).get();
                }
            }
        }
        chS.triggerOffset = ps.triggerOffset.get();
        // length, crc and active are copied from the active table, not recomputed from the copied
        // lines.
        chS.calibTable.length = cS.calibTable.get().length;
        chS.calibTable.crc = cS.calibTable.get().crc;
        chS.calibTable.active = cS.calibTable.get().active;
        // The same index i reads userPulseOffsetDeltas, so from FW 1.5 on that list needs at least
        // as many entries as the table has lines, or get(i) throws IndexOutOfBoundsException.
        for (int i = 0; i < cS.calibTable.get().lines.size(); ++i) {
            CalibLine cl = new CalibLine();
            cl.intensity = cS.calibTable.get().lines.get(i).intensity.shortValue();
            if (!appData.device.firmware.get().leastwise(Application.FW_V2_2)) {
                cl.durationFactor = cS.calibTable.get().lines.get(i).durationFactor;
            }
            cl.pulseOffset = cS.calibTable.get().lines.get(i).pulseOffset.shortValue();
            cl.photodiodePoti = cS.calibTable.get().lines.get(i).photodiodePoti.shortValue();
            cl.feedbackPoti = cS.calibTable.get().lines.get(i).feedbackPoti.shortValue();
            if (appData.device.firmware.get().leastwise(Application.FW_V1_5)) {
                cl.userPulseOffsetDelta = cS.userPulseOffsetDeltas.get().get(i).byteValue();
            }
            chS.calibTable.lines.add(cl);
        }
        // The CRC is computed here only when the stored one is 0; a nonzero stored CRC is kept as
        // copied.
        if (chS.calibTable.crc == 0) {
            chS.calibTable.crc = chS.calibTable.calcCRC(appData.device.firmware.get());
        }
        calibSettings.channels.add(chS);
        calibSettings.calibValidUntil = appData.device.calibrationValidUntil.getValue();
        // Only a device value of exactly 1 counts as valid; any other value gives false.
        calibSettings.calibValid = (appData.device.calibrationValid.get() == 1 ? true : false);
        calibSettings.serial = appData.device.serialNumber.get();
        return calibSettings;
    }
}
