/*
 * Holds the live state of a connected device as JavaFX properties and keeps it in step with
 * incoming HID reports. updateFromHIDInReport sorts each GetParamInReport by its key into the
 * matching property, sends ParamInReport values on to the per-channel settings and colour
 * calibrations, and then always passes the report to the shared ChannelsData. The identity fields
 * (vendor, product, hardware, firmware, protocol version) feed a set of device-family predicates,
 * and checkCapabilities turns them into the cached capability list. hasCapability, the feature
 * checks and the multichannel check read that list, so checkCapabilities must run again whenever
 * the identity fields change. Channel settings and colour calibrations are created on demand, by
 * index, the first time they are requested.
 */
package de.talvatia.quantiflash.model;

import de.talvatia.application.UpdateType;
import de.talvatia.common.Format;
import de.talvatia.hid.InReport;
import de.talvatia.hid.OutReport;
import de.talvatia.model.IndexListProperty;
import de.talvatia.model.StateEnum;
import de.talvatia.model.StatusStruct;
import de.talvatia.model.VersionNumber;
import de.talvatia.quantiflash.Application;
import de.talvatia.quantiflash.QuantiFlashUpdateType;
import de.talvatia.quantiflash.hid.GetParamInReport;
import de.talvatia.quantiflash.hid.GetSetParameter;
import de.talvatia.quantiflash.hid.ParamInReport;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;

public class DeviceData extends de.talvatia.quantiflash.model.AbstractDeviceData {
    /**
     * Mirrors the device's trigger source value: the report value 1 maps to External, and every
     * other value maps to Internal.
     */
    public enum TriggerSource {
        Internal,
        External
    }

    /**
     * Mirrors the device's trigger output value: the report value 1 maps to Analog, and every
     * other value maps to Digital.
     */
    public enum TriggerOutput {
        Digital,
        Analog
    }

    /**
     * Raw integer values copied unchanged from the matching GetParamInReport keys; no scaling or
     * unit conversion happens in this class.
     */
    public final SimpleIntegerProperty resetTimer = new SimpleIntegerProperty(0);
    public final SimpleIntegerProperty displayIntensity = new SimpleIntegerProperty(0);
    public final SimpleIntegerProperty batteryChargeState = new SimpleIntegerProperty(0);
    public final SimpleIntegerProperty batteryVoltage = new SimpleIntegerProperty(0);
    public final SimpleIntegerProperty batteryRemainingCapacity = new SimpleIntegerProperty(0);
    public final SimpleIntegerProperty batteryTemperature = new SimpleIntegerProperty(0);
    public final SimpleIntegerProperty batteryCurrent = new SimpleIntegerProperty(0);
    public final SimpleIntegerProperty batteryRemainingTime = new SimpleIntegerProperty(0);
    public final SimpleIntegerProperty currentFl = new SimpleIntegerProperty(0);
    public final SimpleIntegerProperty currentTr = new SimpleIntegerProperty(0);
    public final SimpleIntegerProperty feedbackFl = new SimpleIntegerProperty(0);
    public final SimpleIntegerProperty cpuTemperature = new SimpleIntegerProperty(0);
    public final SimpleIntegerProperty cpuVref = new SimpleIntegerProperty(0);
    public final SimpleIntegerProperty feedbackPeak = new SimpleIntegerProperty(0);

    /** Datum, bis zu dem eine Kalibrierung des Geräte gültig ist. */
    public final SimpleObjectProperty<Date> calibrationValidUntil = new SimpleObjectProperty<>(new Date(0));
    /** Die Kalibrierung des Geräts ist gültig. */
    public final SimpleIntegerProperty calibrationValid = new SimpleIntegerProperty(-1);
    /** Fortschritt einer Messung oder Identifikation. */
    public final SimpleIntegerProperty progressValue = new SimpleIntegerProperty(0);
    public final SimpleIntegerProperty scanResult = new SimpleIntegerProperty(0);
    public final SimpleObjectProperty<TriggerSource> triggerSource = new SimpleObjectProperty<>(TriggerSource.Internal);

    /** Datum und Uhrzeit der letzten Kalibrierung. */
    public final SimpleObjectProperty<Date> calibrationDateTime = new SimpleObjectProperty<>(new Date(0));
    /** Anzahl an ColorCalibration-Objekten. */
    public final SimpleIntegerProperty availableColorCalibrations = new SimpleIntegerProperty(0);
    /**
     * Filled on demand by getColorCalibration. Incoming ParamInReports only update entries that
     * already exist at their index and never add new ones.
     */
    public final ArrayList<ColorCalibration> colorCalibrations = new ArrayList<>();
    /**
     * Shared per-channel state; every incoming report is passed to it at the end of
     * updateFromHIDInReport.
     */
    public final ChannelsData channels;
    /**
     * Bit set of the channels the device reports as available; isAvailableChannel tests single
     * bits of it.
     */
    public final IndexListProperty availableChannels = new IndexListProperty(1);
    /**
     * Set only from a MAX_PARAM report whose subkey is AVAILABLE_CHANNELS. It decides which
     * channel settings are created in advance, and a size above one counts towards the MULTICOLOR
     * capability.
     */
    public final IndexListProperty maxAvailableChannels = new IndexListProperty(1);
    public final SimpleObjectProperty<TriggerOutput> triggerOutput = new SimpleObjectProperty<>(TriggerOutput.Digital);
    /**
     * Bit set of enabled channels. It is ignored while exclusiveChannelMode is on, both when
     * reports arrive and in isEnabledChannel.
     */
    public final IndexListProperty enabledChannels = new IndexListProperty(1);

    /**
     * One integer bit mask per feature pot, indexed by pot number. It starts empty (the MAX_POTS
     * value is only the initial capacity) and grows with zeros as FEATURES_AVAILABLE reports
     * arrive.
     */
    public final SimpleObjectProperty<ArrayList<Integer>> availableFeatures = new SimpleObjectProperty<>(new ArrayList<>(Feature.MAX_POTS));
    /**
     * Features that isAllowedFeature permits even though they are not activated in
     * availableFeatures.
     */
    public final SimpleObjectProperty<ArrayList<Feature>> temporaryFeatures = new SimpleObjectProperty<>(new ArrayList<>());
    public final SimpleBooleanProperty exclusiveChannelMode = new SimpleBooleanProperty(false);
    /**
     * The only channel that counts as enabled while exclusiveChannelMode is true; -1 matches no
     * real channel index.
     */
    public final SimpleIntegerProperty exclusiveChannel = new SimpleIntegerProperty(-1);
    public final SimpleIntegerProperty availableProfiles = new SimpleIntegerProperty(1);
    public final SimpleIntegerProperty activeProfile = new SimpleIntegerProperty(0);
    /**
     * Cached result of checkCapabilities. It stays empty until that method runs, so hasCapability
     * returns false for everything before then.
     */
    public final SimpleObjectProperty<ArrayList<Capability>> capabilities = new SimpleObjectProperty<>(new ArrayList<>());

    public DeviceData() {
        this.channels = new ChannelsData();
    }

    /**
     * Uses LEDControl.AUTOMATIC for the channel update.
     */
    @Override
    public UpdateType updateFromHIDInReport(InReport in) {
        return updateFromHIDInReport(in, LEDControl.AUTOMATIC);
    }
    /**
     * Applies one incoming report and returns QuantiFlashUpdateType.STATE when the device state
     * changes, FEATURE when a feature mask changes, and otherwise null. Handled GetParamInReport
     * keys refresh the last-message timestamp through updateLastMillisec. The ParamInReport branch
     * and the final ChannelsData update run for every report, whatever its type.
     */
    public UpdateType updateFromHIDInReport(InReport in, LEDControl ledControl) {
        UpdateType updateType = null;

        if (in instanceof GetParamInReport) {
            GetParamInReport i = (GetParamInReport) in;

            switch (i.getKey()) {
                case AVAILABLE_CHANNELS:
                    availableChannels.setBitSet(i.getValueInt());
                    updateLastMillisec();
                    break;

                case STATUS:
                    // STATE is reported when no status was stored yet or when the decoded state
                    // differs from the stored one. Status changes that leave the state the same
                    // replace the stored fields without signalling an update.
                    StatusStruct status = new StatusStruct(i.getValueInt());
                    if ((this.statusFields.get() == null) || !status.state.equals(this.statusFields.get().state))
                        updateType = QuantiFlashUpdateType.STATE;
                    this.statusFields.set(status);
                    updateLastMillisec();
                    break;

                case FIRMWARE_VERSION:
                    this.firmware.set(new VersionNumber(i.getValueInt()));
                    updateLastMillisec();
                    break;

                case HARDWARE_VERSION:
                    this.hardware.set(new VersionNumber(i.getValueInt()));
                    updateLastMillisec();
                    break;

                case SERIAL:
                    this.serialNumber.set(i.getValueInt());
                    updateLastMillisec();
                    break;

                case ACTIVE_CHANNEL:
                    this.activeChannel.set(i.getValueInt());
                    updateLastMillisec();
                    break;

                case RESET_TIMER:
                    this.resetTimer.set(i.getValueInt());
                    updateLastMillisec();
                    break;

                case DISPLAY_INTENSITY:
                    displayIntensity.set(i.getValueInt());
                    updateLastMillisec();
                    break;

                case BATTERY_CHARGE_STATE:
                    batteryChargeState.set(i.getValueInt());
                    updateLastMillisec();
                    break;

                case BATTERY_VOLTAGE:
                    batteryVoltage.set(i.getValueInt());
                    updateLastMillisec();
                    break;

                case BATTERY_REMAINING_CAPACITY:
                    batteryRemainingCapacity.set(i.getValueInt());
                    updateLastMillisec();
                    break;

                case BATTERY_TEMPERATURE:
                    batteryTemperature.set(i.getValueInt());
                    updateLastMillisec();
                    break;

                case BATTERY_CURRENT:
                    batteryCurrent.set(i.getValueInt());
                    updateLastMillisec();
                    break;

                case BATTERY_REMAINING_TIME:
                    batteryRemainingTime.set(i.getValueInt());
                    updateLastMillisec();
                    break;

                case CURRENT_FL:
                    currentFl.set(i.getValueInt());
                    updateLastMillisec();
                    break;

                case CURRENT_TR:
                    currentTr.set(i.getValueInt());
                    updateLastMillisec();
                    break;

                case FEEDBACK_FL:
                    feedbackFl.set(i.getValueInt());
                    updateLastMillisec();
                    break;

                case CPU_TEMPERATURE:
                    cpuTemperature.set(i.getValueInt());
                    updateLastMillisec();
                    break;

                case CPU_VREF:
                    cpuVref.set(i.getValueInt());
                    updateLastMillisec();
                    break;

                case FEEDBACK_PEAK:
                    feedbackPeak.set(i.getValueInt());
                    updateLastMillisec();
                    break;

                case FEATURES_AVAILABLE:
                    // Pads the list with zeros up to the pot index so that set() below cannot go
                    // out of range. For example, with size 1 and subkey 3, zeros are added at
                    // indexes 1, 2 and 3, giving size 4.
                    while (i.getSubkey1() >= this.availableFeatures.get().size())
                        this.availableFeatures.get().add(0);

                    // FEATURE is signalled only when the mask for this pot really changes, so
                    // repeated reports of the same value return null.
                    if ((this.availableFeatures.get().get(i.getSubkey1()) == null) || (this.availableFeatures.get().get(i.getSubkey1()) != i.getValueInt()))
                        updateType = QuantiFlashUpdateType.FEATURE;
                    this.availableFeatures.get().set(i.getSubkey1(), i.getValueInt());
                    updateLastMillisec();
                    break;

                case MAINBOARD_VERSION:
                    this.mainboard.set(new VersionNumber(i.getValueInt()));
                    updateLastMillisec();
                    break;

                case FRONTPANEL_VERSION:
                    this.frontpanel.set(new VersionNumber(i.getValueInt()));
                    updateLastMillisec();
                    break;

                case LEDCARD_VERSION:
                    this.ledcard.set(new VersionNumber(i.getValueInt()));
                    updateLastMillisec();
                    break;

                case HARDWARE_CONFIGURATION:
                    this.hardwareConfiguration.get().setValue(i.getValueInt());
                    updateLastMillisec();
                    break;

                case BATTERY_CAPACITY:
                    this.batteryCapacity.set(i.getValueInt());
                    updateLastMillisec();
                    break;

                case BATTERY_RESISTANCE:
                    this.batteryResistance.set(i.getValueInt());
                    updateLastMillisec();
                    break;

                case BATTERY_EOC:
                    this.batteryEOC.set(i.getValueInt());
                    updateLastMillisec();
                    break;

                case BATTERY_RSENSE:
                    this.batteryRsense.set(i.getValueInt());
                    updateLastMillisec();
                    break;

                case CPU_ID:
                    this.cpuId.set(i.getValueInt());
                    updateLastMillisec();
                    break;

                case CPU_SIGNATURE:
                    this.cpuSignature.set(i.getValueInt());
                    updateLastMillisec();
                    break;

                case CPU_REVISION:
                    this.cpuRevision.set(i.getValueInt());
                    updateLastMillisec();
                    break;

                case CPU_FLASH_SIZE:
                    this.cpuFlashSize.set(i.getValueInt());
                    updateLastMillisec();
                    break;

                case CPU_UNIQUE_ID:
                    // Grows the unique-id list with zeros in the same way as the feature masks, so
                    // each id part lands at its subkey index.
                    while (i.getSubkey1() >= this.uiniqueIds.get().size()) {
                        this.uiniqueIds.get().add(0);
                    }
                    this.uiniqueIds.get().set(i.getSubkey1(), i.getValueInt());
                    updateLastMillisec();
                    break;

                case CALIBRATION_VALID_UNTIL:
                    this.calibrationValidUntil.set(Format.convertDate(i.getValueInt()));
                    updateLastMillisec();
                    break;

                case CALIBRATION_VALID:
                    this.calibrationValid.set(i.getValueInt());
                    updateLastMillisec();
                    break;

                case PROGRESS_VALUE:
                    this.progressValue.set(i.getValueInt());
                    updateLastMillisec();
                    break;

                case SCAN_RESULT:
                    this.scanResult.set(i.getValueInt());
                    updateLastMillisec();
                    break;

                case TRIGGER_SOURCE:
                    if (i.getValueInt() == 1)
                        this.triggerSource.set(TriggerSource.External);
                    else
                        this.triggerSource.set(TriggerSource.Internal);
                    updateLastMillisec();
                    break;

                case CALIBRATION_DATE:
                    // Replaces the whole stored date-time, so a time received earlier is lost. The
                    // date report must arrive before CALIBRATION_TIME.
                    this.calibrationDateTime.set(Format.convertDate(i.getValueInt()));
                    updateLastMillisec();
                    break;

                case CALIBRATION_TIME:
                    // Merges the time value into the date already stored, which is why
                    // CALIBRATION_DATE has to come first.
                    this.calibrationDateTime.set(Format.convertTime(this.calibrationDateTime.get(), i.getValueInt()));
                    updateLastMillisec();
                    break;

                case AVAILABLE_COLOR_CALIBRATIONS:
                    this.availableColorCalibrations.set(i.getValueInt());
                    updateLastMillisec();
                    break;

                case ENABLED_CHANNELS:
                    // While exclusive mode is on, the device's enabled bit set is dropped and the
                    // timestamp is left unchanged, so the local exclusive choice stays in force.
                    if (!this.exclusiveChannelMode.get()) {
                        this.enabledChannels.setBitSet(i.getValueInt());
                        updateLastMillisec();
                    }
                    break;

                case TRIGGER_OUTPUT:
                    if (i.getValueInt() == 1)
                        this.triggerOutput.set(TriggerOutput.Analog);
                    else
                        this.triggerOutput.set(TriggerOutput.Digital);
                    updateLastMillisec();
                    break;

                case MAX_PARAM:
                    // The subkey names which parameter's maximum is being reported; only the
                    // maximum for AVAILABLE_CHANNELS is stored, and other maxima fall through
                    // without effect.
                    GetSetParameter max = GetSetParameter.getEnum(i.getSubKey());
                    switch (max) {
                        case AVAILABLE_CHANNELS:
                            maxAvailableChannels.setBitSet(i.getValueInt());
                            updateLastMillisec();
                            break;
                    }
            }
        }

        if (in instanceof ParamInReport) {
            ParamInReport inReport = (ParamInReport) in;
            GetSetParameter key = inReport.getKey();
            byte index = inReport.getSubkey1();
            if (key != null) {
                // Make sure settings exist for every channel the device can offer
                if (key.equals(GetSetParameter.AVAILABLE_CHANNELS)) {
                    // Calling getChannelSettings for each maximum channel index grows the settings
                    // list, so settings exist for every channel the device can offer.
                    for (int channel: this.maxAvailableChannels.get()) {
                        getChannelSettings(channel);
                    }
                }
                // Die empfangene ColorCalibration aktualisieren
                if (index < this.colorCalibrations.size()) {
                    // Passes the active channel's LED mode, or null when no channel is active, so
                    // the calibration can read the report in the right context.
                    this.colorCalibrations.get(index).updateFromHIDInReport(in, isActiveChannel() ? this.getActiveChannelSettings().ledMode.get() : null);
                }
            }
        }

        // Irgendeine eingehende Nachricht vom Gerät, durch diese Instanz von ChannelsData mitprüfen
        this.channels.updateFromHIDInReport(in, this.firmware.get(), ledControl);
        return updateType;
    }

    @Override
    public OutReport[] createHIDOutReports() {
        return null;
    }

    /**
     * Features gated by a capability depend on checkCapabilities having run. Those gated by
     * firmware compare the stored firmware version against a fixed threshold. Features not listed
     * here count as available on every device.
     */
    public boolean isAvailableFeature(Feature feature) {
        switch (feature) {
            case MANUAL_CONTROL:
                return hasCapability(Capability.MANUAL_MODE);
            case CUSTOM_PULSES:
                return hasCapability(Capability.CUSTOM_PULSES);
            case LONG_PULSES:
                return this.firmware.get().leastwise(Application.FW_V1_1);
            case TOGGLE_CORRECTION_TABLE:
                return this.firmware.get().leastwise(Application.FW_V1_4);
            case SET_CURRENT_FL_RANGE:
                return this.firmware.get().leastwise(Application.FW_V1_5);
            case EXTERNAL_TRIGGER_INPUT:
                return hasCapability(Capability.TRIGGER_EXTERN);
            case PULSE_OFFSET:
                return this.firmware.get().leastwise(Application.FW_V2_6);
            case FULL_MANUAL_CONTROL:
                return this.firmware.get().leastwise(Application.FW_V2_6);
        }
        return true;
    }

    /**
     * Looks up the feature's pot mask and tests its bit. For example, a pot value of 0b0101 and a
     * feature bitmask of 0b0100 give a non-zero AND, so the feature is activated. A pot index
     * outside the current list gives false.
     */
    public boolean isActivatedFeature(Feature feature) {
        // TCP_INTERFACE counts as activated on every device that is not matched by isQF2, without
        // looking at the masks.
        if (feature.equals(Feature.TCP_INTERFACE) && !isQF2())
            return true;
        int pot = feature.getPotNumber();
        if ((pot >= 0) && (pot < this.availableFeatures.get().size()) && (this.availableFeatures.get().get(pot) != null)) {
            int bitmask = feature.getBitMask();
            if ((this.availableFeatures.get().get(pot) & bitmask) != 0)
                return true;
        }
        return false;
    }

    /**
     * Checks in order: availability first (which can veto everything), then service state, the
     * script interface, activation, and finally temporary features.
     */
    public boolean isAllowedFeature(Feature feature) {
        if (!isAvailableFeature(feature))
            return false;

        // Service-Menu
        if (statusFields.get().state.equals(StateEnum.SERVICE))
            return true;
        if (feature.equals(Feature.SCRIPT_INTERFACE)) {
            return true;
        }
        if (isActivatedFeature(feature))
            return true;
        if (temporaryFeatures.get().contains(feature))
            return true;
        return false;
    }

    /**
     * Every non-zero mask in the pack must be fully contained in the device's mask for the same
     * pot. For example, a pack mask of 0b0110 against a device mask of 0b0111 passes, since 0b0111
     * & 0b0110 = 0b0110, while 0b0011 fails, since it gives 0b0010. A null pack entry or a missing
     * device pot rejects the pack.
     */
    public boolean isActivatedFeaturePack(FeaturePack featurePack) {
        List<Integer> featurePackArray = featurePack.getBitMasks();
        for (int i = 0; i < Feature.MAX_POTS; i++) {
            if (featurePackArray.get(i) == null)
                return false;
            if ((featurePackArray.get(i) != 0) && ((i >= this.availableFeatures.get().size()) || (this.availableFeatures.get().get(i) == null) || ((this.availableFeatures.get().get(i) & featurePackArray.get(i)) != featurePackArray.get(i)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Collects only features that are both activated by mask and available on this hardware or
     * firmware.
     */
    public List<Feature> getActivatedFeatures() {
        List<Feature> feat = new ArrayList<>();
        for (Feature feature: Feature.values()) {
            if (isActivatedFeature(feature) && isAvailableFeature(feature))
                feat.add(feature);
        }
        return feat;
    }

    /**
     * NONE is skipped so that it is never reported as an activated pack.
     */
    public List<FeaturePack> getActivatedFeaturePacks() {
        List<FeaturePack> ret = new ArrayList<>();
        for (FeaturePack featurePack: FeaturePack.values()) {
            if (featurePack.equals(FeaturePack.NONE)) continue;
            if (isActivatedFeaturePack(featurePack)) {
                ret.add(featurePack);
            }
        }
        return ret;
    }

    private boolean checkVendor() {
        return (this.vendorId.get() == 9264);
    }

    public boolean isQF2() {
        // The hardware must lie in the range from HW_V2_0 up to, but not including, HW_V3_0.
        // Because && binds tighter than ||, the last two lines require protocol 2 from FW_V2_4 on
        // and protocol 1 below it.
        return checkVendor() &&
                (this.productId.get() == 160) &&
                this.hardware.get().leastwise(Application.HW_V2_0) &&
                !this.hardware.get().leastwise(Application.HW_V3_0) &&
                (this.firmware.get().leastwise(Application.FW_V2_4) && this.protocolVersion.get() == 2 ||
                 !this.firmware.get().leastwise(Application.FW_V2_4) && this.protocolVersion.get() == 1);
    }

    public boolean isQF3Pre() {
        // Matches only firmware in the range from FW_V2_1 up to, but not including, FW_V2_2, with
        // protocol 1. Firmware from FW_V2_2 below FW_V2_4 on this hardware matches neither this
        // nor isQF3.
        return checkVendor() &&
                (this.productId.get() == 160) &&
                this.hardware.get().leastwise(Application.HW_V3_0) &&
                !this.hardware.get().leastwise(Application.HW_V4_0) &&
                this.firmware.get().leastwise(Application.FW_V2_1) && !this.firmware.get().leastwise(Application.FW_V2_2) &&
                this.protocolVersion.get() == 1;
    }

    public boolean isQF3() {
        return checkVendor() &&
                (this.productId.get() == 160) &&
                this.hardware.get().leastwise(Application.HW_V3_0) &&
                !this.hardware.get().leastwise(Application.HW_V4_0) &&
                this.firmware.get().leastwise(Application.FW_V2_4) &&
                this.protocolVersion.get() == 2;
    }

    public boolean isQF() {
        return isQF2() || isQF3Pre() || isQF3();
    }

    /**
     * Matches product 160 from HW_V4_0 on, with firmware from FW_V2_3 below FW_V2_4 and protocol
     * 1. It is the only family for which AUTOMATIC_MODE is withheld.
     */
    private boolean isMC_BD_B_Pre() {
        return checkVendor() &&
                (this.productId.get() == 160) &&
                this.hardware.get().leastwise(Application.HW_V4_0) &&
                this.firmware.get().leastwise(Application.FW_V2_3) &&
                !this.firmware.get().leastwise(Application.FW_V2_4) &&
                this.protocolVersion.get() == 1;
    }

    public boolean isMC_BD_B() {
        // Accepts two identities, both with firmware from FW_V2_4 and protocol 2: product 161 from
        // MCBD_B_HW_V1_0, or product 160 from HW_V4_0.
        return checkVendor() && ((this.productId.get() == 161 && this.hardware.get().leastwise(Application.MCBD_B_HW_V1_0) &&
                this.firmware.get().leastwise(Application.FW_V2_4)) || (this.productId.get() == 160 && this.hardware.get().leastwise(Application.HW_V4_0) &&
                this.firmware.get().leastwise(Application.FW_V2_4))) && (this.protocolVersion.get() == 2);
    }

    public boolean isMC_BD_A() {
        return checkVendor() &&
                (this.productId.get() == 162) &&
                this.hardware.get().leastwise(Application.MCBD_A_HW_V1_0) &&
                this.firmware.get().leastwise(Application.FW_V2_4) &&
                this.protocolVersion.get() == 2;
    }

    public boolean isMC_BD() {
        return isMC_BD_B_Pre() || isMC_BD_B() || isMC_BD_A();
    }

    public boolean isMC_APE() {
        // Unlike the other families, this one has no protocol version requirement.
        return checkVendor() &&
                (this.productId.get() == 163) &&
                this.hardware.get().leastwise(Application.MC_HW_V1_0) &&
                this.firmware.get().leastwise(Application.FW_V2_4);
    }

    public boolean isMC() {
        return isMC_BD() || isMC_APE();
    }


    public boolean validateDeviceInfo() {
        // Gives true only when some device family predicate matches; any other vendor id gives
        // false straight away.
        if (this.vendorId.get() == 9264)
            return isQF() || isMC_BD() || isMC_APE();
        return false;
    }

    private boolean validateCapability(Capability capability) {
        // Each capability is derived from the family predicates plus, in some cases, a firmware
        // threshold. Capabilities without a case here are never granted.
        switch (capability) {
            case PULSE_SELECTION:
                return isQF() || this.isMC_BD_A() || this.isMC_APE();
            case CUSTOM_PULSES:
                return isQF() || this.isMC_BD_A() || this.isMC_APE();
            case MULTICOLOR:
                // Requires a multichannel family and, in addition, either the hardware
                // configuration bit or more than one possible channel.
                return (isMC_BD() || this.isMC_APE()) && (this.hardwareConfiguration.get().isSet(HardwareConfiguration.Bit.MULTICOLOR) || this.maxAvailableChannels.get().size() > 1);
            case AUTOMATIC_MODE:
                return !isMC_BD_B_Pre();
            case MANUAL_MODE:
                return true;
            case TRIGGER_EXTERN:
                return isQF3Pre() || isQF3() || this.isMC_BD_A() || this.isMC_APE();
            case TRIGGER_OPTICAL:
                return isQF();
            case TRIGGER_ANALOG:
                return this.isMC_BD() && this.firmware.get().leastwise(Application.FW_V2_4_1413);
            case OFFSET_CORRECTION:
                return (isQF() && this.firmware.get().leastwise(Application.FW_V1_5)) || (isMC_BD() && this.firmware.get().leastwise(Application.FW_V2_5));
            case BATTERY:
                return isQF();
            case DISPLAY:
                return isQF();
            default:
                return false;
        }
    }

    /**
     * Rebuilds the list from scratch, so a capability lost after an identity change really
     * disappears.
     */
    public void checkCapabilities() {
        this.capabilities.get().clear();
        for (Capability capability: Capability.values()) {
            if (validateCapability(capability)) {
                this.capabilities.get().add(capability);
            }
        }
    }

    public boolean hasCapability(Capability capability) {
        return this.capabilities.get().contains(capability);
    }

    public boolean isMultiChannelDevice() {
        return hasCapability(Capability.MULTICOLOR);
    }

    public boolean isActiveChannel() {
        return this.activeChannel.get() >= 0;
    }

    public boolean isAvailableChannel(int channel) {
        // Tests the channel's bit. For example, channel 2 gives the mask 1 << 2 = 4, and a bit set
        // of 0b0101 contains it, so the channel is available.
        return (this.availableChannels.getBitSet() & (1 << channel)) != 0;
    }

    public boolean isEnabledChannel(int channel) {
        // In exclusive mode only the exclusive channel counts, whatever the enabled bit set holds.
        if (exclusiveChannelMode.get())
            return exclusiveChannel.get() == channel;
        return (this.enabledChannels.getBitSet() & (1 << channel)) != 0;
    }

    public ChannelSettings getChannelSettings(int index) {
        // Appends settings until the index exists, each one built with its own list position. For
        // example, index 2 on an empty list creates entries 0, 1 and 2.
        while (this.channels.settings.size() <= index) {
            // The constructor value is 2 for MC_BD devices and 3 otherwise, fixed when the entry
            // is first created.
            ChannelSettings settings = new ChannelSettings(this.channels.settings.size(), this.protocolVersion.get(), isMC_BD() ? 2 : 3);
            this.channels.settings.add(settings);
        }
        return this.channels.settings.get(index);
    }

    public ChannelSettings getActiveChannelSettings() {
        // A negative activeChannel means no channel is active, so null is returned.
        if (isActiveChannel()) {
            return getChannelSettings(this.activeChannel.get());
        }
        return null;
    }

    public boolean isActiveColorCalibration() {
        return this.getActiveChannelSettings().activeColorCalibration.get() >= 0;
    }

    public ColorCalibration getColorCalibration(int index) {
        // Appends calibrations until the index exists, with the same position, protocol version
        // and value choice as for channel settings.
        while (this.colorCalibrations.size() < index+1) {
            this.colorCalibrations.add(new ColorCalibration(this.colorCalibrations.size(), this.protocolVersion.get(), isMC_BD() ? 2 : 3));
        }
        return this.colorCalibrations.get(index);
    }

    public ColorCalibration getActiveColorCalibration() {
        // isActiveChannel is checked first, so isActiveColorCalibration only runs when active
        // channel settings exist.
        if (isActiveChannel() && isActiveColorCalibration()) {
            return getColorCalibration(this.getActiveChannelSettings().activeColorCalibration.get());
        }
        return null;
    }
}
