/*
 * Unbounded first-in, first-out list of events that also sets event-status bits in the ESR counter
 * it is given, which SCPIHandler shares.
 */
package de.talvatia.scpi;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;

public class ScpiEventQueue {
	private Queue<ISCPIEventType> errors = new LinkedList<ISCPIEventType>();

	private final AtomicInteger ESR;

	public ScpiEventQueue(AtomicInteger ESR) {
		this.ESR = ESR;
	}

	public boolean isEmpty() {
		return errors.isEmpty();
	}

	public void add(ISCPIEventType error) {
		errors.add(error);
		// ORs in bit 5 (32), bit 4 (16) or bit 2 (4), keeping earlier bits. Codes such as 0, -3xx
		// or -500 set none. The third test reduces to -499..-400.
		if (error.getNumber() > -200 && error.getNumber() <= -100) {
			// -100 to -199
			ESR.set(ESR.get() | 0b00100000);
		} else if (error.getNumber() > -300 && error.getNumber() <= -200) {
			// -200 to -299
			ESR.set(ESR.get() | 0b00010000);
		} else if ((error.getNumber() <= -400 || error.getNumber() > -300) && error.getNumber() > -500 && error.getNumber() <= -400) {
			// -400 to -499
			ESR.set(ESR.get() | 0b00000100);
		}
	}

	/**
	 * LinkedList.remove throws NoSuchElementException when the queue is empty, so check isEmpty
	 * first.
	 */
	public ISCPIEventType remove() {
		return errors.remove();
	}
}
