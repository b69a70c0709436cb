/*
 * Listener interface that declares one no-argument cron() callback.
 */
package de.talvatia.application;

public interface CronListener {

	void cron();
}
