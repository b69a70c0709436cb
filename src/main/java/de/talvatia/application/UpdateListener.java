/*
 * Callback that receives an update kind along with its AbstractData. HighLevelQueueThread keeps a
 * list of these.
 */
package de.talvatia.application;

import de.talvatia.model.AbstractData;

public interface UpdateListener {
	public void update(UpdateType updateType, AbstractData givenData);
}
