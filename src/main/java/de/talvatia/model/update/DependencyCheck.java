/*
 * Pairs one Dependency with a requested value and an existing value, both supplied by the caller,
 * and judges whether the existing value satisfies the dependency's operator. Set both values
 * before calling isComplied: with no requested value the check passes, and with no existing value
 * it fails.
 */
package de.talvatia.model.update;

import de.talvatia.common.Format;
import de.talvatia.model.VersionNumber;

import java.util.List;

public class DependencyCheck {
    private Dependency dependency;
    private Object requestedValue;
    private Object existValue;

    public DependencyCheck(Dependency dependency) {
        this.dependency = dependency;
    }

    public Dependency getDependency() {
        return dependency;
    }

    public Object getRequestedValue() {
        return requestedValue;
    }

    public void setRequestedValue(Object requestedValue) {
        this.requestedValue = requestedValue;
    }

    public Object getExistValue() {
        return existValue;
    }

    public void setExistValue(Object existValue) {
        this.existValue = existValue;
    }

    public boolean isComplied() {
        // A null dependency or requested value means nothing is demanded, so the check passes
        // before the existing value is even looked at.
        if (dependency == null || requestedValue == null)
            return true;    // nothing requested, suppose complied
        if (existValue == null)
            return false;
        switch (dependency.operator) {
            case eq:
            case neq:
            case lt:
            case lte:
            case gt:
            case gte:
                // d stays null unless both values are VersionNumber, both Integer or both String.
                // Mixed types therefore fail. For example, existing 1.2.40 against requested 1.3.0
                // gives -1, so gte fails and lt passes.
                Integer d = null;
                if (existValue instanceof VersionNumber && requestedValue instanceof VersionNumber)
                    d = ((VersionNumber) existValue).compareTo(((VersionNumber) requestedValue));
                if (existValue instanceof Integer && requestedValue instanceof Integer)
                    d = ((Integer) existValue).compareTo((Integer) requestedValue);
                // Strings compare case-insensitively, so "ABC" eq "abc" holds.
                if (existValue instanceof String && requestedValue instanceof String)
                    d = ((String) existValue).compareToIgnoreCase((String) requestedValue);
                if (d != null) {
                    switch (dependency.operator) {
                        case eq:
                            return d == 0;
                        case neq:
                            return d != 0;
                        case lt:
                            return d < 0;
                        case lte:
                            return d <= 0;
                        case gt:
                            return d > 0;
                        case gte:
                            return d >= 0;
                    }
                }
                return false;

            case in:
            case notin:
                List values = null;
                // The candidate list comes from dependency.value, not requestedValue. The
                // requested Integer only has to be present. Serial-type dependencies use
                // Format.parseSerials, and all other types use Format.parseInts.
                if (existValue instanceof Integer && requestedValue instanceof Integer) {
                    if (dependency.type.equals(Dependency.DependencyType.serial))
                        values = Format.parseSerials(dependency.value);
                    else
                        values = Format.parseInts(dependency.value);
                }
                if (values != null) {
                    if (dependency.operator.equals(Dependency.DependencyOperator.in))
                        return values.contains(existValue);
                    else
                        return !values.contains(existValue);
                }
                // Any pair other than Integer and Integer fails for both in and notin.
                return false;

            case cont:
                // Checks whether the existing value's text contains dependency.value, ignoring
                // case. Here requestedValue only gates whether the check runs.
                return existValue.toString().toLowerCase().contains(dependency.value.toLowerCase());

            case regex:
                // String.matches needs the whole text to match, so "abc" fails against "b" but
                // passes against ".*b.*".
                return (existValue.toString().matches(dependency.value));
        }
        return false;
    }
}
