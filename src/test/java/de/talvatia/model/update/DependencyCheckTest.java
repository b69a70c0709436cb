/*
 * Pins down how DependencyCheck judges one required dependency. Each case builds a Dependency of a
 * given type, operator and value text, gives the checker the value this side has (exist) and the
 * value asked for (requested), and asserts isComplied. Version cases parse both strings with
 * Format.parseVersion, so those operators are tested on parsed versions rather than on text.
 */
package de.talvatia.model.update;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.talvatia.common.Format;
import de.talvatia.model.VersionNumber;

import org.junit.jupiter.api.Test;

// The operator rules handleUpdates relies on when it weighs a package's dependencies.
class DependencyCheckTest {

	/**
	 * Mode is always required here, so each result depends only on the type, the operator and the
	 * two values.
	 */
	private static boolean check(Dependency.DependencyType type, Dependency.DependencyOperator op, String value, Object exist, Object requested) {
		Dependency dep = new Dependency();
		dep.mode = Dependency.DependencyMode.required;
		dep.type = type;
		dep.operator = op;
		dep.value = value;
		DependencyCheck c = new DependencyCheck(dep);
		c.setExistValue(exist);
		c.setRequestedValue(requested);
		return c.isComplied();
	}

	private static boolean version(Dependency.DependencyOperator op, String exist, String requested) {
		// The requested string serves twice: as the dependency's value text and, once parsed, as
		// the requested value.
		return check(Dependency.DependencyType.firmware, op, requested, Format.parseVersion(exist), Format.parseVersion(requested));
	}

	@Test
	void comparisonOperatorsOnVersionsNumbersAndText() {
		assertTrue(version(Dependency.DependencyOperator.eq, "2.6.2024", "2.6.2024"));
		assertFalse(version(Dependency.DependencyOperator.neq, "2.6.2024", "2.6.2024"));
		// The test expects versions to compare part by part as numbers: 2.5.9999 is below 2.6.0
		// because 5 < 6 in the second part decides, whatever the third part holds.
		assertTrue(version(Dependency.DependencyOperator.lt, "2.5.9999", "2.6.0"));
		assertFalse(version(Dependency.DependencyOperator.lt, "2.6.0", "2.6.0"));
		assertTrue(version(Dependency.DependencyOperator.lte, "2.6.0", "2.6.0"));
		// The first part decides, since 3 > 2, even though 99 and 100 are larger than 0.
		assertTrue(version(Dependency.DependencyOperator.gt, "3.0.0", "2.99.100"));
		assertFalse(version(Dependency.DependencyOperator.gte, "1.6.85", "1.6.86"));
		assertTrue(version(Dependency.DependencyOperator.gte, "1.6.86", "1.6.86"));
		// hwconfiguration compares integers, other values compare as text ignoring case
		assertTrue(check(Dependency.DependencyType.hwconfiguration, Dependency.DependencyOperator.gt, "0x2", 3, Format.parseInt("0x2")));
		assertTrue(check(Dependency.DependencyType.os, Dependency.DependencyOperator.eq, "linux", "Linux", "linux"));
		// values of different kinds never comply
		assertFalse(check(Dependency.DependencyType.firmware, Dependency.DependencyOperator.eq, "2", new VersionNumber(), 0));
	}

	@Test
	void listTextAndPatternOperators() {
		// The serial list mixes a range and a single entry, and the known value is a bare number.
		// So 42 is expected to match S00042 and 3 to fall within S00001-S00005, while 6 matches
		// neither.
		assertTrue(check(Dependency.DependencyType.serial, Dependency.DependencyOperator.in, "S00001-S00005,S00042", 42, 0));
		assertTrue(check(Dependency.DependencyType.serial, Dependency.DependencyOperator.in, "S00001-S00005,S00042", 3, 0));
		assertFalse(check(Dependency.DependencyType.serial, Dependency.DependencyOperator.in, "S00001-S00005,S00042", 6, 0));
		assertTrue(check(Dependency.DependencyType.serial, Dependency.DependencyOperator.notin, "S00001-S00005", 6, 0));
		// List entries may also be separated by ';' and written in hex, so 0x10 matches 16.
		assertTrue(check(Dependency.DependencyType.hwconfiguration, Dependency.DependencyOperator.in, "1-3;0x10", 16, 0));
		assertFalse(check(Dependency.DependencyType.hwconfiguration, Dependency.DependencyOperator.notin, "1-3;0x10", 2, 0));
		assertTrue(check(Dependency.DependencyType.os, Dependency.DependencyOperator.cont, "LINUX", "Debian Linux 12", "LINUX"));
		assertFalse(check(Dependency.DependencyType.os, Dependency.DependencyOperator.cont, "windows", "Debian Linux 12", "windows"));
		// a pattern must match the whole value
		assertTrue(check(Dependency.DependencyType.runtime, Dependency.DependencyOperator.regex, "17\\..*", "17.0.15", "17\\..*"));
		// "17" alone is expected to fail on 17.0.15 because only a match of the whole value
		// counts.
		assertFalse(check(Dependency.DependencyType.runtime, Dependency.DependencyOperator.regex, "17", "17.0.15", "17"));
	}

	@Test
	void nothingRequestedCompliesAndNothingKnownFails() {
		// With a null requested value the check complies, although the known 1.0.0 differs from
		// the value text 9.9.9.
		assertTrue(check(Dependency.DependencyType.firmware, Dependency.DependencyOperator.eq, "9.9.9", Format.parseVersion("1.0.0"), null));
		// a requested value with no known value on this side fails
		assertFalse(check(Dependency.DependencyType.os, Dependency.DependencyOperator.eq, "linux", null, "linux"));
	}
}
