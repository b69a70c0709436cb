/*
 * Runs one background loop that owns a UsbDevice. While disconnected, it scans serial numbers and
 * connects to the first one that succeeds. While connected, each pass reads at most one in report,
 * sends at most one queued out report, and checks the link after a second of silence. Incoming
 * bytes become report objects through the report-ID-to-class table and go to the in-report
 * listeners. Sent reports that expect an answer wait in answerWaitList under the answer's
 * identity. A matching in report fires onSuccess, and a type 1 event that names the request fires
 * onError.
 */
package de.talvatia.hid;

import de.talvatia.application.Log;
import de.talvatia.bootloader.hid.ReadDumpInReport;
import de.talvatia.bootloader.hid.WriteFirmwareDataInReport;
import de.talvatia.bootloader.hid.WriteFirmwareDataOutReport;
import de.talvatia.gui.fx.Application;
import de.talvatia.quantiflash.hid.GetParamInReport;
import de.talvatia.quantiflash.hid.GetParamOutReport;
import de.talvatia.quantiflash.hid.GetSetParameter;
import de.talvatia.quantiflash.hid.ReadShapeDataInReport;
import de.talvatia.quantiflash.hid.ReadShapeDataOutReport;
import de.talvatia.quantiflash.hid.WriteShapeDataInReport;
import de.talvatia.quantiflash.hid.WriteShapeDataOutReport;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class USBThread extends Thread {

	private final UsbDevice device;

	/**
	 * Maps a report ID byte to its class. The classes need a no-argument constructor, because
	 * registerReportClass(Class) and receiveInReport create them with newInstance.
	 */
	private final Hashtable<Byte, Class<? extends Report>> reportClasses = new Hashtable<Byte, Class<? extends Report>>();

	/**
	 * Synchronized lists. Loops over them lock the list itself, as iteration over a synchronized
	 * list requires.
	 */
	private final List<InReportListener> inReportListeners = Collections.synchronizedList(new ArrayList<InReportListener>());

	private final List<ConnectListener> connectListeners = Collections.synchronizedList(new ArrayList<ConnectListener>());

	/**
	 * Fair queues of up to 32768 reports each; sendOutReport blocks once the out queue is full.
	 */
	private final BlockingQueue<InReport> inReports = new ArrayBlockingQueue<InReport>(32768, true);
	private final BlockingQueue<OutReport> outReports = new ArrayBlockingQueue<OutReport>(32768, true);

	/**
	 * Zero means no limit on pending answers. A positive value stops sending while that many
	 * answers are pending, and it also makes every successfully sent report wait for an answer.
	 */
	private int answerWaitListMaxSize = 0;
	/**
	 * Pending out reports keyed by the identity string of the answer they expect. A second report
	 * expecting the same identity replaces the first, so only one request per identity can be
	 * matched.
	 */
	private final Hashtable<String, OutReport> answerWaitList = new Hashtable<String, OutReport>();

	/**
	 * Time of the last read or send. After more than timeoutConnectionCheck milliseconds without
	 * either, run asks the device to check the connection.
	 */
	private long lastTransferTimestamp = 0;
	private final long timeoutConnectionCheck = 1000;

	/**
	 * GetParam reports with these keys are left out of the application log in both directions.
	 */
	private EnumSet<GetSetParameter> notLoggedParameters = EnumSet.of(
		GetSetParameter.BATTERY_CHARGE_STATE,
		GetSetParameter.BATTERY_VOLTAGE,
		GetSetParameter.BATTERY_REMAINING_CAPACITY,
		GetSetParameter.BATTERY_TEMPERATURE,
		GetSetParameter.BATTERY_CURRENT,
		GetSetParameter.BATTERY_REMAINING_TIME,
		GetSetParameter.CURRENT_FL,
		GetSetParameter.CURRENT_TR,
		GetSetParameter.FEEDBACK_FL,
		GetSetParameter.CPU_TEMPERATURE,
		GetSetParameter.CPU_VREF,
		GetSetParameter.FEEDBACK_PEAK);

	/**
	 * USBThread Constructor
	 *
	 */
	public USBThread(UsbDevice device) {
		this.device = device;
		setName(this.getClass().getSimpleName());
	}

	public UsbDevice getDevice() {
		return device;
	}

	public synchronized int getAnswerWaitListMaxSize() {
		return answerWaitListMaxSize;
	}

	public synchronized void setAnswerWaitListMaxSize(int answerWaitListMaxSize) {
		this.answerWaitListMaxSize = answerWaitListMaxSize;
	}

	public void registerReportClass(Class<? extends Report> clazz) {
		// Creates one instance only to read its report ID. On failure the stack trace is printed
		// and nothing is registered. A later class with the same ID replaces the earlier one.
		try {
			Report report = clazz.newInstance();
			reportClasses.put(report.getReportID(), clazz);
		} catch (InstantiationException | IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	public void registerReportClass(Report report) {
		reportClasses.put(report.getReportID(), report.getClass());
	}

	public void unregisterReportClass(Report report) {
		// Removes whatever class is registered under this report's ID, even if it is a different
		// class.
		reportClasses.remove(report.getReportID());
	}

	public void unregisterAllReportClasses() {
		reportClasses.clear();
	}

	public synchronized void addInReportListener(InReportListener listener) {
		inReportListeners.add(listener);
	}

	public synchronized void removeInReportListener(InReportListener listener) {
		if (inReportListeners.contains(listener)) {
			inReportListeners.remove(listener);
		}
	}

	public synchronized void addConnectListener(ConnectListener listener) {
		connectListeners.add(listener);
	}

	/*
	 * Receive In Report from USB
	 */
	@SuppressWarnings("unchecked")
	private InReport receiveInReport(ByteBuffer buffer) throws InterruptedException {
		// Returns null when the ID is not registered, when it maps to a class that is not an
		// InReport, or when instantiation fails.
		byte reportID = buffer.get();

		if (reportClasses.containsKey(reportID)) {
			@SuppressWarnings("rawtypes")
			Class clazz = reportClasses.get(reportID);
			if (InReport.class.isAssignableFrom(clazz)) {
				try {
					InReport inReport = (InReport) clazz.newInstance();
					// The ID byte has already been consumed, and compact() shifts the payload to
					// index 0, so report classes parse from their first field.
					inReport.handleBuffer(buffer.compact());

					if (inReport instanceof EventInReport) {
						EventInReport eventInReport = (EventInReport) inReport;
						// Type 1 events carry a copy of an out report in their data: byte 0 is its
						// report ID and the rest is its payload. It is rebuilt here so run can
						// find the pending request it belongs to.
						if (eventInReport.getEventType() == 0x01) {
							ByteBuffer extData = ByteBuffer.wrap(eventInReport.getData());
							byte outReportID = extData.get();

							if (reportClasses.containsKey(outReportID)) {
								@SuppressWarnings("rawtypes")
								Class outClazz = reportClasses.get(outReportID);
								if (OutReport.class.isAssignableFrom(outClazz)) {
									try {
										OutReport outReport = (OutReport) outClazz.newInstance();
										// extractBuffer copies the bytes after the ID, and
										// handleBuffer clears the copy so parsing starts at its
										// first byte.
										outReport.handleBuffer(outReport.extractBuffer(extData));
										eventInReport.setOutReport(outReport);
									} catch (InstantiationException | IllegalAccessException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}

					// Multi-packet transfers log only their first packet: packet 0, or the dump
					// whose pos equals start. Listed GetParam keys are not logged at all.
					if (inReport instanceof WriteShapeDataInReport) {
						if (((WriteShapeDataInReport) inReport).getPacket() == 0x0000) {
							Application.getInstance().log("First of In Reports: " + inReport.toString());
						}
					} else if (inReport instanceof ReadShapeDataInReport) {
						if (((ReadShapeDataInReport) inReport).getPacket() == 0x0000) {
							Application.getInstance().log("First of In Reports: " + inReport.toString());
						}
					} else if (inReport instanceof GetParamInReport) {
						if (!notLoggedParameters.contains(((GetParamInReport) inReport).getKey())) {
							Application.getInstance().log("In Report: " + inReport.toString());
						}
					} else if (inReport instanceof WriteFirmwareDataInReport) {
						if (((WriteFirmwareDataInReport) inReport).getPacket() == 0x0000) {
							Application.getInstance().log("First of In Reports: " + inReport.toString());
						}
					} else if (inReport instanceof ReadDumpInReport) {
						if (((ReadDumpInReport) inReport).pos == ((ReadDumpInReport) inReport).start) {
							Application.getInstance().log("First of In Reports: " + inReport.toString());
						}
					} else if (inReport instanceof EventInReport) {
						Application.getInstance().log("Event In Report: " + inReport.toString());
					} else {
						Application.getInstance().log("In Report: " + inReport.toString());
					}

					// Listeners run on this thread before the report is matched against pending
					// requests. An InterruptedException thrown by a listener ends the run loop.
					synchronized (inReportListeners) {
						for (InReportListener listener : inReportListeners) {
							listener.incomming(inReport);
						}
					}

					return inReport;
				} catch (InstantiationException | IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}

		return null;
	}

	/*
	 * Send Out Report to USB
	 */
	public synchronized void sendOutReport(OutReport outReport) {
		// Only queues the report; run sends it later on its own thread. If interrupted while the
		// queue is full, the report is dropped and the trace printed.
		try {
			outReports.put(outReport);
		} catch (InterruptedException e) {
			System.err.println("Out Report Exception");
			e.printStackTrace();
		}
	}

	private void do_disconnect() {
		// Drops every pending answer and queued report without calling their callbacks, then tells
		// the connect listeners.
		answerWaitList.clear();
		inReports.clear();
		outReports.clear();

		synchronized (connectListeners) {
			for (ConnectListener listener : connectListeners) {
				listener.disconnect();
			}
		}

	}

	/*
	 * USB Thread
	 */
	@Override
	public void run() {
		// Each connected pass reads, then sends, then checks the link. Exceptions other than
		// interruption are reported and the loop continues.
		while (!isInterrupted()) {
			try {

				if (device.isConnected()) {
					// Message Transfer
					boolean receiveIn = false;
					boolean sendOut = false;

					ByteBuffer buffer = device.read(10);
					// Connection is tested again after the read; if the device is gone,
					// do_disconnect resets all state.
					if (device.isConnected()) {
						if (buffer != null) {
							lastTransferTimestamp = System.currentTimeMillis();
							receiveIn = true;
							buffer.clear();

							// Hex dump for the trace log, 16 bytes per line with an extra space
							// after each 8. It consumes the whole capacity, so the buffer is
							// cleared again before parsing.
							String s = "";
							for (int i = 0; i < buffer.capacity(); i++) {
								s += String.format("%02X ", buffer.get());
								if ((i + 1) % 16 == 0) {
									s += "\n";
								} else if ((i + 1) % 8 == 0) {
									s += " ";
								}
							}
							Log.trace("In:\n" + s);
							buffer.clear();

							InReport inReport = receiveInReport(buffer);
							if (inReport != null) {

								String inReportIdentity = inReport.getReportIdentity();
								// Matching is by equal strings. An IdentifyOutReport expects "3",
								// which IdentifyInReport also returns, so the reply removes the
								// pending entry and calls onSuccess.
								if (!answerWaitList.isEmpty() && answerWaitList.containsKey(inReportIdentity)) {
									// Answer Ready... continue Operation
									OutReport outReport = answerWaitList.get(inReportIdentity);
									answerWaitList.remove(inReportIdentity);

									if (outReport.getOnSuccess() != null) {
										outReport.getOnSuccess().call(outReport, inReport);
									}

								} else if (inReport instanceof EventInReport) {
									// Event Report while transfer failed or
									// cancelled
									EventInReport eventInReport = ((EventInReport) inReport);
									Application.getInstance().log("EVENT: " + eventInReport.toString());

									// A type 1 event whose embedded out report expects a
									// still-pending answer counts as a failure of that request.
									// The stored report replaces the rebuilt copy, leaves the wait
									// list and gets onError with the event.
									if (eventInReport.getEventType() == 0x01) {

										OutReport outReport = eventInReport.getOutReport();
										if (outReport != null) {
											String inReportIdentity2 = outReport.getInReportIdentity();

											if (!answerWaitList.isEmpty() && answerWaitList.containsKey(inReportIdentity2)) {
												// Pending request failed... call
												// error handler
												outReport = answerWaitList.get(inReportIdentity2);
												eventInReport.setOutReport(outReport);
												answerWaitList.remove(inReportIdentity2);

												if (outReport.getOnError() != null) {
													outReport.getOnError().call(outReport, inReport);
												}
											}
										}
									}
								}
							}
						}
					} else {
						// disconnected, while receiving
						do_disconnect();
					}
					if (device.isConnected()) {

						// Sends only when the queue is non-empty and, if a limit is set, fewer
						// answers than the limit are pending. With limit 1, the next report waits
						// until the current answer or error event arrives.
						if (!outReports.isEmpty() && (answerWaitListMaxSize == 0 || answerWaitList.size() < answerWaitListMaxSize)) {
							OutReport outReport = outReports.poll();
							if (outReport != null) {
								lastTransferTimestamp = System.currentTimeMillis();
								boolean success = device.transferReport(outReport);

								// Parks the report only after a successful transfer, and only if a
								// callback is set or a limit is active; otherwise no answer is
								// awaited.
								if ((answerWaitListMaxSize > 0 || outReport.getOnSuccess() != null || outReport.getOnError() != null) && success) {
									answerWaitList.put(outReport.getInReportIdentity(), outReport);
								}

								sendOut = true;

								Log.debug("Out Report: " + outReport.toString());

								// Out reports always go to the debug log. The application log gets
								// them only when app logging is on, with the same filtering as for
								// in reports.
								if (Application.getInstance().isAppLogging()) {
									if (outReport instanceof WriteShapeDataOutReport) {
										if (((WriteShapeDataOutReport) outReport).getPacket() == 0x0000) {
											Application.getInstance().log("First of Out Reports: " + outReport.toString());
										}
									} else if (outReport instanceof ReadShapeDataOutReport) {
										if (((ReadShapeDataOutReport) outReport).getPacket() == 0x0000) {
											Application.getInstance().log("First of Out Reports: " + outReport.toString());
										}
									} else if (outReport instanceof GetParamOutReport) {
										if (!notLoggedParameters.contains(((GetParamOutReport) outReport).getKey())) {
											Application.getInstance().log("Out Report: " + outReport.toString());
										}
									} else if (outReport instanceof WriteFirmwareDataOutReport) {
										if (((WriteFirmwareDataOutReport) outReport).getPacket() == 0x0000) {
											Application.getInstance().log("First of Out Reports: " + outReport.toString());
										}
									} else {
										Application.getInstance().log("Out Report: " + outReport.toString());
									}
								}
							}
						}
					}
					// Idle passes check the link at most once per timeoutConnectionCheck, because
					// the timestamp is reset before each check.
					if (device.isConnected() && !receiveIn && !sendOut) {
						if (System.currentTimeMillis() - lastTransferTimestamp > timeoutConnectionCheck) {
							lastTransferTimestamp = System.currentTimeMillis();
							if (!device.checkConnection()) {
								do_disconnect();
							}
						}
					}

				} else {
					// Tries each found serial in order. The first successful connect notifies the
					// connect listeners and ends the search; if none succeeds, the thread sleeps a
					// second before scanning again.
					List<String> scan = device.scanDevices();
					if (scan != null && !scan.isEmpty()) {
						for (String s : scan) {
							Log.debug("try connect serial " + s);
							boolean success = device.connect(s);
							if (success) {
								synchronized (connectListeners) {
									for (ConnectListener listener : connectListeners) {
										listener.connect();
									}
								}

								break;
							}
						}
						if (!device.isConnected()) {
							// nothing found
							sleep(1000);
						}
					} else {
						sleep(1000);
					}
				}
			} catch (InterruptedException e) {
				// Interruption ends the thread through break, including an interruption during
				// sleep, which clears the interrupted flag.
				System.err.println("USBThread Interrupted Exception");
				e.printStackTrace();
				break;
			} catch (Exception e) {
				System.err.println("USBThread Exception");
				e.printStackTrace();
				// Other exceptions, including ones thrown by callbacks or listeners, go to the
				// application's handler and the loop keeps running.
				Application.handleError(e, false);
			}
		}
	}

}
