/*
 * Turns a firmware container file into Firmware entries appended to a shared list. readFile picks
 * the parser by file extension. A .dfuae file is first checked for a five-byte magic and a format
 * byte, then handed to the version 2 or version 3 DfuAe parser, while a .dfu file goes to the
 * DfuSe parser. For version 2 and .dfu files, each image with elements gets a slot and type from
 * its start address, and a name from its target name or from the file's vendor and product ids.
 * Version 3 images are kept only if they carry a meta supplement for atSlot. Callers read the
 * collected result through getFirmwares.
 */
package de.talvatia.bootloader;

import de.talvatia.bootloader.model.FileFormatException;
import de.talvatia.bootloader.model.Firmware;
import de.talvatia.bootloader.model.dfuae1.DfuAeFile;
import de.talvatia.bootloader.model.dfuae1.DfuAeImage;
import de.talvatia.bootloader.model.dfuse.DfuSeFile;
import de.talvatia.bootloader.model.dfuse.DfuSeImage;
import de.talvatia.model.AppType;
import de.talvatia.model.VersionNumber;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileHandler {

    /**
     * Grows with every readFile call that adds images and is never cleared here, so reading two
     * files yields the firmwares of both; getFirmwares hands out this same list, not a copy.
     */
    private List<Firmware> firmwares = new ArrayList<Firmware>();

    public List<Firmware> getFirmwares() {
        return firmwares;
    }

    /**
     * Returns true once a file of a known format loads, even if no image yields a Firmware.
     * Returns false for any other extension, a wrong magic, an unknown format byte, or a file the
     * parser reports as not loaded. It also returns false after an IOException or
     * FileFormatException, whose stack trace is printed. atSlot is used only by format version 3.
     */
    public boolean readFile(String absoluteFileName, int atSlot) {
        try {
            if (absoluteFileName.endsWith(".dfuae")) {
                File binFile = new File(absoluteFileName);
                byte[] magic = new byte[5];
                // The header data is stored packed in little-endian order, so it is read through a ByteBuffer.
                ByteBuffer bb = ByteBuffer.allocate((int) binFile.length()).order(ByteOrder.LITTLE_ENDIAN);
                bb.put(Files.readAllBytes(binFile.toPath()));

                // Filling the buffer left its position at the end, so clear() moves it back to
                // zero; without it the following get would underflow instead of reading the magic.
                bb.clear();
                bb.get(magic, 0, 5);
                // ISO-8859-1 encodes each character as one byte, so the expected magic is exactly
                // five bytes, the same length as the array read above.
                if (Arrays.equals("DfuAe".getBytes("ISO-8859-1"), magic)) {
                    // The byte right after the magic selects the format version, and any value
                    // other than 2 or 3 falls through to return false. The buffer serves only this
                    // check, since each parser is given the File itself.
                    switch (bb.get()) {
                        case 2: {
                            // Format version 2
                            DfuAeFile dfuAeFile = new DfuAeFile(binFile);
                            // A parser that did not load makes readFile return false without
                            // adding anything.
                            if (dfuAeFile.isbLoaded()) {
                                VersionNumber devVersion = new VersionNumber();
                                // bcdDevice is split into its high byte as major and its low byte
                                // as minor, so 0x0102 gives major 1 and minor 2. One devVersion
                                // object is shared by every Firmware built from this file.
                                devVersion.major = (byte) (dfuAeFile.getBcdDevice() >> 8);
                                devVersion.minor = (byte) (dfuAeFile.getBcdDevice() & 255);
                                List<DfuAeImage> images = dfuAeFile.getDfuImages();
                                if (images.size() > 0) {
                                    int index = 0;
                                    for (DfuAeImage image : images) {
                                        String name;
                                        if (image.getSzTargetName() != null) {
                                            name = image.getSzTargetName();
                                        } else {
                                            // Without a target name, the name uses the vendor and
                                            // product ids in lowercase hex with no leading zeros.
                                            // Vendor 0x1234, product 0xab and image 1 of 2 give
                                            // HID\VID_1234&PID_ab&IMG_1, and the IMG part is added
                                            // only when the file holds more than one image.
                                            name = "HID\\" + "VID_" + Integer.toHexString(dfuAeFile.getIdVendor());
                                            name += "&PID_" + Integer.toHexString(dfuAeFile.getIdProduct());
                                            if (images.size() > 1) {
                                                name += "&IMG_" + Integer.toHexString(index);
                                            }
                                        }
                                        // Images with no elements are skipped, but they are still
                                        // counted by index.
                                        if (image.getElements().size() > 0) {
                                            int slot = -1;
                                            AppType type = AppType.UNKNOWN;
                                            int version = -1;
                                            int startAddr = image.getStartAddress();
                                            // The start address fixes slot and type. 0x08000000 is
                                            // the bootloader in slot 0, while 0x08008000 and
                                            // 0x08020000 both map to an application in slot 1.
                                            // 0x08060000 maps to an application in slot 2 and
                                            // 0x08010000 to the updater in slot 3. Any other
                                            // address keeps slot -1 and UNKNOWN.
                                            switch (startAddr) {
                                                case 0x08000000:
                                                    slot = 0;
                                                    type = AppType.BOOTLOADER;
                                                    break;
                                                case 0x08008000:
                                                    slot = 1;
                                                    type = AppType.APPLICATION;
                                                    break;
                                                case 0x08020000:
                                                    slot = 1;
                                                    type = AppType.APPLICATION;
                                                    break;
                                                case 0x08060000:
                                                    slot = 2;
                                                    type = AppType.APPLICATION;
                                                    break;
                                                case 0x08010000:
                                                    slot = 3;
                                                    type = AppType.UPDATER;
                                                    break;
                                                default:
                                                    break;
                                            }

                                            // version stays -1 and the required software version
                                            // is a fresh VersionNumber, so these entries carry no
                                            // firmware version read from the image.
                                            firmwares.add(new Firmware((byte) slot, type, (short) version, devVersion, new VersionNumber(), name, image));
                                        }
                                        // index advances for every image, skipped ones included,
                                        // so an IMG suffix matches the image's position in the
                                        // file.
                                        index++;
                                    }
                                }
                                return true;
                            }
                            return false;
                        }
                        case 3: {
                            // Format version 3
                            de.talvatia.bootloader.model.dfuae.DfuAeFile dfuAeFile = new de.talvatia.bootloader.model.dfuae.DfuAeFile(binFile);
                            if (dfuAeFile.isbLoaded()) {
                                VersionNumber devVersion = new VersionNumber();
                                devVersion.major = (byte) (dfuAeFile.getBcdDevice() >> 8);
                                devVersion.minor = (byte) (dfuAeFile.getBcdDevice() & 255);
                                List<de.talvatia.bootloader.model.dfuae.DfuAeImage> images = dfuAeFile.getDfuImages();
                                if (images.size() > 0) {
                                    int index = 0;
                                    for (de.talvatia.bootloader.model.dfuae.DfuAeImage image : images) {
                                        String name;
                                        if (image.getSzTargetName() != null) {
                                            name = image.getSzTargetName();
                                        } else {
                                            name = "HID\\" + "VID_" + Integer.toHexString(dfuAeFile.getIdVendor());
                                            name += "&PID_" + Integer.toHexString(dfuAeFile.getIdProduct());
                                            if (images.size() > 1) {
                                                name += "&IMG_" + Integer.toHexString(index);
                                            }
                                        }
                                        // Version 3 adds every image that has a META for the
                                        // caller's atSlot (the device serial) or for serial 0, even
                                        // one without elements. Without one the Firmware keeps no
                                        // type, and the image is not for this device.
                                        if (image.getMetaSupplement(atSlot) != null) {
                                            firmwares.add(new Firmware(name, image, atSlot));
                                        }
                                        index++;
                                    }
                                }
                                return true;
                            }
                            return false;
                        }
                        default:
                            break;
                    }
                }
                // Reached on a wrong magic or an unsupported format byte.
                return false;
            }
            // The endsWith test is case sensitive, so a name ending in .DFU is rejected; images
            // are named and mapped exactly as in version 2, using the DfuSe types.
            if (absoluteFileName.endsWith(".dfu")) {
                DfuSeFile dfuSeFile = new DfuSeFile(new File(absoluteFileName));
                if (dfuSeFile.isbLoaded()) {
                    VersionNumber devVersion = new VersionNumber();
                    devVersion.major = (byte) (dfuSeFile.getBcdDevice() >> 8);
                    devVersion.minor = (byte) (dfuSeFile.getBcdDevice() & 255);
                    List<DfuSeImage> images = dfuSeFile.getDfuImages();
                    if (images.size() > 0) {
                        int index = 0;
                        for (DfuSeImage image : images) {
                            String name;
                            if (image.getSzTargetName() != null) {
                                name = image.getSzTargetName();
                            } else {
                                name = "HID\\" + "VID_" + Integer.toHexString(dfuSeFile.getIdVendor());
                                name += "&PID_" + Integer.toHexString(dfuSeFile.getIdProduct());
                                if (images.size() > 1) {
                                    name += "&IMG_" + Integer.toHexString(index);
                                }
                            }
                            if (image.getElements().size() > 0) {
                                int slot = -1;
                                AppType type = AppType.UNKNOWN;
                                int version = -1;
                                int startAddr = image.getStartAddress();
                                switch (startAddr) {
                                    case 0x08000000:
                                        slot = 0;
                                        type = AppType.BOOTLOADER;
                                        break;
                                    case 0x08008000:
                                        slot = 1;
                                        type = AppType.APPLICATION;
                                        break;
                                    case 0x08020000:
                                        slot = 1;
                                        type = AppType.APPLICATION;
                                        break;
                                    case 0x08060000:
                                        slot = 2;
                                        type = AppType.APPLICATION;
                                        break;
                                    case 0x08010000:
                                        slot = 3;
                                        type = AppType.UPDATER;
                                        break;
                                    default:
                                        break;
                                }

                                firmwares.add(new Firmware((byte) slot, type, (short) version, devVersion, new VersionNumber(), name, image));
                            }
                            index++;
                        }
                    }
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (FileFormatException e) {
            e.printStackTrace();
        }
        return false;
    }
}
