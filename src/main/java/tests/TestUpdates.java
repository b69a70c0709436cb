/*
 * Builds a small update catalogue in memory and writes it out as XML through JAXB. run creates one
 * software version and one firmware version. Both share the same vendor and product ids. Each
 * version gets download packages, and each package gets minimum-version dependencies. The objects
 * are wired together by assigning public fields and adding to their lists directly, and `versions`
 * is marshalled only once everything is attached.
 */
package tests;

import de.talvatia.model.VersionNumber;
import de.talvatia.model.update.Dependency;
import de.talvatia.model.update.Package;
import de.talvatia.model.update.Version;
import de.talvatia.model.update.Versions;

import java.io.File;

import javax.xml.bind.JAXB;

public class TestUpdates {


    /**
     * Takes no input and returns nothing; the only lasting effect is the XML file. The code relies
     * on every `dependencies`, `packages` and `versions` list being non-null once its object is
     * constructed.
     */
    public void run() {

        Versions versions = new Versions();

        Version v1 = new Version();
        v1.vendorid = 0x2430;
        v1.productid = 0x90;
        v1.type = Version.VersionType.software;
        // The third component is a short because values such as 579 exceed the byte maximum of
        // 127; 0 and 8 fit a byte.
        v1.version = new VersionNumber((byte)0, (byte)8, (short)5);
        Package p1 = new Package();
        p1.type = Package.PackageType.update;
        p1.url = "http://vendor-tools.example/quantiflash/updates/sw-update-0.8.5.zip";
        Dependency d1 = new Dependency();
        d1.mode = Dependency.DependencyMode.required;
        d1.type = Dependency.DependencyType.software;
        d1.operator = Dependency.DependencyOperator.gte;
        d1.value = "0.8.4";
        // Dependency values are plain strings, not VersionNumber objects; d2's firmware minimum,
        // 0.11.579, is the same firmware version built as v2 below.
        p1.dependencies.add(d1);
        Dependency d2 = new Dependency();
        d2.mode = Dependency.DependencyMode.required;
        d2.type = Dependency.DependencyType.firmware;
        d2.operator = Dependency.DependencyOperator.gte;
        d2.value = "0.11.579";
        p1.dependencies.add(d2);
        v1.packages.add(p1);
        versions.versions.add(v1);

        Version v2 = new Version();
        v2.vendorid = 0x2430;
        v2.productid = 0x90;
        v2.type = Version.VersionType.firmware;
        v2.version = new VersionNumber((byte)0, (byte)11, (short)579);
        Package p2 = new Package();
        p2.type = Package.PackageType.install;
        p2.url = "http://vendor-tools.example/quantiflash/updates/fw-0.11.579.dfuae";
        Dependency d3 = new Dependency();
        d3.mode = Dependency.DependencyMode.required;
        d3.type = Dependency.DependencyType.software;
        d3.operator = Dependency.DependencyOperator.gte;
        d3.value = "0.8.1";
        p2.dependencies.add(d3);
        Dependency d4 = new Dependency();
        d4.mode = Dependency.DependencyMode.required;
        d4.type = Dependency.DependencyType.bootloader;
        d4.operator = Dependency.DependencyOperator.gte;
        d4.value = "0.6.340";
        p2.dependencies.add(d4);
        v2.packages.add(p2);

        // A second install package for the same firmware version; it differs from p2 only in its
        // URL and in a lower bootloader minimum, 0.5.337 instead of 0.6.340.
        Package p3 = new Package();
        p3.type = Package.PackageType.install;
        p3.url = "http://vendor-tools.example/quantiflash/updates/fw-0.11.579+bl-0.6.344+u-0.6.345.dfuae";
        Dependency d5 = new Dependency();
        d5.mode = Dependency.DependencyMode.required;
        d5.type = Dependency.DependencyType.software;
        d5.operator = Dependency.DependencyOperator.gte;
        d5.value = "0.8.1";
        p3.dependencies.add(d5);
        Dependency d6 = new Dependency();
        d6.mode = Dependency.DependencyMode.required;
        d6.type = Dependency.DependencyType.bootloader;
        d6.operator = Dependency.DependencyOperator.gte;
        d6.value = "0.5.337";
        p3.dependencies.add(d6);
        v2.packages.add(p3);
        // The file name below is relative, so it resolves against the process working directory.
        versions.versions.add(v2);

        // marshal to a file
        JAXB.marshal(versions, new File( "test-versions.xml" ) );


    }
}
