package de.talvatia.gui.fx.elements;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ObjectPropertyBase;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * @brief List of items, each with a check box (selected items) and an "only" toggle (one exclusive item)
 *
 * A user's click on a check box or toggle fires the ActionEvent of that control, which bubbles up to the
 * onAction handler of this selector. The setters change the controls without firing.
 * While an item is exclusive the check box selection is kept and comes back when exclusive mode is left.
 */
public class ListSelector<T> extends VBox {

	protected final List<T> items = new ArrayList<T>();
	protected final List<CheckBox> checkBoxes = new ArrayList<CheckBox>();
	protected final List<ToggleButton> exclusiveButtons = new ArrayList<ToggleButton>();
	protected final ToggleGroup exclusiveGroup = new ToggleGroup();

	private final ObjectProperty<EventHandler<ActionEvent>> onAction = new ObjectPropertyBase<EventHandler<ActionEvent>>() {
		@Override
		protected void invalidated() {
			setEventHandler(ActionEvent.ACTION, get());
		}

		@Override
		public Object getBean() {
			return ListSelector.this;
		}

		@Override
		public String getName() {
			return "onAction";
		}
	};

	public ListSelector()
	{
		super(4);
		// the check boxes have no meaning while an item is exclusive
		exclusiveGroup.selectedToggleProperty().addListener((o, oldToggle, newToggle) -> {
			for (CheckBox cb : checkBoxes) cb.setDisable(newToggle != null);
		});
	}

	public final ObjectProperty<EventHandler<ActionEvent>> onActionProperty() { return onAction; }
	public final void setOnAction(EventHandler<ActionEvent> value) { onAction.set(value); }
	public final EventHandler<ActionEvent> getOnAction() { return onAction.get(); }

	public void clear()
	{
		exclusiveGroup.selectToggle(null);
		exclusiveGroup.getToggles().clear();
		items.clear();
		checkBoxes.clear();
		exclusiveButtons.clear();
		getChildren().clear();
	}

	public void addItems(Collection<? extends T> newItems)
	{
		for (T item : newItems) {
			CheckBox cb = new CheckBox(String.valueOf(item));
			cb.setDisable(isActiveExclusiveMode());
			ToggleButton only = new ToggleButton("only");
			only.setToggleGroup(exclusiveGroup);
			items.add(item);
			checkBoxes.add(cb);
			exclusiveButtons.add(only);
			HBox row = new HBox(8, only, cb);
			getChildren().add(row);
		}
	}

	public boolean isEmpty()
	{
		return items.isEmpty();
	}

	public void addSelected(T item)
	{
		int i = items.indexOf(item);
		if (i >= 0) checkBoxes.get(i).setSelected(true);
	}

	public void setSelected(List<T> selected)
	{
		for (int i = 0; i < items.size(); i++) {
			checkBoxes.get(i).setSelected(selected.contains(items.get(i)));
		}
	}

	public List<T> getSelected()
	{
		List<T> selected = new ArrayList<T>();
		for (int i = 0; i < items.size(); i++) {
			if (checkBoxes.get(i).isSelected()) selected.add(items.get(i));
		}
		return selected;
	}

	public void setExclusiveItem(T item)
	{
		int i = items.indexOf(item);
		exclusiveGroup.selectToggle(i >= 0 ? exclusiveButtons.get(i) : null);
	}

	public void unsetExclusiveItem()
	{
		exclusiveGroup.selectToggle(null);
	}

	public boolean isActiveExclusiveMode()
	{
		return exclusiveGroup.getSelectedToggle() != null;
	}

	public T getExclusiveItem()
	{
		int i = exclusiveButtons.indexOf(exclusiveGroup.getSelectedToggle());
		return i >= 0 ? items.get(i) : null;
	}

	public List<T> getActiveItems()
	{
		if (isActiveExclusiveMode()) {
			List<T> active = new ArrayList<T>();
			active.add(getExclusiveItem());
			return active;
		}
		return getSelected();
	}
}
