/*
 * Stand-in data maker for the update-server stand-in (stubs/update-server/): writes the plain
 * (unencrypted, no MAC) firmware files that updates/versions.xml and updates/unstable/versions.xml
 * name, with the project's own dfuae writer, for the device stand-in of stubs/device (vendor
 * 0x2430, product 0xA0; a META supplement for serial 0 fits every serial). Never flash such a file
 * to a real device.
 * Run from the project root after a build:
 *   java -cp target/classes:$HOME/.m2/repository/org/bouncycastle/bcprov-jdk18on/1.87/bcprov-jdk18on-1.87.jar \
 *     stubs/update-server/MakeFirmware.java stubs/update-server/updates/quantiflash-fw-2.6.2100.dfuae 2.6.2100
 * (likewise updates/unstable/quantiflash-fw-2.7.0.dfuae 2.7.0). The empty software package
 * updates/quantiflash-1.6.86.zip is a zip file with no entries.
 */

import de.talvatia.bootloader.model.dfuae.DfuAeFile;
import de.talvatia.bootloader.model.dfuae.DfuAeImage;
import de.talvatia.bootloader.model.dfuae.DfuAeImageSupplementMeta;
import de.talvatia.common.Format;
import de.talvatia.model.AppType;
import de.talvatia.model.VersionNumber;
import de.talvatia.security.AuthAlgorithm;
import de.talvatia.security.CryptBlockType;
import de.talvatia.security.CryptEncType;
import de.talvatia.security.CryptFormat;
import de.talvatia.security.KeyConfiguration;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MakeFirmware {
    public static void main(String[] args) throws Exception {
        int start = 0x08008000;
        ByteBuffer data = ByteBuffer.allocate(560).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < data.capacity(); i++) {
            data.put((byte) i);
        }
        DfuAeImage image = new DfuAeImage("quantiFlash", null, null);
        image.addSourceElement(start, data);
        image.addSupplement(new DfuAeImageSupplementMeta(0, (byte) 1, AppType.APPLICATION, (short) 2,
                Format.parseVersion(args[1]), new VersionNumber(), start, data.capacity(), image.getDwTargetCRC(),
                new CryptFormat(CryptEncType.PLAIN, CryptBlockType.ECB), new KeyConfiguration(0), (byte) 0,
                AuthAlgorithm.NONE, new KeyConfiguration(0), (byte) 0, (byte) 0, "quantiFlash"));
        DfuAeFile file = new DfuAeFile((short) 0x2430, (short) 0xA0, (short) 0x0300);
        file.addImage(image);
        try (FileOutputStream out = new FileOutputStream(args[0])) {
            out.write(file.writeToBuffer().array());
        }
    }
}
