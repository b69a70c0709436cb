/*
 * Starts the mcLED variant of the program against a four-channel SimulatedDevice and drives HOME's
 * channel controls and SPECTRUM's sliders, checking the device table and the model. start() waits
 * until the channel data is loaded and the SPECTRUM box holds four entries, because the helpers
 * find a channel's slider and selector row by the channel's name. Values are read through
 * HomeSettingsJobsTest.value, which reads the device singleton directly. sum() adds up the chart's
 * Sum series, and the brightness test uses it to show that lowering a channel lowers the total.
 */
package de.talvatia.quantiflash;

import static de.talvatia.quantiflash.AppRig.*;
import static de.talvatia.quantiflash.HomeSettingsJobsTest.value;
import static org.junit.jupiter.api.Assertions.*;

import de.talvatia.gui.fx.elements.ListSelector;
import de.talvatia.quantiflash.hid.GetSetParameter;
import de.talvatia.quantiflash.model.AppData;
import de.talvatia.quantiflash.model.ChannelBaseData;

import javafx.scene.Node;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The channel jobs of HOME and the SPECTRUM jobs of the mcLED start, fired from their controls in
 * the running program against the device stand-in (four channels).
 */
class McLedJobsTest {

	static AppData data;

	@BeforeAll
	static void start() throws Exception {
		AppRig.start(de.talvatia.quantiflash.mcbd.Application.class);
		data = qft().getAppData();
		awaitConnected();
		// The helpers below need the channel names and the four SPECTRUM entries to exist first.
		await("the channels", () -> data.device.channels.isLoaded() && fx(() -> AppRig.<Pane>node("SPECTRUM", "VBoxSpectrum").getChildren().size() == 4));
	}

	@Test
	void activeChannel() throws Exception {
		ComboBox<ChannelBaseData> channel = node("HOME", "ComboBoxChannel");
		// Choosing channel 2's base data must make it the device's and the model's active channel.
		fx(() -> channel.getSelectionModel().select(data.getChannelSettings(2).baseData));
		await("channel 2", () -> value(GetSetParameter.ACTIVE_CHANNEL, 0) == 2 && data.device.activeChannel.get() == 2);
	}

	@Test
	void enabledAndExclusiveChannels() throws Exception {
		ListSelector<ChannelBaseData> channels = node("HOME", "ListSelectorChannelsEnable");
		// Firing the second control of channel 3's row must leave the mask 0b0111, channels 0 to
		// 2.
		fx(() -> ((ButtonBase) row(channels, 3).getChildren().get(1)).fire());
		await("channels 0-2", () -> value(GetSetParameter.ENABLED_CHANNELS, 0) == 0b0111 && data.device.enabledChannels.getBitSet() == 0b0111);
		ListSelector<ChannelBaseData> spectrumChannels = node("SPECTRUM", "ListSelectorChannelsEnable");
		await("the spectrum's list", () -> fx(() -> spectrumChannels.getSelected().size() == 3));
		// The first control of channel 1's row makes it exclusive: the mask becomes bit 1 alone,
		// 0b0010.
		fx(() -> ((ButtonBase) row(channels, 1).getChildren().get(0)).fire());
		await("channel 1 alone", () -> value(GetSetParameter.ENABLED_CHANNELS, 0) == 0b0010
				&& data.device.exclusiveChannelMode.get() && data.device.exclusiveChannel.get() == 1);

		// the same on SPECTRUM: leave exclusive mode, the selection comes back
		await("the spectrum's exclusive channel", () -> fx(spectrumChannels::isActiveExclusiveMode));
		// Firing the same control on SPECTRUM leaves exclusive mode, and the earlier mask 0b0111
		// returns.
		fx(() -> ((ButtonBase) row(spectrumChannels, 1).getChildren().get(0)).fire());
		await("channels 0-2 again", () -> value(GetSetParameter.ENABLED_CHANNELS, 0) == 0b0111 && !data.device.exclusiveChannelMode.get());
	}

	@Test
	void brightnessPerChannelAndTheSummedSpectrum() throws Exception {
		Slider slider = fx(() -> slider(data, 1));
		assertNotNull(slider, data.getChannelSettings(1).getName());
		// The summed area before the change, for comparison after it.
		double sum = sum();
		// dragged: the slider is changing until the device has answered
		fx(() -> {
			// valueChanging is set before the value, as during a drag; the device must get 0.5 as
			// float bits at subkey 1 and make channel 1 active.
			slider.setValueChanging(true);
			slider.setValue(0.5);
		});
		await("ALC factor 0.5 on channel 1", () -> value(GetSetParameter.ALC_FACTOR, 1) == Float.floatToIntBits(0.5f)
				&& data.getChannelSettings(1).alcFactor.get() == 0.5f && value(GetSetParameter.ACTIVE_CHANNEL, 0) == 1);
		fx(() -> slider.setValueChanging(false));
		// Once the drag ends, the summed spectrum must fall more than 1 below its starting area.
		await("a lower sum", () -> sum() < sum - 1);
	}

	// ---- helpers

	/** The SPECTRUM slider of a channel, found by the channel's name beside it (on the FX thread). */
	static Slider slider(AppData data, int channelNo) {
		String name = data.getChannelSettings(channelNo).getName();
		for (Node box : AppRig.<Pane>node("SPECTRUM", "VBoxSpectrum").getChildren()) {
			// A box matches when any of its labels has the channel's name, and its first slider is
			// returned.
			if (!box.lookupAll(".label").stream().filter(l -> name.equals(((Label) l).getText())).toList().isEmpty())
				return (Slider) box.lookup(".slider");
		}
		// null when no box matches, which the caller's assertNotNull reports with the channel
		// name.
		return null;
	}

	static Pane row(ListSelector<ChannelBaseData> selector, int channelNo) {
		int i = 0;
		for (Node row : selector.getChildren()) {
			// A row matches when its check box text equals the channel's base data text.
			if (((CheckBox) row.lookup(".check-box")).getText().equals(data.getChannelSettings(channelNo).baseData.toString()))
				return (Pane) row;
			i++;
		}
		// The count of rows searched goes into the failure message.
		throw new AssertionError("no row for channel " + channelNo + " of " + i);
	}

	/** The area under the dashed sum of the spectrum chart. */
	static double sum() {
		return fx(() -> {
			LineChart<Number, Number> chart = node("main", "LineChartSpectrum");
			double area = 0;
			for (XYChart.Series<Number, Number> series : chart.getData()) {
				// Only series named Sum are added up, and with no such series the result is 0.
				if ("Sum".equals(series.getName()))
					for (XYChart.Data<Number, Number> point : series.getData()) area += point.getYValue().doubleValue();
			}
			return area;
		});
	}
}
