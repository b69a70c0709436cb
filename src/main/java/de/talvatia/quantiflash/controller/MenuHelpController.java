/*
 * Drives the Help menu: the About popup, opening the user manual or a web page, showing or hiding
 * the log view, a device memory dump and a service request file. Two update handlers registered in
 * init keep the open About label and the dump button in step with the connected device, using the
 * device's last-update time stored in lastUpdateMillisec. The dump queues an Action for the
 * bootloader and, if the application firmware is running, asks it to start the bootloader first.
 * The service request collects form input, device data and the log, and writes them as XML.
 */
package de.talvatia.quantiflash.controller;

import com.thoughtworks.xstream.XStream;

import de.talvatia.application.Log;
import de.talvatia.bootloader.hid.BLCommand;
import de.talvatia.bootloader.hid.BLCommandOutReport;
import de.talvatia.bootloader.hid.ReadDumpOutReport;
import de.talvatia.bootloader.model.BootloaderData;
import de.talvatia.bootloader.model.Dump;
import de.talvatia.bootloader.model.Firmware;
import de.talvatia.common.Action;
import de.talvatia.common.OSInfo;
import de.talvatia.gui.fx.MenuController;
import de.talvatia.gui.fx.Popup;
import de.talvatia.gui.fx.PopupOptions;
import de.talvatia.model.AppType;
import de.talvatia.quantiflash.Application;
import de.talvatia.quantiflash.Const;
import de.talvatia.quantiflash.ContentMainController;
import de.talvatia.quantiflash.QuantiFlashThread;
import de.talvatia.quantiflash.hid.Command;
import de.talvatia.quantiflash.hid.CommandOutReport;
import de.talvatia.quantiflash.model.AppData;
import de.talvatia.quantiflash.model.CalibrationHandler;
import de.talvatia.quantiflash.model.Capability;
import de.talvatia.quantiflash.model.Feature;
import de.talvatia.quantiflash.model.FeaturePack;
import de.talvatia.quantiflash.model.HardwareConfiguration;
import de.talvatia.quantiflash.model.ServiceReport;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.util.Callback;

import javax.xml.bind.JAXB;

/**
 * Controller for Help section.
 *
 */
public class MenuHelpController extends MenuController
{
    @FXML
    private Button ButtonManual;

    @FXML
    private ToggleButton ButtonToggleLogview;

    @FXML
    private Button ButtonDump;

    /**
     * Device timestamp seen last, shared by the update handler and the dump progress poll; starts
     * at 0, so the first reading from a device is always newer.
     */
    private long lastUpdateMillisec = 0;

    /**
     * Label inside the About popup; stays null until the About action has run, so the update
     * handlers refresh text only once that popup exists.
     */
    private Label aboutLabel = null;

    /**
     * Service request popup, kept as a field so the save handler can hide it and show it again if
     * the file dialog is cancelled or the file can't be written.
     */
    private Popup popup;

    /**
     * Start address of the current dump, read by the Action callbacks both to request data and to
     * look up the Dump in the bootloader data.
     */
    private Integer startDump;


    /**
     * The manual button is shown only when the OS is Windows.
     */
    @Override
    protected void initialize()
    {
        toggleNode(ButtonManual, OSInfo.getOs().equals(OSInfo.OS.WINDOWS));
    }


    /**
     * Calls super.init before registering handlers; the log toggle is shown only when application
     * logging is on.
     */
    @Override
    public void init()
    {
        super.init();
        toggleNode(ButtonToggleLogview, getApplication().isAppLogging());
        // On connect the About text is rebuilt and the dump button hidden until an update reports
        // that the DUMP feature is allowed.
        getApplication().registerUpdateHandler("connect", new Callable<Integer>()
        {
            @Override
            public Integer call() throws Exception
            {
                Log.debug("help connect call");
                if (aboutLabel != null)
                {
                    aboutLabel.setText(createAboutContent());
                }

                toggleNode(ButtonDump, false);
                return 0;
            }
        });

        // On each update the About text is rebuilt only when the device's last-update time is
        // newer than the stored one, so unchanged data costs nothing.
        getApplication().registerUpdateHandler("update", new Callable<Integer>()
        {
            @Override
            public Integer call() throws Exception
            {
                final QuantiFlashThread qft = (QuantiFlashThread) getApplication().getHighLevelQueue();
                if (qft.getConnectedAppType() != null && qft.getConnectedAppType().equals(AppType.APPLICATION))
                {
                    final AppData appData = qft.getAppData();

                    if (lastUpdateMillisec < appData.device.getLastUpdateMillisec())
                    {
                        Log.debug("help update call");
                        lastUpdateMillisec = appData.device.getLastUpdateMillisec();
                        // The dump button's visibility follows whether the connected application
                        // allows the DUMP feature.
                        toggleNode(ButtonDump, appData.device.isAllowedFeature(Feature.DUMP));
                        if (aboutLabel != null)
                        {
                            aboutLabel.setText(createAboutContent());
                        }
                    }
                }

                // The bootloader and updater share BootloaderData; this branch refreshes only the
                // About text, since the dump button belongs to the application branch.
                if (qft.getConnectedAppType() != null
                        && (qft.getConnectedAppType().equals(AppType.BOOTLOADER) || qft.getConnectedAppType().equals(AppType.UPDATER)))
                {
                    final BootloaderData bootloaderData = qft.getBootloaderData();

                    if (lastUpdateMillisec < bootloaderData.device.getLastUpdateMillisec())
                    {
                        Log.debug("help update call");
                        lastUpdateMillisec = bootloaderData.device.getLastUpdateMillisec();
                        if (aboutLabel != null)
                        {
                            aboutLabel.setText(createAboutContent());
                        }
                    }
                }

                return 0;
            }
        });
    }


    /**
     * Builds a popup with a single OK button that closes it; autoHide and closeOnClick are off so
     * it stays open until OK is pressed.
     */
    @FXML
    void MenuHelpAboutAction(ActionEvent event)
    {
        PopupOptions options = new PopupOptions();
        options.autoHide = false;
        options.closeOnClick = false;

        Button button = new Button("OK");
        options.buttons.add(button);

        /* build about message */
        final Popup popup = getApplication().showPopupMessage(createAboutContent(), options);
        // Takes the Label as the first child of the VBox that is the popup's first content node,
        // so the update handlers can rewrite the text while it is open.
        this.aboutLabel = (Label) ((VBox) popup.getContent().get(0)).getChildren().get(0);

        button.setOnAction(new EventHandler<ActionEvent>()
        {
            @Override
            public void handle(ActionEvent handledEvent)
            {
                popup.hide();
            }
        });
    }


    /**
     * Opens user_manual.pdf from the application directory with the desktop's default viewer; it
     * needs desktop support and an existing, readable file, otherwise a message is shown.
     */
    @FXML
    void MenuHelpManualAction(ActionEvent event)
    {
        File file = new File(getApplication().getApplicationDirectory() + "/user_manual.pdf");

        if (Desktop.isDesktopSupported() && file.exists() && file.canRead())
        {
            try
            {
                Desktop.getDesktop().open(file);
            }
            catch (IOException e)
            {
                getApplication().showPopupMessage("Error: Can not open user_manual.pdf!");
            }
        }
        else
        {
            getApplication().showPopupMessage("User Manual is not available");
        }
    }


    /**
     * Log area visibility follows the toggle state, then the log is refreshed so it holds current
     * lines when shown.
     */
    @FXML
    void MenuHelpToggleLogViewAction(ActionEvent event)
    {
        ((ContentMainController) getApplication().getMainController()).getTextAreaLog().setVisible(ButtonToggleLogview.isSelected());
        ((ContentMainController) getApplication().getMainController()).refreshLog();
    }


    @FXML
    void MenuHelpWebsiteAction(ActionEvent event)
    {
        try
        {
            Desktop.getDesktop().browse(new URI("http://www.flashdevice.example/"));
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (URISyntaxException e)
        {
            e.printStackTrace();
        }
    }


    @FXML
    void MenuHelpCalculatorAction(ActionEvent event)
    {
        try
        {
            Desktop.getDesktop().browse(new URI("http://www.devicemaker.example/en/page/calculator"));
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (URISyntaxException e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Text depends on the connected app type: application data gives the full device status,
     * bootloader or updater gives versions, and no type or any other type gives the disconnected
     * message.
     */
    private String createAboutContent()
    {
        String str;
        final QuantiFlashThread qft = (QuantiFlashThread) getApplication().getHighLevelQueue();

        if (qft.getConnectedAppType() != null)
        {
            if (qft.getConnectedAppType().equals(AppType.APPLICATION))
            {
                final AppData appData = qft.getAppData();
                DecimalFormat df1 = new DecimalFormat("0.0");
                DecimalFormat df2 = new DecimalFormat("0.00");

                String hardwareConfigurationString = "";
                String featurePacksString = "";
                String featureString = "";
                // Each hardware configuration bit and each activated feature pack adds one line
                // with its display name.
                for (HardwareConfiguration.Bit bit : appData.device.hardwareConfiguration.get().getBits())
                {
                    hardwareConfigurationString += "" + bit.getDisplayName() + "\n";
                }
                for (FeaturePack pack : appData.device.getActivatedFeaturePacks())
                {
                    featurePacksString += pack.getDisplayName() + "\n";
                }

                List<Feature> activatedFeatures = appData.device.getActivatedFeatures();
                // Activated features are indented by five spaces and get " (temporary)" when also
                // in the temporary set; temporary features that are not activated are listed
                // afterwards with seven spaces.
                for (Feature feature : activatedFeatures)
                {
                    String featureStr = "     " + feature.getDisplayName();
                    if (appData.device.temporaryFeatures.get().contains(feature))
                    {
                        featureStr += " (temporary)";
                    }
                    featureString += featureStr + "\n";
                }
                for (Feature feature : appData.device.temporaryFeatures.get())
                {
                    if (!activatedFeatures.contains(feature))
                    {
                        featureString += "       " + feature.getDisplayName() + " (temporary)\n";
                    }
                }

                // The device name line is left out when it equals the application title, ignoring
                // case. The display capability adds a reset timer line and the battery capability
                // adds five battery lines; for example, charge state 875 gives "87.5 %", voltage
                // 3712 gives "3.71 V" and temperature 253 gives "25.3 °C". The feedback peak line
                // is added only when firmware.leastwise(FW_V1_5) returns false.
                str = getApplication().getPrimaryStage().getTitle() + "\n"
                        + (appData != null && appData.device != null ? (appData.device.name.get().equalsIgnoreCase(getApplication().getApplicationTitle()) ? ""
                        : appData.device.name.get() + "\n") + "Firmware Version: "
                        + appData.device.firmware.get().toString() + "\n" + "Hardware Version: " + appData.device.hardware.get().toString() + "\n"
                        + hardwareConfigurationString + featurePacksString + "\n"
                        + (appData.device.hasCapability(Capability.DISPLAY) ? "Reset Timer: " + appData.device.resetTimer.get() + "\n" : "")
                        + (appData.device.hasCapability(Capability.BATTERY) ? "Charge State: "
                                + df1.format(appData.device.batteryChargeState.get() / 10.0) + " %\n" + "Battery Voltage: "
                                + df2.format(appData.device.batteryVoltage.get() / 1000.0) + " V\n" + "Battery Current: " + appData.device.batteryCurrent.get() + " mA\n"
                                + "Battery Capacity: " + appData.device.batteryRemainingCapacity.get() + " mAh\n" + "Battery Temperature: "
                                + df1.format(appData.device.batteryTemperature.get() / 10.0) + " °C\n" : "") + "CPU Temp: " + appData.device.cpuTemperature.get()
                        + " °C\n" + "CPU VRef: " + appData.device.cpuVref.get() + " mV\n" + "Current FL: " + appData.device.currentFl.get() + " µA\n" + "Current TR: "
                        + appData.device.currentTr.get() + " µA\n" + "Feedback FL: " + appData.device.feedbackFl.get() + " mV\n"
                        + (appData.device.firmware.get().leastwise(Application.FW_V1_5) ? "" : "Feedback Peak: " + appData.device.feedbackPeak.get() + " mV\n") + "\n"
                        + "Activated Features: \n" + featureString + "\n" : "");
            }
            else
            {
                if (qft.getConnectedAppType().equals(AppType.BOOTLOADER) || qft.getConnectedAppType().equals(AppType.UPDATER))
                {
                    final BootloaderData bootloaderData = qft.getBootloaderData();

                    // Either a bootloader or an updater version block is added, matching the
                    // connected type. Then each of the four slot keys from 0x00 to 0x03 present in
                    // firmwares adds its own labelled version line.
                    str = getApplication().getPrimaryStage().getTitle() + "\n"
                            + (bootloaderData != null && bootloaderData.device != null && qft.getConnectedAppType().equals(AppType.BOOTLOADER) ? "Bootloader Version: "
                                    + bootloaderData.device.firmware.get().toString() + "\n" + "Hardware Version: " + bootloaderData.device.hardware.get().toString() + "\n"
                                    + "\n" : "")
                            + (bootloaderData != null && bootloaderData.device != null && qft.getConnectedAppType().equals(AppType.UPDATER) ? "Updater Version: "
                                    + bootloaderData.device.firmware.get().toString() + "\n" + "Hardware Version: " + bootloaderData.device.hardware.get().toString() + "\n"
                                    + "\n" : "")
                            + (bootloaderData.firmwares.containsKey(Byte.valueOf((byte) 0x00)) ? "Bootloader Version: "
                                    + bootloaderData.firmwares.get(Byte.valueOf((byte) 0x00)).getVersion().toString() + "\n" : "")
                            + (bootloaderData.firmwares.containsKey(Byte.valueOf((byte) 0x01)) ? "Default Firmware Version: "
                                    + bootloaderData.firmwares.get(Byte.valueOf((byte) 0x01)).getVersion().toString() + "\n" : "")
                            + (bootloaderData.firmwares.containsKey(Byte.valueOf((byte) 0x02)) ? "User Firmware Version: "
                                    + bootloaderData.firmwares.get(Byte.valueOf((byte) 0x02)).getVersion().toString() + "\n" : "")
                            + (bootloaderData.firmwares.containsKey(Byte.valueOf((byte) 0x03)) ? "Updater Version: "
                                    + bootloaderData.firmwares.get(Byte.valueOf((byte) 0x03)).getVersion().toString() + "\n" : "");
                }
                else
                {
                    // Covers a connected app type other than application, bootloader or updater.
                    str = getApplication().getPrimaryStage().getTitle() + "\n" + "\n\nDISCONNECTED DEVICE!\n\n";
                }
            }
        }
        else
        {
            str = getApplication().getPrimaryStage().getTitle() + "\n" + "\n\nDISCONNECTED DEVICE!\n\n";
        }

        return str;
    }


    /**
     * Reads a memory range from the device into a .dump file, with a progress popup. Control
     * passes through an Action with three callbacks: one starts the read, one polls progress and
     * one writes the file and resets the bootloader.
     */
    @FXML
    void MenuDumpAction(ActionEvent event)
    {
        final QuantiFlashThread qft = (QuantiFlashThread) getApplication().getHighLevelQueue();

        // Stops at once when the device doesn't allow the DUMP feature.
        if (!qft.getAppData().device.isAllowedFeature(Feature.DUMP)) return;

        // The read covers startDump up to startDump + size, here 0x8000000 to 0x8100000.
        this.startDump = new Integer(0x8000000);
        Integer size = new Integer(0x100000);

        FileChooser chooser = new FileChooser();
        chooser.setTitle("Dump device");
        final FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Dump file (*.dump)", "*.dump");
        chooser.getExtensionFilters().add(extFilter);

        // Starts the chooser in the working directory when it exists.
        File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
        if (dir.exists())
        {
            chooser.setInitialDirectory(dir);
        }

        // The suggested name combines the device serial and a timestamp written with hyphens,
        // since colons are not allowed in Windows file names.
        chooser.setInitialFileName("DeviceDump " + ((QuantiFlashThread) getApplication().getHighLevelQueue()).getAppData().device.serial.get() + " "
                + new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date()) + ".dump");

        File file = chooser.showSaveDialog(getApplication().getPrimaryStage());

        if (file != null)
        {
            // A ".dump" suffix is added when the chosen name lacks it; an existing file that can't
            // be written stops the dump with a message.
            if (!file.getName().endsWith(".dump"))
            {
                file = new File(file.getAbsolutePath() + ".dump");
            }

            if (file.exists() && !file.canWrite())
            {
                getApplication().showPopupMessage("Can not save file " + file.getAbsolutePath());
                return;
            }

            final File dumpFile = file;
            PopupOptions options = new PopupOptions();
            options.autoHide = false;
            options.closeOnClick = false;
            // This popup is the Action's user object; every callback finds it through
            // getUserObject to show, update or hide progress.
            Popup popup = Application.createPopup("Dumping ...", options);

            // First callback: shows the progress popup on the FX thread, sends the read request
            // for the whole range and returns false.
            Action action = new Action(popup, new Callback<Action, Boolean>()
            {
                @Override
                public Boolean call(Action action)
                {
                    if (action.getUserObject() instanceof Popup)
                    {
                        final Popup actionPopup = (Popup) action.getUserObject();
                        Platform.runLater(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Application.getInstance().showPopupProgress(actionPopup, null);
                            }
                        });
                    }
                    getApplication().getUsbThread().sendOutReport(new ReadDumpOutReport(startDump.intValue(), startDump.intValue() + size.intValue()));

                    return false;
                }
            }, new Callback<Action, Boolean>()
            {
                @Override
                public Boolean call(final Action action)
                {
                    // Second callback: returns null when no bootloader is connected, false while
                    // data is pending and true once the dump is complete.
                    if (qft.getConnectedAppType() != null && qft.getConnectedAppType().equals(AppType.BOOTLOADER))
                    {
                        final BootloaderData bootloaderData = qft.getBootloaderData();
                        if (startDump != null && bootloaderData.dumps.containsKey(startDump))
                        {
                            final Dump dump = bootloaderData.dumps.get(startDump);

                            // Progress is pushed only when the dump's timestamp is more than 100
                            // past the stored one; with 1000 stored, 1050 is skipped while 1150
                            // updates and is stored.
                            if (lastUpdateMillisec + 100 < dump.getLastUpdateMillisec())
                            {
                                lastUpdateMillisec = dump.getLastUpdateMillisec();

                                if (action.getUserObject() instanceof Popup)
                                {
                                    final Popup actionPopup = (Popup) action.getUserObject();
                                    Platform.runLater(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // The fraction is received bytes over the range
                                            // length, e.g. 524288 of 1048576 gives 0.5.
                                            Application.getInstance().updatePopupProgress(actionPopup, (double) dump.received / (dump.end - dump.start));
                                        }
                                    });
                                }
                            }

                            // Reports completion once received bytes reach the range length.
                            if (dump.received >= dump.end - dump.start) return true;
                        }

                        return false;
                    }
                    else
                    {
                        return null;
                    }
                }
            }, new Callback<Action, Boolean>()
            {
                @Override
                public Boolean call(Action action)
                {
                    // Third callback: hides the popup, writes the Dump as XML with JAXB if it is
                    // found, sends the bootloader INIT command and returns true.
                    if (action.getUserObject() instanceof Popup)
                    {
                        final Popup actionPopup = (Popup) action.getUserObject();
                        Platform.runLater(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                actionPopup.hide();
                            }
                        });
                    }

                    if (qft.getConnectedAppType() != null && qft.getConnectedAppType().equals(AppType.BOOTLOADER))
                    {
                        final BootloaderData bootloaderData = qft.getBootloaderData();
                        if (startDump != null && bootloaderData.dumps.containsKey(startDump))
                        {
                            Dump dump = bootloaderData.dumps.get(startDump);
                            JAXB.marshal(dump, dumpFile);
                        }
                    }

                    getApplication().getUsbThread().sendOutReport(new BLCommandOutReport(BLCommand.INIT, null));

                    return true;
                }
            });

            // The error code is shown in hex, so code 31 appears as "Dump Error 0x1f".
            action.setOnError(new Callback<Action, Boolean>()
            {
                @Override
                public Boolean call(final Action action)
                {
                    Platform.runLater(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Application.getInstance().showPopupMessage("Dump Error 0x" + Integer.toHexString(action.getErrorCode()));
                        }
                    });
                    return null;
                }
            });

            // The timeout grows with the range: 0x100000 / 3 gives 349525.
            action.setTimeout(size.intValue() / 3);

            // The Action is queued for the bootloader app type, so an application device must
            // first switch to the bootloader.
            qft.addPendingAppTypeAction(AppType.BOOTLOADER, action);

            // Only a running application is told to start the bootloader; with the bootloader
            // connected, the queued Action is left to run as it is.
            if (AppType.APPLICATION.equals(qft.getConnectedAppType()))
            {
                getApplication().getUsbThread().sendOutReport(new CommandOutReport(Command.START_BOOTLOADER, null));
            }
        }
    }


    /**
     * Collects serial, subject and message in a popup, then on save builds a ServiceReport with
     * device data and the log and writes it as XML to a .request file.
     */
    @FXML
    void MenuServiceReportAction(ActionEvent event)
    {
        final QuantiFlashThread qft = (QuantiFlashThread) getApplication().getHighLevelQueue();

        PopupOptions options = new PopupOptions();
        options.closeOnClick = false;
        options.autoHide = false;

        HBox box = new HBox();
        // Serial comes from application data or bootloader data, matching the connected type; any
        // other state, including the updater, leaves the field empty.
        final TextField textfieldSerial = new TextField(qft.getConnectedAppType() != null && qft.getConnectedAppType().equals(AppType.APPLICATION) ? qft.getAppData().device.serial.get()
                : (qft.getConnectedAppType() != null && qft.getConnectedAppType().equals(AppType.BOOTLOADER) ? qft.getBootloaderData().device.serial.get() : ""));
        Label label = new Label("Serial:");
        label.setPrefWidth(100);
        box.getChildren().add(label);
        box.getChildren().add(textfieldSerial);
        options.elements.add(box);
        Label labelSubject = new Label("Subject");
        options.elements.add(labelSubject);
        final TextField textfieldSubject = new TextField();
        textfieldSubject.setPrefWidth(400);
        options.elements.add(textfieldSubject);
        options.elements.add(new Label("Message"));
        final TextArea textareaMessage = new TextArea();
        textareaMessage.setPrefWidth(400);
        options.elements.add(textareaMessage);

        Button buttonSave = new Button("Save as File");
        options.buttons.add(buttonSave);
        Button buttonCancel = new Button("Cancel");
        options.buttons.add(buttonCancel);

        popup = getApplication().showPopupMessage("Service Request", options);

        buttonCancel.setOnAction(new EventHandler<ActionEvent>()
        {
            @Override
            public void handle(ActionEvent event)
            {
                popup.hide();
            }
        });

        // The popup is hidden while the file chooser is open, and shown again when the chooser is
        // cancelled or the file can't be written.
        buttonSave.setOnAction(new EventHandler<ActionEvent>()
        {
            @Override
            public void handle(ActionEvent event)
            {
                popup.hide();

                FileChooser chooser = new FileChooser();
                chooser.setTitle("Save Service Request File");

                final FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Request File (*.request)", "*.request");
                chooser.getExtensionFilters().add(extFilter);

                // The last used folder is kept in the serviceRequestPath property; an empty or
                // missing path falls back to the chooser's own default.
                File dir = new File(getApplication().getHighLevelQueue().getProperty(Const.Properties.serviceRequestPath.name(), "")).getAbsoluteFile();
                if (dir.exists())
                {
                    chooser.setInitialDirectory(dir);
                }

                chooser.setInitialFileName("ServiceRequest " + textfieldSerial.getText() + " " + new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date())
                        + ".request");

                File file = chooser.showSaveDialog(getApplication().getPrimaryStage());

                if (file != null)
                {
                    // A folder other than the suggested one is stored as the new path and
                    // preferences are saved at once.
                    if (!file.getParentFile().equals(dir))
                    {
                        getApplication().getHighLevelQueue().setProperty(Const.Properties.serviceRequestPath.name(), file.getParent());
                        getApplication().getHighLevelQueue().savePreferences();
                    }

                    // A ".request" suffix is added when the chosen name lacks it.
                    if (!file.getName().endsWith(".request"))
                    {
                        file = new File(file.getAbsolutePath() + ".request");
                    }

                    if (file.exists() && !file.canWrite())
                    {
                        popup.show(popup.getOwnerWindow());
                        getApplication().showPopupMessage("Can not save file " + file.getAbsolutePath());
                        return;
                    }

                    final File saveFile = file;
                    final QuantiFlashThread qft = (QuantiFlashThread) getApplication().getHighLevelQueue();

                    // The report is built inside the callable handed to getCalibration, so the
                    // form fields and device data are read whenever CalibrationHandler invokes it.
                    CalibrationHandler calibrationHandler = new CalibrationHandler(qft.getConnector(), qft.getAppData());
                    calibrationHandler.getCalibration(new Callable<Boolean>()
                    {
                        @Override
                        public Boolean call() throws Exception
                        {
                            ServiceReport report = new ServiceReport();
                            report.serial = textfieldSerial.getText();
                            report.subject = textfieldSubject.getText();
                            report.body = textareaMessage.getText();
                            report.swVersion = getApplication().getSoftwareVersion();
                            report.appData = qft.getAppData();
                            report.bootloaderData = qft.getBootloaderData();
                            // Copies the log buffer lines into the report.
                            report.log.addAll(((ContentMainController) getApplication().getMainController()).getLogBuffer().getList());

                            FileOutputStream fos = null;
                            try
                            {
                                fos = new FileOutputStream(saveFile);
                                XStream xs = new XStream();
                                // The "data" field of Firmware is left out of the XML.
                                xs.omitField(Firmware.class, "data");
                                xs.toXML(report, fos);
                                fos.close();
                            }
                            catch (IOException e)
                            {
                                // Write errors are printed and shown, and the callback returns
                                // false.
                                e.printStackTrace();
                                Platform.runLater(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        Application.getInstance().showPopupMessage("Can not save file " + saveFile.getAbsolutePath());
                                    }
                                });
                                return false;
                            }
                            finally
                            {
                                if (fos != null)
                                {
                                    try
                                    {
                                        fos.close();
                                    }
                                    catch (IOException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            return true;
                        }
                    });
                }
                else
                {
                    popup.show(popup.getOwnerWindow());
                }
            }
        });
    }
}
