/*
 * Shows one slider per available channel of a multicolor device, each setting the channel's ALC
 * factor from 0 to 1, plus a selector for the enabled or exclusive channels. recreateList rebuilds
 * the rows and the sliders and valueLabels maps keyed by channel number when the app connects,
 * when the app mode changes, or when newer channel data arrives. refreshList then copies model
 * values back into those controls on each "update" tick. Slider moves and selector actions change
 * AppData, send SetParamOutReport messages through the USB thread, and bump timestamps so the next
 * tick refreshes the view.
 */
package de.talvatia.quantiflash.controller;

import de.talvatia.application.Log;
import de.talvatia.common.Format;
import de.talvatia.gui.fx.MenuController;
import de.talvatia.gui.fx.elements.ListSelector;
import de.talvatia.model.AppType;
import de.talvatia.quantiflash.QuantiFlashThread;
import de.talvatia.quantiflash.hid.GetParamOutReport;
import de.talvatia.quantiflash.hid.GetSetParameter;
import de.talvatia.quantiflash.hid.SetParamOutReport;
import de.talvatia.quantiflash.model.AppData;
import de.talvatia.quantiflash.model.Capability;
import de.talvatia.quantiflash.model.ChannelBaseData;
import de.talvatia.quantiflash.model.ChannelSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

@SuppressWarnings("UnusedDeclaration")
public class MenuSpectrumController extends MenuController {
    @FXML
    private ListSelector<ChannelBaseData> ListSelectorChannelsEnable;
    @FXML
    private VBox VBoxSpectrum;

    /**
     * Newest timestamp across the device and every available channel's settings that refreshList
     * has already shown; the update handler refreshes only when a larger one appears.
     */
    private long lastUpdateMillisec = 0;
    /**
     * Timestamp of the channel data the list was last rebuilt from; it is recorded only once the
     * channels are loaded, so an unloaded state is retried on a later tick.
     */
    private long lastChannelsUpdateMillisec = 0;
    /**
     * Selection last pushed to the selector: the single bit 1 << exclusiveChannel in exclusive
     * mode, otherwise the enabled-channel bit set. For example, exclusive channel 3 is stored as
     * 8.
     */
    private int viewedEnabledChannels = 0;
    private boolean viewedExclusiveMode = false;
    /**
     * True only while refreshList calls setValue, so the slider listener updates its label but
     * sends no report and changes no model data.
     */
    private boolean refreshingSliders = false;
    /**
     * Both maps are filled only by recreateList and read by refreshList; a channel with no entry
     * is skipped during refresh.
     */
    private Map<Integer, Slider> sliders = new HashMap<>();
    private Map<Integer, Label> valueLabels = new HashMap<>();

    /**
     * Rebuild data of list, depending on connection or appMode change
     */
    private void recreateList() {
        // Everything is cleared first so that repeated connect or appmode calls do not duplicate
        // rows. The viewed state is reset so the next refreshList re-applies the selection.
        VBoxSpectrum.getChildren().clear();
        sliders.clear();
        valueLabels.clear();
        ListSelectorChannelsEnable.clear();
        viewedEnabledChannels = 0;
        viewedExclusiveMode = false;

        // The high-level queue is cast to QuantiFlashThread; any other queue type throws
        // ClassCastException here.
        QuantiFlashThread qft = (QuantiFlashThread) getApplication().getHighLevelQueue();
        AppData appData = qft.getAppData();
        // Channel Spectrum Options
        if (appData.device.hasCapability(Capability.MULTICOLOR) && appData.device.channels.isLoaded()) {

            // set Items of channel
            ListSelectorChannelsEnable.addItems(appData.device.channels.channelListByWavelength.get().values());

            // in this case channelBaseData.channelNo.equals(ikey)
            for (ChannelBaseData channelBaseData : appData.device.channels.channelListByWavelength.get().values()) {
                // The selector lists every channel, but only available channels get a slider row,
                // in the order of channelListByWavelength.
                if (appData.device.isAvailableChannel(channelBaseData.channelNo)) {
                    Integer ikey = channelBaseData.channelNo;
                    ChannelSettings channelSettings = appData.getChannelSettings(ikey);

                    // Enabled channels start out selected; exclusive mode is applied later by
                    // refreshList.
                    if (appData.device.isEnabledChannel(ikey)) {
                        ListSelectorChannelsEnable.addSelected(channelBaseData);
                    }

                    VBox box = new VBox();
                    HBox hBox = new HBox();
                    hBox.getStyleClass().add("freecolumns");
                    Label text = new Label(channelSettings.getName());
                    text.setMinHeight(29);
                    hBox.getChildren().add(text);
                    Region spacing = new Region();
                    HBox.setHgrow(spacing, Priority.ALWAYS);
                    hBox.getChildren().add(spacing);
                    // The label shows the factor as a percentage with one decimal place, so a
                    // factor of 0.375 is formatted from 37.5.
                    Label lVal = new Label(Format.formatFloat(channelSettings.alcFactor.get() * 100.0f, 1));
                    valueLabels.put(ikey, lVal);
                    hBox.getChildren().add(lVal);
                    box.getChildren().add(hBox);
                    // The slider range 0 to 1 is the raw alcFactor range, and the label's
                    // percentage is derived from it.
                    Slider slider = new Slider(0.0, 1.0, channelSettings.alcFactor.get());
                    VBox.setMargin(slider, new Insets(0.0, 7.0, 10.0, 7.0));
                    // This also fires for setValue calls from refreshList; those only update the
                    // label.
                    slider.valueProperty().addListener(new ChangeListener<Number>() {
                        @Override
                        public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                            // The label is updated before the refresh guard, so it follows
                            // programmatic changes too.
                            float value = newValue.floatValue();
                            lVal.setText(Format.formatFloat(value * 100.0f, 1));
                            if (refreshingSliders) {
                                return;
                            }
                            // If this slider's channel is not the device's active channel, the
                            // thread is first asked to switch to it.
                            if (qft.getAppData().device.activeChannel.get() != ikey.intValue()) {
                                qft.switchChannel(ikey, null);
                            }
                            // The model value and its timestamp are updated so the next update
                            // tick sees a newer time; the slider then already matches, so
                            // refreshList leaves it alone.
                            qft.getAppData().getChannelSettings(ikey).alcFactor.set(value);
                            qft.getAppData().getChannelSettings(ikey).updateLastMillisec();
                            // The ALC_FACTOR set report carries the channel number as its subkeys
                            // argument and the new factor as its value.
                            qft.getUSBThread().sendOutReport(new SetParamOutReport(GetSetParameter.ALC_FACTOR, ikey, value));
                        }
                    });
                    sliders.put(ikey, slider);

                    box.getChildren().add(slider);
                    VBoxSpectrum.getChildren().add(box);
                }
            }
        }
    }

    /**
     * Refresh the data shown in controls on view.
     */
    private void refreshList() {
        AppData appData = ((QuantiFlashThread) getApplication().getHighLevelQueue()).getAppData();
        // Update alcFactor
        for (Integer ichannel : appData.device.availableChannels.get()) {
            ChannelSettings channelSettings = appData.getChannelSettings(ichannel);
            if (sliders.containsKey(ichannel)) {
                Slider slider = sliders.get(ichannel);
                // Sliders the user is focused on or dragging are skipped so that model refreshes
                // do not fight the user's input.
                if (!slider.isFocused() && !slider.isValueChanging()) {
                    // Values are compared at 0.001 resolution. A slider at 0.5004 and a model
                    // value of 0.5 both round to 500, so small float differences do not trigger a
                    // reset.
                    if (Math.round(slider.getValue() * 1000.0) != Math.round(channelSettings.alcFactor.get() * 1000.0f)) {
                        refreshingSliders = true;
                        // The finally block clears the flag even if a listener throws, otherwise
                        // later user moves would never be sent.
                        try {
                            slider.setValue(channelSettings.alcFactor.get());
                        } finally {
                            refreshingSliders = false;
                        }
                        if (valueLabels.containsKey(ichannel))
                            valueLabels.get(ichannel).setText(Format.formatFloat(channelSettings.alcFactor.get() * 100.0f, 1));
                    }
                }
            }
        }

        // Update selected channels
        int selectedBitSet = appData.device.exclusiveChannelMode.get() ? 1 << appData.device.exclusiveChannel.get() : appData.device.enabledChannels.getBitSet();
        boolean exclusiveMode = appData.device.exclusiveChannelMode.get();
        // The selector is touched only when the bit set or the mode differs from what was last
        // shown, so unchanged ticks leave the user's selection alone.
        if (viewedEnabledChannels != selectedBitSet || viewedExclusiveMode != exclusiveMode) {
            viewedEnabledChannels = selectedBitSet;
            viewedExclusiveMode = exclusiveMode;
            if (appData.device.exclusiveChannelMode.get()) {
                // In exclusive mode, the selector's single exclusive item is the base data of the
                // device's exclusive channel.
                ListSelectorChannelsEnable.setExclusiveItem(appData.getChannelSettings((appData.device.exclusiveChannel.get())).baseData);
            } else {
                // Outside exclusive mode, the selection becomes exactly the channels in the
                // device's enabled list.
                ListSelectorChannelsEnable.unsetExclusiveItem();
                List<Integer> enabledIds = appData.device.enabledChannels.get();
                List<ChannelBaseData> enabledDatas = new ArrayList<>();
                for (Integer enabledId : enabledIds) {
                    enabledDatas.add(appData.getChannelSettings(enabledId).baseData);
                }
                ListSelectorChannelsEnable.setSelected(enabledDatas);
            }
        }
    }

    @Override
    public void init() {
        super.init();

        // Both connect and appmode rebuild the whole list from the current AppData.
        getApplication().registerUpdateHandler("connect", new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                Log.debug("spectrum connect call");
                recreateList();
                return 0;
            }
        });
        getApplication().registerUpdateHandler("appmode", new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                Log.debug("spectrum appmode call");
                recreateList();
                return 0;
            }
        });
        getApplication().registerUpdateHandler("update", new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                QuantiFlashThread quantiFlashThread = (QuantiFlashThread) getApplication().getHighLevelQueue();
                // Updates are processed only while the connected app type is APPLICATION; it is
                // null-checked before the comparison.
                if (quantiFlashThread.getConnectedAppType() != null && quantiFlashThread.getConnectedAppType().equals(AppType.APPLICATION)) {
                    AppData appData = quantiFlashThread.getAppData();
                    // The list is rebuilt only when the channel data is newer than the last
                    // rebuild and already loaded. The same tick may then also run refreshList
                    // below.
                    if (lastChannelsUpdateMillisec < appData.device.channels.getLastUpdateMillisec()) {
                        if (appData.device.channels.isLoaded()) {
                            Log.debug("spectrum refresh channels call");
                            lastChannelsUpdateMillisec = appData.device.channels.getLastUpdateMillisec();
                            recreateList();
                        }
                    }
                    // This takes the maximum of the device timestamp and every available channel's
                    // settings timestamp. For example, device 1000 and channel 2 at 1500 give
                    // 1500, which beats a last value of 1200 and triggers refreshList.
                    long anyLastUpdateMillisec = appData.device.getLastUpdateMillisec();
                    for (Integer ichannel : appData.device.availableChannels.get()) {
                        anyLastUpdateMillisec = Math.max(anyLastUpdateMillisec, appData.getChannelSettings(ichannel).getLastUpdateMillisec());
                    }
                    if (lastUpdateMillisec < anyLastUpdateMillisec) {
                        Log.debug("spectrum update call");
                        lastUpdateMillisec = anyLastUpdateMillisec;
                        refreshList();
                    }
                }
                return 0;
            }
        });
    }

    @FXML
    void ChannelEnableAction(ActionEvent event) {
        Log.debug("Enable Channel : exclusive: " + ListSelectorChannelsEnable.isActiveExclusiveMode() + "  selected: " + ListSelectorChannelsEnable.getSelected() + "  active: " + ListSelectorChannelsEnable.getActiveItems());
        System.out.println(event.getSource());
        System.out.println(event.getTarget());
        QuantiFlashThread quantiFlashThread = (QuantiFlashThread) getApplication().getHighLevelQueue();
        AppData appData = quantiFlashThread.getAppData();
        // The current enabled bit set is the starting point for both branches.
        int enableBits = appData.device.enabledChannels.getBitSet();
        if (ListSelectorChannelsEnable.isActiveExclusiveMode()) {
            // If the device was already exclusive, the old exclusive channel is ORed into the
            // enabled set and stored. For example, 0b0101 with old exclusive channel 1 gives
            // 0b0111.
            if (appData.device.exclusiveChannelMode.get()) {
                // old exclusive channel is enabled
                enableBits |= 1 << appData.device.exclusiveChannel.get();
                appData.device.enabledChannels.setBitSet(enableBits);
            }
            appData.device.exclusiveChannelMode.set(true);
            appData.device.exclusiveChannel.set(ListSelectorChannelsEnable.getExclusiveItem().channelNo);
            // In exclusive mode, the bits sent are the available bit set masked to the new
            // exclusive channel's single bit, which is 0 if that channel is not available. The
            // enabledChannels model is not overwritten with this value.
            enableBits = appData.device.availableChannels.getBitSet() & (1 << appData.device.exclusiveChannel.get());
        } else {
            appData.device.exclusiveChannelMode.set(false);
            List<ChannelBaseData> channelBaseDatas = ListSelectorChannelsEnable.getSelected();
            // The bit set is rebuilt from the selected items, one bit per channel number. For
            // example, channels 0 and 2 give 1 + 4 = 5.
            enableBits = 0;
            for (ChannelBaseData channelBaseData : channelBaseDatas) {
                enableBits = enableBits + (1 << channelBaseData.channelNo);
            }
            appData.device.enabledChannels.setBitSet(enableBits);
        }
        // The set report is followed by a get request for the same parameter, so the device
        // reports the value back.
        quantiFlashThread.getUSBThread().sendOutReport(new SetParamOutReport(GetSetParameter.ENABLED_CHANNELS, 0, enableBits));
        quantiFlashThread.getUSBThread().sendOutReport(new GetParamOutReport(GetSetParameter.ENABLED_CHANNELS, 0));
        // Bumping both timestamps makes the next update tick run refreshList.
        appData.device.updateLastMillisec();
        appData.getActiveChannelSettings().updateLastMillisec();
    }
}
