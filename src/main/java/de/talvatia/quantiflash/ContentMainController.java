/*
 * Drives the main content view for a connected USB HID device: a status label, a pulse shape
 * chart, a per-channel spectrum chart with a summed curve, and a scrolling log. init registers
 * four named handlers with the application ("log", "connect", "appmode", "update") and subscribes
 * to the high-level queue; each queue event is moved onto the JavaFX thread and turned into a call
 * of one of those handlers. The "update" handler compares stored timestamps with the model's
 * timestamps so that it redraws only what changed. The pulse chart caches the slot, scale factors
 * and offset it last drew. Spectrum state lives in an inner SpectrumManager, which owns one
 * ChannelSpectrum per channel plus a running sum buffer.
 */
package de.talvatia.quantiflash;

import com.sun.javafx.charts.Legend;

import de.talvatia.application.Log;
import de.talvatia.application.UpdateListener;
import de.talvatia.application.UpdateType;
import de.talvatia.bootloader.hid.BLGetParamInReport;
import de.talvatia.bootloader.hid.BLGetParamOutReport;
import de.talvatia.bootloader.hid.BLGetSetParameter;
import de.talvatia.bootloader.model.BootloaderData;
import de.talvatia.common.CircularBuffer;
import de.talvatia.common.Format;
import de.talvatia.gui.fx.Controller;
import de.talvatia.hid.CallbackOutReport;
import de.talvatia.hid.InReport;
import de.talvatia.hid.OutReport;
import de.talvatia.model.AbstractData;
import de.talvatia.model.AppType;
import de.talvatia.model.StateEnum;
import de.talvatia.quantiflash.hid.GetParamInReport;
import de.talvatia.quantiflash.hid.GetParamOutReport;
import de.talvatia.quantiflash.hid.GetSetParameter;
import de.talvatia.quantiflash.model.AppData;
import de.talvatia.quantiflash.model.Capability;
import de.talvatia.quantiflash.model.ChannelBaseData;
import de.talvatia.quantiflash.model.ChannelSettings;
import de.talvatia.quantiflash.model.LEDControl;
import de.talvatia.quantiflash.model.PulseSettings;
import de.talvatia.quantiflash.model.PulseShape;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.chart.XYChart.Series;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.util.StringConverter;

public class ContentMainController extends Controller {
    
    @FXML
    private AnchorPane PaneChart;
    @FXML
    private LineChart<Number, Number> LineChartPulseShape;
    /**
     * Three series share the pulse chart: the curve itself and two two-point vertical lines
     * marking the FWHM start and stop. All three are attached once in initialize, and later code
     * only replaces their data.
     */
    private Series<Number, Number> ChartSeriesPulseShape = new Series<Number, Number>();
    private Series<Number, Number> ChartSeriesPulseFwhmStart = new Series<Number, Number>();
    private Series<Number, Number> ChartSeriesPulseFwhmEnd = new Series<Number, Number>();
    @FXML
    private NumberAxis PulseShapeNumberAxisX;
    @FXML
    private NumberAxis PulseShapeNumberAxisY;

    @FXML
    private AnchorPane PaneChartSpectrum;
    @FXML
    private LineChart<Number, Number> LineChartSpectrum;
    @FXML
    private NumberAxis SpectrumNumberAxisX;
    @FXML
    private NumberAxis SpectrumNumberAxisY;

    @FXML
    private Pane PaneStatus;
    @FXML
    private Label LabelStatus;

    @FXML
    private TextArea TextAreaLog;


    /**
     * Timestamps of the last model updates acted on. Starting at 0 means the first update with a
     * positive timestamp is processed. lastSettingsUpdateMillisec only moves forward when
     * updateChart actually redrew, so unchanged settings are checked again on every "update" call.
     */
    private long lastDeviceUpdateMillisec = 0;
    private long lastSettingsUpdateMillisec = 0;
    private long lastChannelsUpdateMillisec = 0;
    private long lastChannelSettingsUpdateMillisec = 0;

    /**
     * Collects the lines drained by the "log" handler. refreshLog renders the whole buffer, so the
     * text area shows only what the buffer still holds.
     */
    private CircularBuffer<String> logAreaBuffer = new CircularBuffer<String>(1000);
    // rememeber "invalid" settings for PulseShape
    private int drawedPulseShape;
    private double drawedFactorX;
    private double drawedFactorY;
    private double drawedOffsetY;

    /**
     * Exists only while updateSpectrumChart has created it for a MULTICOLOR device.
     * updateConnectStatus drops it whenever no device runs in application mode, and it is created
     * again lazily.
     */
    private SpectrumManager spectrumManager = null;
    
    /**
     * Tick labels for dB mode, shown as whole numbers. fromString returns null instead of throwing
     * on unparsable text, as do the other two converters.
     */
    private StringConverter<Number> formatterDb = new StringConverter<Number>() {

        @Override
        public String toString(Number object) {
            return Format.formatFloat(object.floatValue(), 0);
        }

        @Override
        public Number fromString(String str) {
            try {
                return Double.parseDouble(str);
            } catch (NumberFormatException e) {
                return null;
            }
        }

    };
    
    /**
     * Tick labels with one decimal place, used when the Y axis spans the linear intensity setting.
     */
    private StringConverter<Number> formatterLinear = new StringConverter<Number>() {

        @Override
        public String toString(Number object) {
            return Format.formatFloat(object.floatValue(), 1);
        }

        @Override
        public Number fromString(String str) {
            try {
                return Double.parseDouble(str);
            } catch (NumberFormatException e) {
                return null;
            }
        }

    };
    
    /**
     * Tick labels for manual LED mode, shown as whole numbers on the digit-based scale.
     */
    private StringConverter<Number> formatterManual = new StringConverter<Number>() {

        @Override
        public String toString(Number object) {
            return Format.formatFloat(object.floatValue(), 0);
        }

        @Override
        public Number fromString(String str) {
            try {
                return Double.parseDouble(str);
            } catch (NumberFormatException e) {
                return null;
            }
        }

    };
    
    public TextArea getTextAreaLog() {
        return TextAreaLog;
    }

    public CircularBuffer<String> getLogBuffer() {
        return logAreaBuffer;
    }

    /**
     * Attaches the three pulse series once. The Y axis stops auto-ranging because updateChart sets
     * its bounds, tick unit and formatter for each intensity mode.
     */
    @Override
    protected void initialize() {
        super.initialize();
        LineChartPulseShape.getData().add(ChartSeriesPulseShape);
        LineChartPulseShape.getData().add(ChartSeriesPulseFwhmStart);
        LineChartPulseShape.getData().add(ChartSeriesPulseFwhmEnd);
        PulseShapeNumberAxisY.setAutoRanging(false);
    }
    
    /**
     * Builds the status label from the queue's connection state. In application mode the first
     * line shows serial, software and firmware versions, plus the access mode when service access
     * is granted. Service access also adds a second line of current and feedback values, where FP
     * appears only when the firmware is not at least FW_V1_5. Bootloader and updater modes show
     * one line naming which one runs. With no connected type the label reads "Disconnected".
     */
    private void updateStatus() {
        QuantiFlashThread qftt = (QuantiFlashThread)getApplication().getHighLevelQueue();
        
        if (qftt.getConnectedAppType() != null) {
            if (qftt.getConnectedAppType().equals(AppType.APPLICATION)) {
                AppData ad = qftt.getAppData();
                LabelStatus.setText(
                        (ad.device.serial.get() + ", " +
                                "SW " + getApplication().getSoftwareVersion().toString() + ", " +
                                "FW " + ad.device.firmware.get().toString() +
                                ((getApplication().appMode.hasAccess(AccessMode.SERVICE)) ?
                                        ", " + getApplication().appMode.getMode().toString() :
                                        "") +
                                "\n" +
                                ((getApplication().appMode.hasAccess(AccessMode.SERVICE)) ?
                                        "CFL " + ad.device.currentFl.get() + ", " +
                                                "CTR " + ad.device.currentTr.get() + ", " +
                                                "FFL " + ad.device.feedbackFl.get() + 
                                                ((!ad.device.firmware.get().leastwise(Application.FW_V1_5)) ? 
                                                        ", " + "FP " + ad.device.feedbackPeak.get() :
                                                        "") + "\n" :
                                        ""
                                )
                        )
                );
            }
            else if (qftt.getConnectedAppType().equals(AppType.BOOTLOADER) ||
                    qftt.getConnectedAppType().equals(AppType.UPDATER)
            ) {
                LabelStatus.setText(
                        (qftt.getBootloaderData().device.serial.get() + ", " +
                                "SW " + getApplication().getSoftwareVersion().toString() + ", " +
                                (qftt.getConnectedAppType().equals(AppType.BOOTLOADER) ?
                                        "Bootloader " + qftt.getBootloaderData().device.firmware.get().toString() :
                                        "") +
                                (qftt.getConnectedAppType().equals(AppType.UPDATER) ?
                                        "Updater " + qftt.getBootloaderData().device.firmware.get().toString() :
                                        "") +
                                (getApplication().appMode.hasAccess(AccessMode.SERVICE) ?
                                        ", " + getApplication().appMode.getMode().toString() :
                                        "") +
                                "\n"
                        )
                );
            }
        }
        else {
            LabelStatus.setText("Disconnected\n");
        }
    }

    /**
     * Runs at init, on connect events and on access mode changes. Whenever no device runs in
     * application mode, it clears and discards the spectrum manager.
     */
    private void updateConnectStatus() {
        updateStatus();

        QuantiFlashThread qftt = (QuantiFlashThread)getApplication().getHighLevelQueue();

        if (qftt.getConnectedAppType() != null) {
            if (qftt.getConnectedAppType().equals(AppType.APPLICATION)) {
                qftt.getAppData();
            }
            else {
                if (spectrumManager != null) {
                    spectrumManager.clear();
                    spectrumManager = null;
                }
            }
        }
        else {
            if (spectrumManager != null) {
                spectrumManager.clear();
                spectrumManager = null;
            }
        }

        // toggleNode receives whether a manager exists, so the spectrum pane follows the manager's
        // lifetime.
        toggleNode(PaneChartSpectrum, spectrumManager != null);
    }

    /**
     * Redraws the pulse chart from the active pulse and channel settings. Returns true only when
     * it actually replaced the series data. Drawing requires loaded shapes and an active shape
     * that is either negative (the service rectangle) or present in the shape map. Otherwise the
     * chart is emptied and false is returned. Y scaling depends on the LED control mode, and X
     * scaling on the pulse duration.
     */
    private boolean updateChart(AppData appData) {
        PulseSettings ps = appData.getActivePulseSettings();
        ChannelSettings chs = appData.getActiveChannelSettings();
        if (appData.loadPulseShapesCompleted() && (ps.activePulseShape.get() < 0 ||
                appData.pulseShapes.containsKey((byte)ps.activePulseShape.get()))) {
            PulseShape drawPs = null;

            double offsetY = 0;
            double factorY;
            // Manual mode scales raw samples by digit / 16383. For example, digit 8191 gives a
            // factor of about 0.5, and the axis top becomes roughly the digit value itself.
            if (ps.ledControl.get().equals(LEDControl.MANUALLY)) {
                factorY = (double)chs.getActiveLedParams().digit.get() / 16383.0;
                PulseShapeNumberAxisY.setLabel("Intensity [arb. units]");
                // The small addend keeps valueHigh above the lower bound 0 when the digit is 0.
                // scaleNumberAxis therefore takes its 5% headroom path instead of the fallback
                // span.
                scaleNumberAxis(PulseShapeNumberAxisY,
                                0,
                                16383d * factorY + 0.01d,
                                null,
                                3, 15);
                
                PulseShapeNumberAxisY.setTickLabelFormatter(formatterManual);
            }
            else {
                if (ps.pulseIntensityModeLinear.get()) {
                    // Linear mode maps a full-scale sample onto the linear intensity setting. The
                    // axis top is that setting plus a tiny addend that keeps it above zero for the
                    // same reason as in manual mode.
                    factorY = ps.pulseIntensityLinear.get() / (double)PulseShape.MAX_DATA_VALUE;
                    PulseShapeNumberAxisY.setLabel("Intensity [arb. units]");
                    scaleNumberAxis(PulseShapeNumberAxisY,
                                    0,
                                    PulseShape.MAX_DATA_VALUE * factorY + 0.0000001d,
                                    null,
                                    3, 15);
                    
                    PulseShapeNumberAxisY.setTickLabelFormatter(formatterLinear);
                }
                else {
                    // dB mode draws on an axis based at -100. A factor of (100 + dB) /
                    // MAX_DATA_VALUE with offset -100 puts a full-scale sample exactly at the dB
                    // setting: -20 dB gives a peak at -100 + 80 = -20. Negative infinity gives
                    // factor 0, a flat line at -100.
                    factorY = ps.pulseIntensityLog.get() == Float.NEGATIVE_INFINITY ? 0.0 : (100d + ps.pulseIntensityLog.get()) / (double)PulseShape.MAX_DATA_VALUE;
                    PulseShapeNumberAxisY.setLabel("Intensity [dB]");
                    // Below -70 dB, or at negative infinity, the span from -100 to the top bound
                    // is under 35 dB, so a tick of 2 is used; otherwise the tick is 5.
                    PulseShapeNumberAxisY.setTickUnit(ps.pulseIntensityLog.get() == Float.NEGATIVE_INFINITY ||
                                                      ps.pulseIntensityLog.get() < -70 ?
                                                              2 :
                                                              5);
                    PulseShapeNumberAxisY.setLowerBound(-100);
                    if (ps.pulseIntensityLog.get() == Float.NEGATIVE_INFINITY) {
                        PulseShapeNumberAxisY.setUpperBound(-95);
                    }
                    else {
                        // Leaves 5 dB of headroom above the peak. The negative infinity case has a
                        // fixed top of -95.
                        PulseShapeNumberAxisY.setUpperBound(ps.pulseIntensityLog.get() + 5d);
                    }
                    offsetY = -100d;
                    
                    PulseShapeNumberAxisY.setTickLabelFormatter(formatterDb);
                }
            }

            double factorX;
            if (ps.activePulseShape.get() >= 0) {
                drawPs = appData.pulseShapes.get((byte)ps.activePulseShape.get());

                // Scales sample indices so the FWHM width of fwhmStop - fwhmStart samples spans
                // pulseDuration / 1000 on the X axis. For example, duration 500 with FWHM 20..70
                // gives 500 / 50 / 1000 = 0.01 per sample.
                factorX = (double)ps.pulseDuration.get() / (double)(drawPs.fwhmStop - drawPs.fwhmStart) / 1000;

                // Redraws only when the slot or any scaling input differs from what is on screen.
                // This keeps the repeated calls from the "update" handler cheap.
                if (drawedPulseShape != drawPs.slot ||
                        drawedFactorX != factorX || 
                        drawedFactorY != factorY ||
                        drawedOffsetY != offsetY) {

                    drawedPulseShape = drawPs.slot;
                    drawedFactorX = factorX;
                    drawedFactorY = factorY;
                    drawedOffsetY = offsetY;

                    Log.debug("Draw shape...");
                    // Despite its name, maxX collects the largest raw sample value; it sets the
                    // height of the FWHM markers.
                    int maxX = 0;
                    ChartSeriesPulseShape.getData().clear();

                    // start offset
                    ChartSeriesPulseShape.getData().add(new XYChart.Data<Number, Number>(0 * factorX, offsetY));

                    // shape
                    for (int i = 0; i < drawPs.numberOfPoints; i++) {
                        // Sample i sits at x = (i + 1) * factorX, after the baseline point at x =
                        // 0. Indices past the data array, up to numberOfPoints, are drawn at the
                        // baseline.
                        if (i < drawPs.data.length) {
                            ChartSeriesPulseShape.getData().add(new XYChart.Data<Number, Number>(((double)(i + 1)) * factorX, drawPs.data[i] * factorY + offsetY));
                            maxX = Math.max(maxX, drawPs.data[i]);
                        }
                        else {
                            ChartSeriesPulseShape.getData().add(new XYChart.Data<Number, Number>(((double)(i + 1)) * factorX, offsetY));
                        }
                    }

                    if (getApplication().isAppLogging()) {
                        Log.debug("Data: " + Arrays.toString(drawPs.data));
                        Log.debug("Shape Max X: " + maxX);
                    }

                    // FWHM
                    ChartSeriesPulseFwhmStart.getData().clear();
                    // Each marker is a vertical segment from the baseline up to the peak height,
                    // at the FWHM sample position, scaled by the same factors as the curve.
                    ChartSeriesPulseFwhmStart.getData().add(new XYChart.Data<Number, Number>(drawPs.fwhmStart * factorX, offsetY));
                    ChartSeriesPulseFwhmStart.getData().add(new XYChart.Data<Number, Number>(drawPs.fwhmStart * factorX, maxX * factorY + offsetY));

                    ChartSeriesPulseFwhmEnd.getData().clear();
                    ChartSeriesPulseFwhmEnd.getData().add(new XYChart.Data<Number, Number>(drawPs.fwhmStop * factorX, offsetY));
                    ChartSeriesPulseFwhmEnd.getData().add(new XYChart.Data<Number, Number>(drawPs.fwhmStop * factorX, maxX * factorY + offsetY));

                    return true;
                }
            }
            else {
                // A negative active shape draws a fixed 1000-point rectangle: 100 points low, 800
                // high, 100 low. Dividing by 800 makes the high part span pulseDuration / 1000,
                // matching how a real shape's FWHM width is scaled.
                factorX = (double)ps.pulseDuration.get() / (double)800 / 1000;

                if (drawedPulseShape != -1 || 
                        drawedFactorX != factorX || 
                        drawedFactorY != factorY ||
                        drawedOffsetY != offsetY) {
                    drawedPulseShape = -1;
                    drawedFactorX = factorX;
                    drawedFactorY = factorY;
                    drawedOffsetY = offsetY;

                    Log.debug("Draw service shape...");

                    ChartSeriesPulseShape.getData().clear();
                    for (int i = 0; i < 100; i++) {
                        ChartSeriesPulseShape.getData().add(new XYChart.Data<Number, Number>(i*factorX, offsetY));
                    }
                    for (int i = 100; i < 900; i++) {
                        ChartSeriesPulseShape.getData().add(new XYChart.Data<Number, Number>(i*factorX, offsetY +  PulseShape.MAX_DATA_VALUE*factorY));
                    }
                    for (int i = 900; i < 1000; i++) {
                        ChartSeriesPulseShape.getData().add(new XYChart.Data<Number, Number>(i*factorX, offsetY));
                    }

                    // The rectangle has no FWHM, so both marker series are emptied.
                    ChartSeriesPulseFwhmStart.getData().clear();

                    ChartSeriesPulseFwhmEnd.getData().clear();

                    return true;
                }
            }

            // Nothing changed, so false is returned and the caller's settings timestamp is not
            // advanced.
            return false;
        }
        else {
            // Marking the cache with -2 guarantees that the next valid state redraws, whatever
            // factors it produces.
            Log.debug("Empty shape area...");
            ChartSeriesPulseShape.getData().clear();
            ChartSeriesPulseFwhmStart.getData().clear();
            ChartSeriesPulseFwhmEnd.getData().clear();

            drawedPulseShape = -2;
            drawedFactorX = 0;
            drawedFactorY = 0;
            drawedOffsetY = 0;

            return false;
        }
    }

    /**
     * Keeps the spectrum chart in step with the model. With force, the current manager is
     * discarded and rebuilt. A new manager is only created for MULTICOLOR devices. An existing
     * manager rebuilds all series when it has no sum buffer yet or when the available channel bit
     * set changed. It recomputes every channel when the enabled set changed, and otherwise updates
     * only the active channel.
     */
    private void updateSpectrumChart(AppData appData, boolean force) {
        ChannelSettings chs = appData.getActiveChannelSettings();

        if (force && spectrumManager != null) {
            spectrumManager.clear();
            spectrumManager = null;
        }

        if (spectrumManager == null &&
                appData.device.hasCapability(Capability.MULTICOLOR)) {
            spectrumManager = new SpectrumManager(appData);
            toggleNode(PaneChartSpectrum, spectrumManager != null);
        }

        if (spectrumManager != null) {
            // Compares against the live bit set, so adding or removing an available channel
            // triggers recreateSeries.
            if (spectrumManager.sumIntensities == null ||
                    spectrumManager.channelsAvailable != appData.device.availableChannels.getBitSet()) {
                spectrumManager.recreateSeries();
            }
            else {
                if (spectrumManager.needUpdateComplete()) {
                    spectrumManager.updateComplete();
                }
                else {
                    spectrumManager.updateChannel(chs.channelNo);
                }
            }
        }
    }

    @Override
    public void init() {
        super.init();

        getApplication().getApplicationController().setFixedWidthLeftPane(176d);

        // Log handler
        getApplication().registerUpdateHandler("log", new Callable<Integer>() {

            @Override
            public Integer call() throws Exception {
                // The "log" handler drains every pending GUI log line into the buffer. It
                // re-renders only when at least one line arrived and the area is visible;
                // otherwise the lines wait in the buffer until refreshLog runs.
                if (TextAreaLog != null) {
                    String line = getApplication().getNextGuiLogLine();
                    if (line != null) {
                        while (line != null) {
                            logAreaBuffer.add(line);
                            line = getApplication().getNextGuiLogLine();
                        }

                        if (TextAreaLog.isVisible()) {
                            refreshLog();
                        }
                    }
                }
                return 0;
            }
        });

        // Makes the status label and spectrum pane reflect the connection state present at init,
        // before any event arrives.
        updateConnectStatus();

        // Connect handler
        getApplication().registerUpdateHandler("connect", new Callable<Integer>() {

            @Override
            public Integer call() throws Exception {
                updateConnectStatus();

                // rememeber "invalid" settings for PulseShape
                drawedPulseShape = -2;
                drawedFactorX = 0;
                drawedFactorY = 0;
                drawedOffsetY = 0;

                return 0;
            }
        });
        
        // Mode handler
        getApplication().registerUpdateHandler("appmode", new Callable<Integer>() {

            @Override
            public Integer call() throws Exception {
                updateConnectStatus();
                return 0;
            }
        });

        // Update handler
        getApplication().registerUpdateHandler("update", new Callable<Integer>() {

            @Override
            public Integer call() throws Exception {
                // The "update" handler makes four independent checks, each comparing a stored
                // timestamp with the model's: device data, channel list, pulse settings and active
                // channel settings.
                AppData appData = (AppData)getApplication().getHighLevelQueue().getAppData();
                
                Log.debug("main update call: shapes " + appData.pulseShapes.size() + ", actShape " + appData.getActivePulseSettings().activePulseShape.get());
                
                // On new device data, the label is refreshed. The spectrum is touched only if the
                // enabled channel set changed, which leads updateSpectrumChart to a rebuild or a
                // full recompute.
                if (lastDeviceUpdateMillisec < appData.device.getLastUpdateMillisec()) {
                    lastDeviceUpdateMillisec = appData.device.getLastUpdateMillisec();
                    updateStatus();

                    if (appData.device.hasCapability(Capability.MULTICOLOR)) {
                        if (spectrumManager != null &&
                                spectrumManager.needUpdateComplete()) {
                            updateSpectrumChart(appData, false);
                        }
                    }
                }

                // The channel list counts only once loaded. A new list forces a complete spectrum
                // rebuild, because channel spectra and the wavelength range may differ.
                if (lastChannelsUpdateMillisec < appData.device.channels.getLastUpdateMillisec()
                        && appData.device.channels.isLoaded()) {
                    Log.debug("main refresh channels call");
                    lastChannelsUpdateMillisec = appData.device.channels.getLastUpdateMillisec();

                    if (appData.device.hasCapability(Capability.MULTICOLOR)) {
                        updateSpectrumChart(appData, true);
                    }
                }

                PulseSettings ps = appData.getActivePulseSettings();
                ChannelSettings chs = appData.getActiveChannelSettings();
                if (lastSettingsUpdateMillisec < ps.getLastUpdateMillisec()) {
                    // SHAPEMODE ETC
                    Log.debug("Ein Update bitte (settings)");
                    // The timestamp is read before drawing and stored only after a real redraw. An
                    // unchanged or invalid state is therefore checked again next call, and a
                    // timestamp that grows meanwhile still compares greater.
                    long msec = ps.getLastUpdateMillisec();
                    if (updateChart(appData)) {
                        lastSettingsUpdateMillisec = msec;
                    }
                }

                if (lastChannelSettingsUpdateMillisec < chs.getLastUpdateMillisec()) {
                    // ALC, MANUALLY etc
                    Log.debug("Ein Update bitte (channel)");

                    // The channel timestamp is always recorded. The pulse chart depends on channel
                    // settings only in manual LED mode, where factorY comes from the channel's LED
                    // digit. The spectrum picks up a changed ALC factor through updateChannel.
                    lastChannelSettingsUpdateMillisec = chs.getLastUpdateMillisec();
                    
                    if (ps.ledControl.get().equals(LEDControl.MANUALLY)) {
                        updateChart(appData);
                    }
                    
                    if (appData.device.hasCapability(Capability.MULTICOLOR)) {
                        updateSpectrumChart(appData, false);
                    }
                }
                
                return 0;
            }
        });
        
        // Main listener (change mode, extract update events)
        getApplication().getHighLevelQueue().addUpdateListener(new UpdateListener() {

            @Override
            public void update(final UpdateType type,
                               final AbstractData data) {
                
                
                Platform.runLater(new Runnable() {

                    @Override
                    public void run() {

                        if (type instanceof QuantiFlashUpdateType) {
                            QuantiFlashUpdateType t = (QuantiFlashUpdateType)type;
                            switch (t) {
                            case CONNECT:
                                getApplication().update("connect");
                                break;
                            case DISCONNECT:
                                // A disconnect drops back to USER access and passes an empty list
                                // to the list overload before the "connect" handler refreshes the
                                // view.
                                getApplication().changeApplicationMode(AccessMode.USER);
                                getApplication().changeApplicationMode(new ArrayList<>());
                                getApplication().update("connect");
                                break;
                            case DATA:
                                // Both data kinds trigger the same "update" handler, which reads
                                // the queue's AppData rather than this event's payload.
                                if (data instanceof AppData) {
                                    getApplication().update("update");
                                }
                                else if (data instanceof BootloaderData) {
                                    getApplication().update("update");
                                }
                                break;
                            case STATE:
                                // The device state selects an access mode: SERVICE and SETUP get
                                // their own mode, and every other listed state maps to USER.
                                StateEnum se = null;
                                if (data instanceof AppData) {
                                    se = ((AppData)data).device.statusFields.get().state;
                                        
                                }
                                else if (data instanceof BootloaderData) {
                                    se = ((BootloaderData)data).device.statusFields.get().state;
                                }
                                if (se != null) {
                                    switch (se) {
                                    case RUN:
                                    case NOINIT:
                                    case RESET:
                                        getApplication().changeApplicationMode(AccessMode.USER);
                                        break;
                                    case SERVICE:
                                        getApplication().changeApplicationMode(AccessMode.SERVICE);
                                        break;
                                    case SETUP:
                                        getApplication().changeApplicationMode(AccessMode.SETUP);
                                        break;
                                    case STANDBY:
                                    case ERROR:
                                    case SAVE:
                                        getApplication().changeApplicationMode(AccessMode.USER);
                                        break;
                                    }
                                    
                                    // NOINIT and ERROR also query the device's ERROR parameter,
                                    // using the application or bootloader report type that matches
                                    // the data source. The success callback hops back to the
                                    // JavaFX thread and shows a popup only for a nonzero code.
                                    switch (se) {
                                        case NOINIT:
                                        case ERROR:
                                            if (data instanceof AppData) {
                                                getApplication().getUsbThread().sendOutReport(new GetParamOutReport(GetSetParameter.ERROR, 0)
                                                        .setOnSuccess(new CallbackOutReport() {
                                                    
                                                    @Override
                                                    public Integer call(OutReport out,
                                                                        InReport in) throws Exception {
                                                        Platform.runLater(new Runnable() {
                                                            
                                                            @Override
                                                            public void run() {
                                                                if (in instanceof GetParamInReport && ((GetParamInReport)in).getValueInt() != 0) {
                                                                    getApplication().showPopupMessage("Error " + ((GetParamInReport)in).getValueInt());
                                                                }
                                                            }
                                                        });
                                                        return null;
                                                    }
                                                }));
                                            }
                                            else if (data instanceof BootloaderData) {
                                                getApplication().getUsbThread().sendOutReport(new BLGetParamOutReport(BLGetSetParameter.ERROR, 0)
                                                        .setOnSuccess(new CallbackOutReport() {
                                                    
                                                    @Override
                                                    public Integer call(OutReport out,
                                                                        InReport in) throws Exception {
                                                        Platform.runLater(new Runnable() {
                                                            
                                                            @Override
                                                            public void run() {
                                                                if (in instanceof BLGetParamInReport && ((BLGetParamInReport)in).getValueInt() != 0) {
                                                                    getApplication().showPopupMessage("Error " + ((BLGetParamInReport)in).getValueInt());
                                                                }
                                                            }
                                                        });
                                                        return null;
                                                    }
                                                }));
                                            }
                                    }
                                }
                                // Every STATE event, mapped or not, ends with the "appmode"
                                // handler refreshing the status label and the spectrum pane.
                                getApplication().update("appmode");
                                break;
                            case FEATURE:
                                getApplication().update("appmode");
                                break;
                            }
                        }
                    }
                });
            }
        });
    }
    
    
    /**
     * Sets bounds and a tick unit so that roughly minTickUnits to maxTickUnits ticks fit. A
     * non-positive span is replaced by the first preferred tick, or by 1; otherwise the top gets
     * 5% headroom. The first preferred tick yielding a count in range wins. Without one, the tick
     * is the power of ten nearest to the span divided by the midpoint count. The top is then
     * rounded up to a tick multiple.
     */
    private void scaleNumberAxis(NumberAxis axis,
                                 double valueLow,
                                 double valueHigh,
                                 double prefferedTickUnits[],
                                 int minTickUnits,
                                 int maxTickUnits) {
        
        double newHigh;
        
        if (valueHigh <= valueLow) {
            if (prefferedTickUnits != null && prefferedTickUnits.length > 0) {
                newHigh = valueLow + prefferedTickUnits[0];
            }
            else {
                newHigh = valueLow + 1;
            }
        }
        else {
            newHigh = valueHigh * 1.05;
        }
        
        double newTick = 0.0;
        
        if (prefferedTickUnits != null) {
            for (double tick : prefferedTickUnits) {
                if ((newHigh - valueLow) / tick >= minTickUnits && (newHigh - valueLow) / tick <= maxTickUnits) {
                    newTick = tick;
                    break;
                }
            }
        }
        
        if (newTick <= 0) {
            // Example: 0 to 8191.01 with counts 3..15 gives a top of 8600.56. 8600.56 / 9 is about
            // 955.6, and log10 rounds to 3, so the tick is 1000 and the top becomes 9000.
            newTick = Math.pow(10d, Math.round(Math.log10((newHigh - valueLow) / (((double)maxTickUnits - minTickUnits) / 2.0 + minTickUnits))));
        }
        
        newHigh = Math.ceil(newHigh / newTick) * newTick;
        
        axis.setLowerBound(valueLow);
        axis.setUpperBound(newHigh);
        axis.setTickUnit(newTick);
    }



    /**
     * Hands the report to the USB thread. The true result says nothing about delivery.
     */
    public boolean sendReport(OutReport report) {
        getApplication().getUsbThread().sendOutReport(report);

        return true;
    }

    
    /**
     * Replaces the whole text with the joined buffer and then scrolls as far down as possible.
     */
    public void refreshLog() {
        TextAreaLog.setText(logAreaBuffer.join());
        TextAreaLog.setScrollTop(Double.MAX_VALUE);
    }

    /**
     * Owns the spectrum chart: one ChannelSpectrum per channel with spectrum data, a common
     * wavelength grid of stepWavelength from startWavelength to endWavelength, and sumIntensities,
     * the running total of all channel intensities on that grid. recreateSeries must run before
     * updateChannel, which indexes into sumIntensities.
     */
    private class SpectrumManager {
        final AppData appData;

        /**
         * Bit set snapshots taken by recreateSeries. In exclusive mode channelsEnabled holds only
         * the exclusive channel's bit; channel 3, for example, gives 8.
         */
        int channelsAvailable; // check for recreate series
        int channelsEnabled; // check for draw sum

        float stepWavelength = 2f;
        /**
         * NaN marks the range as unset. recreateSeries widens it with each channel and never
         * narrows it on later calls.
         */
        float startWavelength = Float.NaN;
        float endWavelength = Float.NaN;

        Map<Integer, ChannelSpectrum> channels = new HashMap<Integer, ChannelSpectrum>();
        FloatBuffer sumIntensities = null;
        /**
         * Largest sum of unscaled base intensities, used for the Y axis top.
         */
        float maxSumIntensity = Float.NaN;

        private Series<Number, Number> ChartSeriesSum = new Series<Number, Number>();

        public SpectrumManager(AppData appData) {
            this.appData = appData;

            ChartSeriesSum.setName("Sum");
        }

        /**
         * Callers drop the manager right after this, since sumIntensities and the wavelength range
         * are not reset here.
         */
        public void clear() {
            channels.clear();

            ChartSeriesSum.getData().clear();

            LineChartSpectrum.getData().clear();
        }

        /**
         * ALC is applied only when the channel is enabled, so a disabled channel gets factor 0 and
         * a flat zero curve. The stroke colour comes from the spectrum colour as six hex digits,
         * but only if the chart has already created the series node.
         */
        private ChannelSpectrum addChannel(int channelNo) {
            ChannelSpectrum newSpectrum = new ChannelSpectrum(appData.getChannelSettings(channelNo),
                                                              stepWavelength, appData.isEnabledChannel(channelNo));
            channels.put(channelNo, newSpectrum);
            LineChartSpectrum.getData().add(newSpectrum.ChartSeries);
            if (newSpectrum.ChartSeries.getNode() != null) {
                newSpectrum.ChartSeries.getNode().setStyle("-fx-stroke: #" + String.format("%06X",  newSpectrum.chSettings.baseData.spectrum.color.get()) + ";");
            }
            return newSpectrum;
        }

        /**
         * Keeps sumIntensities consistent: it subtracts the channel's old contribution, recomputes
         * the channel, and adds the new contribution at the same grid offset. With grid start 400,
         * channel start 450 and step 2, the offset is index 25. If the factor is unchanged, update
         * does nothing and the two passes cancel out. The sum series is then rebuilt from the
         * whole buffer.
         */
        public void updateChannel(int channelNo) {
            ChannelSpectrum s = channels.get(channelNo);

            if (s != null && s.hasData()) {
                // unapply old
                if (s.intensities != null) {
                    s.intensities.rewind();
                    int sIndex = (int)Math.ceil((s.startWavelength - startWavelength) / stepWavelength);
                    while (s.intensities.hasRemaining()) {
                        sumIntensities.put(sIndex, sumIntensities.get(sIndex) - s.intensities.get());
                        sIndex++;
                    }
                }

                s.update(appData.isEnabledChannel(channelNo));

                // apply new
                if (s.intensities != null) {
                    s.intensities.rewind();
                    int sIndex = (int)Math.ceil((s.startWavelength - startWavelength) / stepWavelength);
                    while (s.intensities.hasRemaining()) {
                        sumIntensities.put(sIndex, sumIntensities.get(sIndex) + s.intensities.get());
                        sIndex++;
                    }
                }

                ChartSeriesSum.getData().clear();

                sumIntensities.rewind();
                float wavelength = startWavelength;
                while (sumIntensities.hasRemaining()) {
                    ChartSeriesSum.getData().add(new XYChart.Data<Number, Number>(wavelength, sumIntensities.get()));
                    wavelength += stepWavelength;
                }
            }
        }

        /**
         * Computes the current enabled mask the same way as updateComplete and reports whether it
         * differs from the stored one.
         */
        public boolean needUpdateComplete() {
            int ce = appData.device.exclusiveChannelMode.get() ? 1 << appData.device.exclusiveChannel.get() : appData.device.enabledChannels.getBitSet();
            return ce != channelsEnabled;
        }

        /**
         * Stores the mask first, so needUpdateComplete reports false afterwards. It then
         * recomputes each available channel, which picks up that channel's new enabled state.
         */
        public void updateComplete() {
            channelsEnabled = appData.device.exclusiveChannelMode.get() ? 1 << appData.device.exclusiveChannel.get() : appData.device.enabledChannels.getBitSet();

            for (Integer channelId : appData.device.availableChannels.get()) {
                updateChannel(channelId);
            }
        }

        /**
         * Rebuilds everything: channel spectra in wavelength order (skipping channels without
         * spectrum data), the common grid, the sum buffer, both axes, and the series and legend
         * styling.
         */
        public void recreateSeries() {
            LineChartSpectrum.getData().clear();

            channelsAvailable = appData.device.availableChannels.getBitSet();
            channelsEnabled = appData.device.exclusiveChannelMode.get() ? 1 << appData.device.exclusiveChannel.get() : appData.device.enabledChannels.getBitSet();

            for (ChannelBaseData bd : appData.device.channels.channelListByWavelength.get().values()) {
                if (appData.getChannelSettings(bd.channelNo).baseData.spectrum == null) {
                    continue;
                }
                ChannelSpectrum ns = addChannel(bd.channelNo);

                float s = ns.startWavelength;
                // A channel covers count grid steps from its start, so its end is s +
                // stepWavelength * limit.
                float e = s + stepWavelength * ns.baseIntensities.limit();

                startWavelength = Float.isNaN(startWavelength) ? s : Math.min(startWavelength, s);
                endWavelength = Float.isNaN(endWavelength) ? e : Math.max(endWavelength, e);
            }

            // The grid includes both ends, so a range of 400..700 with step 2 gives 151 slots.
            int intensitiesLimit = (int)Math.ceil((endWavelength - startWavelength) / stepWavelength) + 1;

            // si accumulates unscaled base intensities only to find maxSumIntensity; it is never
            // drawn.
            FloatBuffer si = FloatBuffer.allocate(intensitiesLimit);
            sumIntensities = FloatBuffer.allocate(intensitiesLimit);
            // Writes zeros through relative puts. The later absolute get and put calls ignore the
            // resulting position, and the rewind before drawing resets it.
            while (sumIntensities.hasRemaining()) {
                sumIntensities.put(0f);
            }
            maxSumIntensity = 0f;

            float wavelength;
            for (ChannelBaseData bd : appData.device.channels.channelListByWavelength.get().values()) {
                ChannelSpectrum ns = channels.get(bd.channelNo);
                if (ns == null) {
                    continue;
                }
                ns.baseIntensities.rewind();

                int sIndex = (int)Math.ceil((ns.startWavelength - startWavelength) / stepWavelength);
                while (ns.baseIntensities.hasRemaining()) {
                    float v = si.get(sIndex) + ns.baseIntensities.get();
                    maxSumIntensity = Math.max(maxSumIntensity, v);
                    si.put(sIndex, v);
                    sIndex++;
                }

                // Channel intensities were already scaled during construction, and they are added
                // at the same offset as their base values.
                if (ns.intensities != null) {
                    ns.intensities.rewind();
                    sIndex = (int)Math.ceil((ns.startWavelength - startWavelength) / stepWavelength);
                    while (ns.intensities.hasRemaining()) {
                        sumIntensities.put(sIndex, sumIntensities.get(sIndex) + ns.intensities.get());
                        sIndex++;
                    }
                }
            }

            ChartSeriesSum.getData().clear();

            sumIntensities.rewind();
            wavelength = startWavelength;
            while (sumIntensities.hasRemaining()) {
                ChartSeriesSum.getData().add(new XYChart.Data<Number, Number>(wavelength, sumIntensities.get()));
                wavelength += stepWavelength;
            }

            // The Y axis is fixed from 0 to 110% of the largest base sum. updateChannel never
            // rescales it when ALC factors change the drawn curves.
            SpectrumNumberAxisY.setAutoRanging(false);
            SpectrumNumberAxisY.setLowerBound(0d);
            SpectrumNumberAxisY.setUpperBound(maxSumIntensity * 1.1f);

            SpectrumNumberAxisX.setAutoRanging(false);
            SpectrumNumberAxisX.setLowerBound(startWavelength);
            SpectrumNumberAxisX.setUpperBound(endWavelength);

            // The sum series is added last, after all channel series, and styled white and dashed.
            LineChartSpectrum.getData().add(ChartSeriesSum);
            if (ChartSeriesSum.getNode() != null) {
                ChartSeriesSum.getNode().setStyle("-fx-stroke: white; -fx-stroke-dash-array: 5, 5; -fx-stroke-width: 2.0px;");
            }
            
            // Colours legend symbols by position. This relies on legend items being in series
            // order, so the loop walks channels in the same wavelength order, skips the same
            // channels, and treats the final item as the sum.
            for(Node n : LineChartSpectrum.getChildrenUnmodifiable()) {
                if (n instanceof Legend) {
                    Legend l = (Legend)n;
                    int li = 0;
                    for (ChannelBaseData bd : appData.device.channels.channelListByWavelength.get().values()) {
                        ChannelSpectrum ns = channels.get(bd.channelNo);
                        if (ns == null) {
                            continue;
                        }
                        l.getItems().get(li).getSymbol().setStyle("-fx-background-color: #" + String.format("%06X",  ns.chSettings.baseData.spectrum.color.get()) + ";");
                        li++;
                    }
                    l.getItems().get(li).getSymbol().setStyle("-fx-background-color: white;");
                }
            }
        }
    }

    /**
     * One channel's spectrum, resampled onto the manager's grid step. baseIntensities holds the
     * unscaled curve, and intensities holds it times the factor in use (the ALC factor when
     * enabled, 0 when disabled). ChartSeries mirrors intensities.
     */
    private class ChannelSpectrum {
        final ChannelSettings chSettings;

        final float stepWavelength;
        float startWavelength;

        FloatBuffer baseIntensities = null;

        /**
         * NaN means the factor has never been applied, so the first update always computes.
         */
        float usedFactor = Float.NaN; // alc factor

        FloatBuffer intensities = null;

        private Series<Number, Number> ChartSeries = new Series<Number, Number>();

        public ChannelSpectrum(ChannelSettings chSettings,
                               float stepWavelength,
                               boolean applyAlc) {
            this.chSettings = chSettings;
            this.stepWavelength = stepWavelength;

            // Without spectrum data, startWavelength is NaN and baseIntensities stays null, so
            // hasData is false.
            if (chSettings.baseData.spectrum != null) {
                chSettings.baseData.spectrum.intensities.get().rewind();
                if (stepWavelength != chSettings.baseData.spectrum.stepWavelength.get()) {
                    FloatBuffer sourceIntensities = chSettings.baseData.spectrum.intensities.get();
                    sourceIntensities.rewind();

                    float startWave = chSettings.baseData.spectrum.startWavelength.get();
                    float sourceStepWavelength = chSettings.baseData.spectrum.stepWavelength.get();
                    // The start is snapped down to a grid multiple, e.g. 401 with step 2 gives
                    // 400. It is snapped again at the first significant sample.
                    startWavelength = (float)(Math.floor(startWave / stepWavelength) * stepWavelength);

                    // Sized to cover the source range on the target grid: 100 samples at step 1
                    // with target step 2 give 51 slots. The limit is cut down if the curve ends
                    // early.
                    baseIntensities = FloatBuffer.allocate((int)Math.ceil(sourceStepWavelength * sourceIntensities.limit() / stepWavelength) + 1);

                    float intensity0 = Float.NaN;
                    float wavelength0 = Float.NaN;
                    float wavelength = startWave;
                    float intensity = Float.NaN;
                    float startTargetWave = startWavelength;
                    int state = 0;

                    // resample the source spectrum to the target step width, skipping leading and trailing near-zero values
                    while (sourceIntensities.hasRemaining()) {

                        intensity = sourceIntensities.get();

                        // Samples below 0.005 before the first significant one are skipped, and
                        // the first significant one fixes startWavelength. A low sample after
                        // output has begun truncates the buffer at its current position and ends
                        // the pass.
                        if (intensity >= 0.005f) {
                            if (state == 0) {
                                state = 1;
                                startWavelength = (float)(Math.floor(wavelength / stepWavelength) * stepWavelength);
                                startTargetWave = startWavelength;
                            }

                            // The first significant sample has no predecessor, so output starts
                            // with the second. Each grid point below the current wavelength is
                            // then interpolated linearly between the previous and current sample.
                            if (!Float.isNaN(wavelength0)) {

                                while (startTargetWave < wavelength && baseIntensities.hasRemaining()) {
                                    baseIntensities.put(intensity0 + (intensity - intensity0) / (wavelength - wavelength0) * (startTargetWave - wavelength0));
                                    startTargetWave += stepWavelength;
                                }
                            }
                        }
                        else if (baseIntensities.position() > 0) {
                            baseIntensities.limit(baseIntensities.position());
                            break;
                        }

                        wavelength0 = wavelength;
                        intensity0 = intensity;
                        wavelength += sourceStepWavelength;
                    }

                    // Runs only when the source ended without a trailing low sample, because
                    // truncation leaves no free slots. After a full pass intensity0 equals
                    // intensity, so the remaining slots receive the last source value.
                    while (baseIntensities.hasRemaining() && !Float.isNaN(wavelength0)) {
                        // fill top
                        baseIntensities.put(intensity0 + (intensity - intensity0) / (wavelength - wavelength0) * (startTargetWave - wavelength0));
                        startTargetWave += stepWavelength;
                    }
                }
                else {
                    // With matching steps, the start and all samples are copied unchanged,
                    // including low values at both ends.
                    startWavelength = chSettings.baseData.spectrum.startWavelength.get();
                    baseIntensities = FloatBuffer.allocate(chSettings.baseData.spectrum.intensities.get().limit());
                    baseIntensities.put(chSettings.baseData.spectrum.intensities.get());
                }

                ChartSeries.setName(chSettings.getName());

                // Computes intensities and chart data immediately, using the enabled state given
                // at construction.
                update(applyAlc);
            }
            else {
                startWavelength = Float.NaN;
            }
        }

        /**
         * False for channels without spectrum data; updateChannel ignores such channels.
         */
        public boolean hasData() {
            return baseIntensities != null && baseIntensities.limit() > 0;
        }
        
        /**
         * The factor is the ALC factor for enabled channels and 0 otherwise. Returns true before
         * the first computation and whenever the factor would change.
         */
        public boolean needUpdate(boolean applyAlc) {
            float newFactor = applyAlc ? chSettings.alcFactor.get() : 0f;
            
            return Float.isNaN(usedFactor) || usedFactor != newFactor;
        }
        
        /**
         * intensities is allocated once at the base limit and overwritten in place. Each point is
         * base times factor: base 0.8 with ALC factor 0.5 gives 0.4. The chart series is rebuilt
         * on the same wavelength grid.
         */
        public void update(boolean applyAlc) {

            if (needUpdate(applyAlc)) {
                if (intensities == null) {
                    intensities = FloatBuffer.allocate(baseIntensities.limit());
                }

                usedFactor = applyAlc ? chSettings.alcFactor.get() : 0f;

                baseIntensities.rewind();
                intensities.rewind();
                ChartSeries.getData().clear();

                float wavelength = startWavelength;
                while (baseIntensities.hasRemaining()) {
                    float i = baseIntensities.get() * usedFactor;
                    intensities.put(i);
                    ChartSeries.getData().add(new XYChart.Data<Number, Number>(wavelength, i));
                    wavelength += stepWavelength;
                }
            }
        }
    }
}
