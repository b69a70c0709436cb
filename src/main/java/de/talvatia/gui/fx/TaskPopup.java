/*
 * A dialog for a running task that shows only Cancel at first. setFinished swaps Cancel for OK.
 * When the given options carry their own buttons, no default buttons exist, and the null checks
 * make each step do nothing.
 */
package de.talvatia.gui.fx;

import java.util.List;
import java.util.concurrent.Callable;

import javafx.scene.Node;

public class TaskPopup extends DialogPopup {

	public TaskPopup(String title, Callable<Boolean> onOk, Callable<Boolean> onCancel, List<Node> elements)
	{
		super(title, onOk, onCancel, elements);

		if (buttonOk != null)
		{
			buttonOk.setVisible(false);
			buttonOk.setManaged(false);
		}
	}

	public TaskPopup(String title, PopupOptions options)
	{
		super(title, options);

		if (buttonOk != null)
		{
			buttonOk.setVisible(false);
			buttonOk.setManaged(false);
		}
	}

	public void setFinished() {

		if (buttonOk != null)
		{
			buttonOk.setVisible(true);
			buttonOk.setManaged(true);
		}
		if (buttonCancel != null)
		{
			buttonCancel.setVisible(false);
			buttonCancel.setManaged(false);
		}
	}
}
