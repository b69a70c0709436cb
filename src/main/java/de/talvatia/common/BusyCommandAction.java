/*
 * An Action that also carries a command and its integer values, fixed at construction; the three
 * constructors match Action's, passing the user object and callbacks on to it.
 */
package de.talvatia.common;

import de.talvatia.hid.ICommand;

import javafx.util.Callback;

public class BusyCommandAction extends Action {

	public final ICommand cmd;
	/**
	 * The array reference is stored as passed, so later changes made by the caller show up here.
	 */
	public final int[] cmdValues;

	public BusyCommandAction(ICommand cmd, int[] cmdValues, Object userObject, Callback<Action,Boolean> onStart) {
		super(userObject, onStart);
		this.cmd= cmd;
		this.cmdValues= cmdValues;
	}

	public BusyCommandAction(ICommand cmd, int[] cmdValues, Object userObject, Callback<Action,Boolean> onStart, Callback<Action, Boolean> onUpdate) {
		super(userObject, onStart, onUpdate);
		this.cmd= cmd;
		this.cmdValues= cmdValues;
	}

	public BusyCommandAction(ICommand cmd, int[] cmdValues, Object userObject, Callback<Action, Boolean> onStart, Callback<Action, Boolean> onUpdate, Callback<Action, Boolean> onEnd) {
		super(userObject, onStart, onUpdate, onEnd);
		this.cmd= cmd;
		this.cmdValues= cmdValues;
	}
	
}
