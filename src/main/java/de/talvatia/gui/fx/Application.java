/*
 * Base class for a JavaFX desktop application. It builds the main window from an FXML template and
 * stylesheet, lets subclasses plug in content panes and access-guarded menus, and owns the worker
 * threads: the high-level queue, the USB thread and a TCP server reference. It also writes log
 * lines to a file and a GUI queue, shows popups and error dialogs, and can restart itself in a new
 * JVM. init() parses arguments and publishes the singleton, and start() builds the scene and finds
 * the #main and #left_area panes. start() then calls onShow(), where subclasses add content, and
 * stop()/exit() shut the threads down. Static helpers such as handleError and the default
 * uncaught-exception handler reach the running application through the static instance.
 */
package de.talvatia.gui.fx;

import de.talvatia.access.AccessControl;
import de.talvatia.access.AccessMode;
import de.talvatia.access.IAccessMode;
import de.talvatia.application.HighLevelQueueThread;
import de.talvatia.application.Log;
import de.talvatia.application.ServerHandler;
import de.talvatia.application.TcpServerThread;
import de.talvatia.common.Environment;
import de.talvatia.hid.USBThread;
import de.talvatia.model.ICapability;
import de.talvatia.model.VersionNumber;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedTransferQueue;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public abstract class Application extends javafx.application.Application
{
	public static final int         VENDOR_ID               = 0x2430;

	/**
	 * Set in init(); static helpers (handleError, showErrorDialog,
	 * createRestartApplicationCommand) read it via getInstance(), which returns null until init()
	 * has run.
	 */
	static private Application instance                     = null;
	static public Application getInstance()                 { return instance; }
	static public void setInstance(Application instance)    { Application.instance = instance; }

	/**
	 * Zero means "not yet queried"; getJavaMainVersion fills it on first use and caches it.
	 */
	private int javaMainVersion                             = 0;

	private Boolean appLogging                              = true;
	private String ApplicationTitle                         = null;
	protected VersionNumber SoftwareVersion=null;
	protected VersionNumber RequiredApplicationFirmwareVersion=null;
	protected VersionNumber RequiredBootloaderFirmwareVersion=null;
	protected VersionNumber RequiredUpdaterFirmwareVersion=null;
	/**
	 * Upper-cased once so getAppDataPath can match "WIN" and "OSX" regardless of how the platform
	 * spells the name.
	 */
	private String osName                                   = System.getProperty("os.name").toUpperCase();
	/**
	 * Middle folder of the data and temp paths, giving <base>/APE/<device path name>.
	 */
	private String VendorPathName                           = "APE";

	public int getJavaMainVersion() { if (this.javaMainVersion==0) {this.javaMainVersion = Environment.getJavaMainVersion(); } return this.javaMainVersion; }
	synchronized public VersionNumber getSoftwareVersion() { return this.SoftwareVersion; }
	synchronized public VersionNumber getRequiredApplicationFirmwareVersion() { return this.RequiredApplicationFirmwareVersion; }
	synchronized public VersionNumber getRequiredBootloaderFirmwareVersion() { return this.RequiredBootloaderFirmwareVersion; }
	synchronized public VersionNumber getRequiredUpdaterFirmwareVersion() { return this.RequiredUpdaterFirmwareVersion; }

	protected Stage                 primaryStage            = null;
	private ApplicationController   applicationController    = null;
	private Object                  mainController          = null;
	private HighLevelQueueThread    highLevelQueue          = null;
	private USBThread                usbThread               = null;
	private TcpServerThread         tcpServer               = null;
	private ConcurrentHashMap<String, ServerHandler>
									serverHandler           = new ConcurrentHashMap<String, ServerHandler>();

	public boolean hasHighLevelQueue()                                { return this.highLevelQueue != null; }
	public HighLevelQueueThread getHighLevelQueue()                   { return this.highLevelQueue; }
	public void setHighLevelQueue(HighLevelQueueThread highLevelQueue){ this.highLevelQueue = highLevelQueue; }
	public void startHighLevelQueue() { if (this.highLevelQueue != null) { this.highLevelQueue.start(); } }
	/**
	 * Acts only on a live thread that has not already been flagged; interrupt() asks it to end and
	 * join() waits until it has. If the caller is interrupted while waiting, the exception is
	 * printed and the method returns without waiting further.
	 */
	public void stopHighLevelQueue()
	{
		if (this.highLevelQueue != null && this.highLevelQueue.isAlive() && !this.highLevelQueue.isInterrupted())
		{
			System.out.println("Stopping HLQ");
			try
			{
				this.highLevelQueue.interrupt();
				this.highLevelQueue.join();
			}
			catch (InterruptedException e)
			{
				System.err.println("HLQ Stop exception");
				e.printStackTrace();
			}
		}
	}

	public USBThread getUsbThread()                                { return this.usbThread; }
	/**
	 * The reference is stored before start(), so stopUsbThread can reach it; the Thread must not
	 * have been started before, as Thread.start throws otherwise.
	 */
	public void startUsbThread(USBThread usbThread)
	{
		this.usbThread = usbThread;
		this.usbThread.start();
	}
	public void stopUsbThread()
	{
		if (usbThread == null)
		{
			return;
		}
		// No isAlive check is needed: interrupt() on an ended thread has no effect and join() on
		// it returns at once.
		usbThread.interrupt();
		try
		{
			usbThread.join();
		}
		catch (InterruptedException e)
		{
			System.err.println("USBThread Stop Exception");
			e.printStackTrace();
		}
	}

	synchronized public TcpServerThread getTcpServer()                              { return this.tcpServer; }
	synchronized public void setTcpServer(TcpServerThread tcpServer)                { this.tcpServer = tcpServer; }
	
	/**
	 * Returns a copy of the keys, so callers can iterate while other threads add handlers.
	 */
	synchronized public List<String> getServerHandlerKeys()                         { return new ArrayList<>(this.serverHandler.keySet()); }
	synchronized public ServerHandler getServerHandler(String key)                  { return this.serverHandler.get(key); }
	synchronized public void setServerHandler(String key, ServerHandler serverHandler) { this.serverHandler.put(key, serverHandler); }

	/**
	 * Both are filled in start() by looking up #left_area and #main in the loaded template;
	 * addMenu puts menus into leftPane, and addContent treats children of mainPane as the main
	 * view.
	 */
	protected AnchorPane leftPane, mainPane                 = null;

	/**
	 * Starts in USER mode; addMenu checks new menus against it and changeApplicationMode changes
	 * it later.
	 */
	public final AccessControl appMode                      = new AccessControl(AccessMode.USER);

	/**
	 * Maps a label to the callables run by update(label); log() triggers the "log" label after
	 * each line.
	 */
	protected Hashtable<String, ArrayList<Callable<Integer>>> callbacks = new Hashtable<String, ArrayList<Callable<Integer>>>();

	protected Parameters parameters                         = null;

	/**
	 * Filled by log() and drained one line at a time by getNextGuiLogLine; the unbounded queue
	 * lets log() add lines without waiting for the GUI.
	 */
	private LinkedTransferQueue<String> logBufferGui        = new LinkedTransferQueue<String>();
	/**
	 * SimpleDateFormat is not thread-safe; both formatters are only used inside the synchronized
	 * log().
	 */
	private SimpleDateFormat logBufferGuiDateFormat         = new SimpleDateFormat("[HH:mm:ss.SSS] ");

	/**
	 * File and writer are created lazily by the first log() call that finds both null.
	 */
	private File logBufferFile                              = null;
	private BufferedWriter logBufferWriter                  = null;
	private SimpleDateFormat logBufferFileDateFormat        = new SimpleDateFormat("[dd.MM.yyyy HH:mm:ss.SSS] ");

	@Override
	public void init() throws Exception
	{
		super.init();

		// Published first, so the logging and error paths used below can already find the
		// instance.
		Application.setInstance(this);

		this.parameters = this.getParameters();

		// Unknown arguments are ignored; when both flags are given, the later one sets the final
		// level, e.g. "--trace --debug" ends at DEBUG.
		for (String arg : this.parameters.getUnnamed())
		{
			switch (arg)
			{
				case "--debug" :
					this.setAppLogging(true);
					Log.setLogLevel(Log.LogLevel.DEBUG);
					break;
				case "--trace" :
					this.setAppLogging(true);
					Log.setLogLevel(Log.LogLevel.TRACE);
					break;
			}
		}

		// Logged after argument parsing, so a --debug or --trace flag already affects these lines.
		Log.debug("java.version = " + System.getProperty("java.version"));
		Log.debug("java.runtime.version = " + System.getProperty("java.runtime.version"));
		Log.debug("java.vm.version = " + System.getProperty("java.vm.version"));
		Log.debug("java main version = " + Environment.getJavaMainVersion());
		Log.debug("user = " + Environment.getUsername());
		Log.debug("user id = " + Environment.getUserId());
		Log.debug("hostname = " + Environment.getHostname());
		Log.debug("domain = " + Environment.getDomain());
		Log.debug("domain-id = " + Environment.getDomainId());
		Log.debug("mac address = " + Environment.getMacAddress());
		Log.debug("ip address = " + Environment.getIPAddress());
		Log.debug("subnet = " + Environment.getSubnet());
		Log.debug("serial number = " + Environment.getSerialNumber());
	}

	public String getApplicationTitle()
	{
		return this.ApplicationTitle;
	}

	public void setApplicationTitle(String applicationTitle)
	{
		this.ApplicationTitle = applicationTitle;
		// Before start() both are null and only the field changes; start() later reads the stored
		// title.
		if (this.primaryStage != null) this.primaryStage.setTitle(this.createFullTitle());
		if (this.applicationController != null) this.applicationController.setTitle(this.ApplicationTitle);
	}

	protected String createFullTitle()
	{
		// Title plus a space plus the version's string form when both exist, the title alone
		// without a version, and an empty string when there is no title, even if a version is set.
		return ((this.ApplicationTitle!=null && this.SoftwareVersion!=null) ? this.ApplicationTitle + " " + this.SoftwareVersion : ((this.ApplicationTitle!=null) ? this.ApplicationTitle : ""));
	}

	public String getAppTemplateFile()
	{
		// Java versions below 8 get the "-j7" template; getAppCssFile makes the same split for the
		// stylesheet.
		if (this.getJavaMainVersion()<8)
		{
			return "templates/Application-j7.fxml";
		}
		else
		{
			return "templates/Application.fxml";
		}
	}

	public String getAppCssFile()
	{
		if (this.getJavaMainVersion()<8)
		{
			// Resolved relative to this class's package; toExternalForm yields the URL string that
			// Scene stylesheets expect.
			return Application.class.getResource("templates/application-j7.css").toExternalForm();
		}
		else
		{
			return Application.class.getResource("templates/application-v1.css").toExternalForm();
		}
	}

	/**
	 * Override point for a different stylesheet, used by applyAppCssFile, while start() always
	 * adds getAppCssFile().
	 */
	public String getUsedAppCssFile()
	{
		return this.getAppCssFile();
	}

	/**
	 * Needs a primary stage with a scene, so it only works after start(). If the sheet is already
	 * listed, it is set again at its own index, which fires a list change so the scene re-applies
	 * it; otherwise it is appended.
	 */
	public void applyAppCssFile()
	{
		final Scene scene = this.getPrimaryStage().getScene();
		final String css = this.getUsedAppCssFile();
		if (scene.getStylesheets().contains(css))
		{
			Log.debug("Re-Apply CSS File " + css);
			int idx = scene.getStylesheets().indexOf(css);
			if (idx>=0)
			{
				scene.getStylesheets().set(idx, css);
			}
		}
		else
		{
			Log.debug("Apply new CSS File " + css);
			scene.getStylesheets().add(css);
		}
	}

	@Override
	public void start(Stage primaryStage)
	{
		// Installed first, so uncaught exceptions in any thread, including those started later,
		// reach handleError.
		Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler());
		try
		{
			this.primaryStage = primaryStage;
			this.primaryStage.setTitle(this.createFullTitle());
			FXMLLoader loader = new FXMLLoader(Application.class.getResource(this.getAppTemplateFile()));
			BorderPane appArea = (BorderPane)loader.load();
			// The template's controller must be an ApplicationController; a failed cast lands in
			// the catch below.
			this.applicationController = (ApplicationController)loader.getController();
			this.applicationController.setTitle(this.ApplicationTitle);
			this.applicationController.setApplication(this);
			Scene scene = new Scene(appArea);
			scene.getStylesheets().add(this.getAppCssFile());
			// lookup returns null when the template lacks these ids, and addContent/addMenu then
			// have no parent pane.
			this.mainPane = (AnchorPane)scene.lookup("#main");
			this.leftPane = (AnchorPane)scene.lookup("#left_area");
			primaryStage.setScene(scene);
			// Called after the panes and controller are set but before sizing and showing, so
			// content added by the subclass counts for sizeToScene.
			this.onShow();
			primaryStage.setMinHeight(600);
			primaryStage.setMinWidth(800);
			primaryStage.sizeToScene();
			// Closing the window ends the JVM directly with System.exit rather than going through
			// exit().
			primaryStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
				@Override
				public void handle(WindowEvent event) {
					System.exit(0);
				}
			});
			primaryStage.show();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any failure while building the window counts as an emergency: the error dialog is
			// shown and the application then exits.
			Application.handleError(e, true);
		}
	}

	abstract protected void onShow();

	public Stage getPrimaryStage()
	{
		return this.primaryStage;
	}

	public boolean isAppLogging() { return this.appLogging; }
	public void setAppLogging(boolean appLogging) { this.appLogging = appLogging; }

	/**
	 * Loads a content pane from FXML resolved against the runtime subclass, not Application.class.
	 * The location is set so relative references inside the FXML resolve, and the stream is closed
	 * by the try block. The root must be a Pane and the controller must implement IController.
	 */
	public Object addContent(final Pane parent, final String id, final String fxml) throws IOException
	{
		FXMLLoader loader = new FXMLLoader();
		loader.setBuilderFactory(new JavaFXBuilderFactory());
		loader.setLocation(this.getClass().getResource(fxml));
		
		Pane pane;
		try (InputStream fxmlStream = this.getClass().getResourceAsStream(fxml))
		{
			pane = (Pane)loader.load(fxmlStream);
		}
		parent.getChildren().add(pane);
		// Zero anchors on all sides stretch the pane to fill an AnchorPane parent.
		if (parent instanceof AnchorPane)
		{
			AnchorPane.setTopAnchor(pane, 0.0);
			AnchorPane.setBottomAnchor(pane, 0.0);
			AnchorPane.setLeftAnchor(pane, 0.0);
			AnchorPane.setRightAnchor(pane, 0.0);
		}

		IController controller = (IController)loader.getController();
		controller.setApplication(this);
		controller.setPane(pane);
		// Only content placed in mainPane becomes the main controller and stays visible; anything
		// else, including every menu in leftPane, starts hidden.
		if (parent.equals(this.mainPane))
		{
			this.setMainController(controller);
		}
		else
		{
			pane.setVisible(false);
		}

		this.applicationController.addContent(parent, id, controller);
		// init() runs last, after the controller knows its application and pane and is registered
		// with the ApplicationController, so it can rely on all three.
		controller.init();

		return controller;
	}

	public MenuController addMenu(final String id, final String fxml) throws IOException
	{
		// Registered twice: as content under "menu:" + id, and as a menu under the plain id.
		final MenuController controller = (MenuController)this.addContent(this.leftPane, "menu:" + id, fxml);
		this.applicationController.addMenu(id, controller);
		return controller;
	}

	public MenuController addMenu(final String id, final String fxml, final IAccessMode minAccessMode, final ICapability capability) throws IOException
	{
		final MenuController controller = this.addMenu(id, fxml);
		// The access requirement is set after the menu is created; with a null capability only the
		// mode is compared.
		controller.requiredMode.setMode(minAccessMode);
		if (capability != null)
		{
			controller.requiredMode.addCapability(capability);
		}
		// When the current application mode lacks access, toggleNode(button, false) is applied to
		// the menu's button.
		if (!this.appMode.hasAccess(controller.requiredMode))
		{
			controller.toggleNode(controller.button, false);
		}
		return controller;
	}

	public MenuController addMenu(final String id, final String fxml, final IAccessMode minAccessMode) throws IOException
	{
		return this.addMenu(id, fxml, minAccessMode, null);
	}

	public ApplicationController getApplicationController()
	{
		return this.applicationController;
	}

	public Object getMainController()
	{
		return this.mainController;
	}

	public void setMainController(Object mainController)
	{
		this.mainController = mainController;
	}

	/**
	 * Needs start() to have run, since the ApplicationController re-evaluates access after the
	 * mode changes.
	 */
	public void changeApplicationMode(IAccessMode mode)
	{
		this.appMode.setMode(mode);
		this.applicationController.updateAccessMode();
	}

	public void changeApplicationMode(List<? extends ICapability> capabilities)
	{
		this.appMode.setCapabilities(capabilities);
		this.applicationController.updateAccessMode();
	}

	/**
	 * The list is created on first use of a label; registering the same callable twice makes
	 * update() call it twice.
	 */
	public void registerUpdateHandler(String label, Callable<Integer> callback)
	{
		if (!this.callbacks.containsKey(label))
		{
			this.callbacks.put(label, new ArrayList<Callable<Integer>>());
		}
		ArrayList<Callable<Integer>> callbackList = this.callbacks.get(label);
		if (callbackList != null)
		{
			callbackList.add(callback);
		}
	}

	/**
	 * Calls the callbacks in registration order and ignores their results; a throwing callback is
	 * printed and the rest still run, and an unknown label does nothing.
	 */
	public void update(String label)
	{
		if (this.callbacks.containsKey(label))
		{
			for (Callable<Integer>callback : this.callbacks.get(label))
			{
				try
				{
					callback.call();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void stop() throws Exception
	{
		Log.debug("stop() sequence of fx application");
		super.stop();
		// The high-level queue is stopped before the USB thread; each stop call blocks until its
		// thread has ended.
		this.stopHighLevelQueue();
		this.stopUsbThread();
	}

	// Implicit exit with interruption of HLQ
	public void exit()
	{
		// stop() is called here because System.exit below does not go through the JavaFX
		// lifecycle; Platform.exit followed by System.exit ends the JVM even if other non-daemon
		// threads are still running.
		try
		{
			this.stop();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		Platform.exit();
		System.exit(0);
	}

	public static Popup createPopup(String message, PopupOptions options)
	{
		return new Popup(message, options);
	}

	public static Popup updatePopup(Popup popup, PopupOptions options)
	{
		// A null options value keeps the popup's current options.
		if (options != null)
		{
			popup.update(options);
		}
		return popup;
	}

	/**
	 * Position and focus are set in onShown because the popup's width and height are only known
	 * once it is shown. Example: stage x=100, width 800, popup width 200 gives x = 100 + 400 − 100
	 * = 400, centred on the stage. Focusing the first button lets the keyboard activate it at
	 * once.
	 */
	public static Popup showPopupMessage(String message, final Stage stage, PopupOptions options)
	{
		final Popup popup = Application.createPopup(message, options);
		popup.setOnShown(new EventHandler<WindowEvent>()
		{
			@Override
			public void handle(WindowEvent event)
			{
				popup.setX(stage.getX() + stage.getWidth()/2 - popup.getWidth()/2);
				popup.setY(stage.getY() + stage.getHeight()/2 - popup.getHeight()/2);
				PopupOptions options = popup.getOptions();

				if (options.buttons.size()>0)
				{
					options.buttons.get(0).requestFocus();
				}
			}
		});
		popup.show(stage);
		return popup;
	}

	public static Popup showPopupMessage(Popup popup, final Stage stage, PopupOptions options)
	{
		updatePopup(popup, options);
		// setOnShown replaces any handler from an earlier show of the same popup, so repeated
		// calls do not stack handlers.
		popup.setOnShown(new EventHandler<WindowEvent>()
		{
			@Override
			public void handle(WindowEvent event)
			{
				popup.setX(stage.getX() + stage.getWidth()/2 - popup.getWidth()/2);
				popup.setY(stage.getY() + stage.getHeight()/2 - popup.getHeight()/2);
				PopupOptions options = popup.getOptions();
				if (options.buttons.size()>0)
				{
					options.buttons.get(0).requestFocus();
				}
			}
		});
		popup.show(stage);
		return popup;
	}

	public Popup showPopupMessage(String message, PopupOptions options)
	{
		return Application.showPopupMessage(message, this.primaryStage, options);
	}

	public Popup showPopupMessage(Popup popup, PopupOptions options)
	{
		return Application.showPopupMessage(popup, this.primaryStage, options);
	}

	public Popup showPopupMessage(String message)
	{
		return this.showPopupMessage(message, new PopupOptions());
	}

	public DialogPopup showPopupConfirm(String message, Callable<Boolean> onAccept, Callable<Boolean> onCancel)
	{
		return this.showPopupConfirm(message, onAccept, onCancel, null);
	}

	public DialogPopup showPopupConfirm(String message, Callable<Boolean> onAccept, Callable<Boolean> onCancel, List<Node> nodes)
	{
		DialogPopup popup = new DialogPopup(message, onAccept, onCancel, nodes);
		// Passes null options, so the DialogPopup keeps the options it built for itself.
		this.showPopupMessage(popup, null);
		return popup;
	}

	public Popup showPopupProgress(final Popup popup, final Callable<Boolean> onCancel)
	{
		// A progress popup cannot be closed by clicking or auto-hiding; only the optional cancel
		// button or the caller can hide it.
		PopupOptions options = new PopupOptions();
		options.autoHide = false;
		options.closeOnClick = false;
		options.showProgress = true;
		Button cancelButton  = null;
		if (onCancel != null)
		{
			cancelButton = new Button("Cancel");
			cancelButton.setDefaultButton(false);
			cancelButton.setCancelButton(true);
			options.buttons.add(cancelButton);
			if (onCancel != null && cancelButton != null)
			{
				cancelButton.setOnAction(new EventHandler<ActionEvent>()
				{
					@Override
					public void handle(ActionEvent actionEvent)
					{
						if (onCancel != null)
						{
							try
							{
								// The popup is hidden even when onCancel throws, because the
								// exception is only printed.
								onCancel.call();
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
						popup.hide();
					}

				});
			}
		}
		this.showPopupMessage(popup, options);
		return popup;
	}

	public void updatePopupProgress(Popup popup, double progress)
	{
		popup.updateProgress(progress);
	}

	/**
	 * Synchronized, so file writes and both date formatters are used by one thread at a time.
	 */
	synchronized public void log(String message)
	{
		if (this.isAppLogging())
		{
			java.util.Date date = new java.util.Date();

			// logBufferFile is set before the writer is opened, so a failed open is not retried
			// and later calls only feed the GUI queue; when no data path is available, the next
			// call tries again.
			if (this.logBufferWriter == null && this.logBufferFile == null)
			{
				String appData = this.getAppDataPath();
				if (appData != null)
				{
					String logPath = appData + File.separator + "log";
					if (this.checkPath(logPath))
					{
						// The name is "App " followed by a year-month-day hour-minute-second
						// stamp, so each run gets its own file.
						this.logBufferFile = new File(logPath + File.separator + "App " + new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date()) + ".log");
						// Opens the file when it can be newly created in a writable folder or
						// already exists and is writable.
						if ((!this.logBufferFile.exists() && new File(logPath).canWrite()) || this.logBufferFile.canWrite())
						{
							try
							{
								if (this.logBufferWriter == null)
								{
									this.logBufferWriter = new BufferedWriter(new FileWriter(this.logBufferFile));
								}
							}
							catch (IOException e)
							{
								e.printStackTrace();
							}
						}
					}
				}
			}

			if (this.logBufferWriter != null)
			{
				try
				{
					this.logBufferWriter.write(this.logBufferFileDateFormat.format(date) + message + System.lineSeparator());
					// Flushed after every line, so the file stays complete even when the JVM ends
					// through System.exit.
					this.logBufferWriter.flush();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}

		    // The GUI line carries only a time-of-day stamp, while the file line also has the
		    // date.
		    this.logBufferGui.add(this.logBufferGuiDateFormat.format(date) + message);

			// runLater makes the "log" callbacks run on the FX thread whatever thread called
			// log(); each line posts its own update.
			Platform.runLater(
					new Runnable()
					{
						@Override
						public synchronized void run()
						{
							Application.this.update("log");
						}
					}
			);
		}
	}

	public String getNextGuiLogLine()
	{
		// Returns null once the queue is empty.
		return this.logBufferGui.poll();
	}

	/**
	 * Builds the command line for a new instance. A restartAs ending in ".exe" is used as-is; one
	 * ending in ".jar" becomes java + VM args + "-jar <path>"; otherwise the command is rebuilt
	 * from sun.java.command. Example: restartAs null and sun.java.command "app.jar --debug" give
	 * "\"<java.home>/bin/java\" <vm args> -jar app.jar --debug". Any failure is wrapped in an
	 * IOException.
	 */
	public static String createRestartApplicationCommand(String restartAs) throws IOException
	{
		try
		{
			/* Path to java */
			String javaBin = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";

			/* VM arguments */
			java.util.List<String> vmArguments = java.lang.management.ManagementFactory.getRuntimeMXBean().getInputArguments();
			StringBuffer vmArgsOneLine = new StringBuffer();
			for (String arg : vmArguments)
			{
				/* if it's the agent argument : we ignore it otherwise the
				 * address of the old application and the new one will be in conflict */
				if (!arg.contains("-agentlib"))
				{
					vmArgsOneLine.append(arg);
					// The trailing space lets "-jar" or "-cp" follow directly without an extra
					// separator.
					vmArgsOneLine.append(" ");
				}
			}

			/* Init the command to execute, add the vm args */
			StringBuffer cmd = new StringBuffer();
			if (restartAs != null && restartAs.endsWith(".exe"))
			{
				cmd.append(restartAs);
			}
			else
			{
				cmd.append("\"" + javaBin + "\" " + vmArgsOneLine);

				/* Program or jar file args */
				if (restartAs !=null && restartAs.endsWith(".jar"))
				{
					cmd.append("-jar " + new File(restartAs).getPath()); // = arg[0]
				}
				else
				{
					try
					{
						String[] mainCommand = System.getProperty("sun.java.command").split(" ");
						// The first token is either a jar path or a main class; the remaining
						// tokens are the program arguments.
						if (mainCommand[0].endsWith(".jar"))
						{
							/* it's a jar file */
							cmd.append("-jar " + new File(mainCommand[0]).getPath()); // = arg[0]
						}
						else
						{
							/* it's a class */
							cmd.append("-cp \"" + System.getProperty("java.class.path") + "\" " + mainCommand[0]);
						}
						/* finally add program arguments */
						for (int i = 1; i < mainCommand.length; i++)
						{
							cmd.append(" ");
							cmd.append(mainCommand[i]);
						}
					}
					catch (Exception e)
					{
						/* main command not available: fall back to the class path */
						String[] mainCommand = System.getProperty("java.class.path").split(" ");
						// If sun.java.command is unset, split() on null throws and this branch
						// runs instead.
						if (mainCommand[0].endsWith(".jar"))
						{
							/* it's a jar file */
							cmd.append("-jar " + new File(mainCommand[0]).getPath()); // = arg[0]
						}
						else
						{
							/* it's a class */
							cmd.append(mainCommand[0]);
						}
						/* finally add program arguments */
						for (int i = 1; i < mainCommand.length; i++)
						{
							cmd.append(" ");
							cmd.append(mainCommand[i]);
						}
					}
					// Only in the rebuilt-from-JVM branch is a "--restart-as=..." argument
					// appended, so the new instance receives it.
					if (restartAs != null && restartAs.startsWith("--restart-as="))
					{
						cmd.append(" ");
						cmd.append(restartAs);
					}
				}
			}

			Log.debug("Command: " + cmd.toString());
			// Needs the instance; without it the call throws, and the catch below turns that into
			// an IOException.
			Application.getInstance().log("Command: " + cmd.toString());

			return cmd.toString();
		}
		catch (Exception e)
		{
			throw new IOException("Error while trying to restart the application", e);
		}
	}

	/**
	 * The new process is started from a shutdown hook, so it launches only while this JVM is
	 * exiting. runBeforeRestart runs first, and System.exit then triggers the hook; on success
	 * this method never returns.
	 */
	public static void restartApplication(String restartCommand, Runnable runBeforeRestart) throws IOException
	{
		try
		{
			final String cmd = Application.createRestartApplicationCommand(restartCommand);

			/* Start the new VM */
			Runtime.getRuntime().addShutdownHook(new Thread()
			{
				@Override
				public void run() {
					try
					{
						// exec(String) splits on blanks only, so outside Windows the quotes would stay in the words
						Runtime.getRuntime().exec(File.separatorChar == '\\' ? cmd : cmd.replace("\"", ""));
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			});

			/* Kill the current VM */
			if (runBeforeRestart != null)
			{
				runBeforeRestart.run();
			}

			System.exit(0);
		}
		catch (Exception e)
		{
			throw new IOException("Error while trying to restart the application", e);
		}
	}

	abstract protected String getDevicePathName();

	protected boolean checkPath(String path)
	{
		// Returns true when the path exists (as a file or folder) or mkdirs created it, and false
		// only when creation failed.
		if (!new File(path).exists())
		{
			if (new File(path).mkdirs())
			{
				return true;
			}
		}
		else
		{
			return true;
		}
		return false;
	}

	public String getApplicationDirectory()
	{
		String applicationPath = new File("").getAbsolutePath();
		// Only the backslash form is stripped: a working directory like C:\Tool\app becomes
		// C:\Tool (length − 4 removes "\app").
		if (applicationPath.endsWith("\\app"))
		{
			applicationPath = applicationPath.substring(0, applicationPath.length()-4);
		}
		return applicationPath;
	}

	public String getWorkingDirectory()
	{
		return System.getProperty("user.dir");
	}

	/**
	 * On Windows the first of LOCALAPPDATA, APPDATA and USERPROFILE that exists becomes the base;
	 * names containing "OSX" use Library/Application Support and every other system uses
	 * ~/.local/share. The vendor and device folders are appended and created. Returns null when no
	 * base is found or the folders cannot be created.
	 */
	public String getAppDataPath()
	{
		String basePath = null;
		if (this.osName.contains("WIN"))
		{
			String appdata = null;
			appdata = System.getenv("LOCALAPPDATA");
			if (appdata == null || !new File(appdata).exists()) appdata = System.getenv("APPDATA");
			if (appdata == null || !new File(appdata).exists()) appdata = System.getenv("USERPROFILE");
			if (appdata != null && new File(appdata).exists())
			{
				basePath = new File(appdata).getAbsolutePath();
			}
		}
		else if (this.osName.contains("OSX"))
		{
			basePath = new File(System.getProperty("user.home") + "/Library/Application Support").getAbsolutePath();
		}
		else
		{
			basePath = new File(System.getProperty("user.home") + "/.local/share").getAbsolutePath();
		}

		if (basePath != null)
		{
			String applicationDataPath = basePath + File.separator + this.VendorPathName + File.separator + this.getDevicePathName();
			if (this.checkPath(applicationDataPath))
			{
				return applicationDataPath;
			}
		}
		return null;
	}

	public String getTempPath()
	{
		// Same vendor/device layout as the data path, but under java.io.tmpdir; the folders are
		// created as a side effect.
		String applicationTempPath = new File(System.getProperty("java.io.tmpdir")).getAbsolutePath() + File.separator + this.VendorPathName + File.separator + this.getDevicePathName();
		if (this.checkPath(applicationTempPath))
		{
			return applicationTempPath;
		}
		return null;
	}

	private static class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler
	{
		@Override
		public void uncaughtException(Thread t, Throwable e)
		{
			System.err.println("***Default exception handler*** in Thread " + t);
			e.printStackTrace(System.err);
			// Only an exception escaping the high-level queue thread is treated as an emergency
			// that closes the application after the dialog; other threads just get the dialog.
			Application.handleError(e, Application.getInstance()!=null && t.equals(Application.getInstance().getHighLevelQueue()));
		}
	}

	public static void handleError(Throwable e, boolean emergency)
	{
		Runnable whenDone = null;
		// For emergencies the dialog's close action exits, through the instance's exit() when one
		// exists so worker threads are stopped, or else directly.
		if (emergency)
		{
			whenDone = new Runnable()
			{
				@Override
				public void run()
				{
					if (Application.getInstance() != null)
					{
						Application.getInstance().exit();
					}
					else
					{
						Platform.exit();
						System.exit(0);
					}
				}
			};
		}
		Application.showErrorDialog(e, whenDone);
	}

	public static void showErrorDialog(Throwable e)
	{
		Application.showErrorDialog(e, null);
	}

	public static void showErrorDialog(final Throwable e, final Runnable onClose)
	{
		// Dialogs must be built on the FX thread; from other threads the call re-posts itself with
		// runLater.
		if (Platform.isFxApplicationThread())
		{
			// At DEBUG level the full stack trace is shown in its own window; otherwise a confirm
			// popup with the exception and its top stack frame is used.
			if (Log.isLogLevel(Log.LogLevel.DEBUG))
			{
				final StringWriter ex=new StringWriter();
				e.printStackTrace(new PrintWriter(ex));
				final Stage dia = new Stage();
				if (onClose != null)
				{
					// With an onClose action the window is modal and showAndWait blocks, so
					// onClose runs only after the user has closed it.
					dia.initModality(Modality.APPLICATION_MODAL);
				}
				BorderPane pn = new BorderPane();

				final Label ml=new Label();
				ml.setWrapText(true);
				ml.setText(ex.toString());

				ScrollPane scrollPane=new ScrollPane();
				scrollPane.setContent(ml);
				pn.setCenter(scrollPane);

				Button bo=new Button("OK");
				bo.setOnAction(new EventHandler<ActionEvent>()
					{
						@Override
						public void handle(ActionEvent e)
						{
							// Hides the window and then closes the stage.
							dia.getScene().getWindow().hide();
							dia.close();
						}
					}
				);

				HBox bots=new HBox();
				bots.getChildren().add(bo);
				pn.setBottom(bots);

				dia.setScene(new Scene(pn,600,350));
				if (onClose != null)
				{
					dia.showAndWait();
					onClose.run();
				}
				else
				{
					dia.show();
				}
			}
			else
			{
				// Accept and cancel share this callable, so onClose runs whichever button is
				// pressed.
				Callable<Boolean> complete = new Callable<Boolean>()
				{
					@Override
					public Boolean call() throws Exception
					{
						if (onClose != null)
						{
							onClose.run();
						}
						return true;
					}
				};
				// This path needs a running instance, since the popup is shown on its primary
				// stage.
				Application.getInstance().showPopupConfirm(e.toString() + "\n" + e.getStackTrace()[0].toString(), complete, complete);
			}
		}
		else {
			Platform.runLater(new Runnable()
			{
				@Override
				public void run()
				{
					Application.showErrorDialog(e, onClose);
				}
			});
		}
	}
}
