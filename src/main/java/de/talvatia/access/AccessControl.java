/*
 * Holds an access mode plus a list of capabilities and checks requirements against them.
 * hasAccess(AccessControl) passes only if this mode's number is at least the other's and every
 * capability the other holds is in this list, matched by equals through List.contains.
 */
package de.talvatia.access;

import de.talvatia.model.ICapability;

import java.util.ArrayList;
import java.util.List;

public class AccessControl {

	private IAccessMode mode;
	private List<ICapability> capabilities = new ArrayList<>();
	
	public AccessControl(IAccessMode mode){
		setMode(mode);
	}
	public IAccessMode getMode() {
		return mode;
	}
	public void setMode(IAccessMode mode) {
		this.mode = mode;
	}
	public boolean isMode(IAccessMode mode){
		return this.mode.equals(mode);
	}
	public boolean hasAccess(IAccessMode mode){
		// A higher number satisfies any lower one. For example, value 2 grants a request for 0, 1
		// or 2.
		return this.mode.getNumVal() >= mode.getNumVal();
	}

	public List<ICapability> getCapabilities() {
		return capabilities;
	}
	public void setCapabilities(List<? extends ICapability> capabilities) {
		// The list is emptied and then refilled with the given elements, so later changes to the
		// argument list do not reach this object.
		this.capabilities.clear();
		for(ICapability capability : capabilities)
			this.capabilities.add(capability);
	}
	public boolean hasCapability(ICapability capability){
		return capabilities.contains(capability);
	}
	public void addCapability(ICapability capability){
		capabilities.add(capability);
	}

	/**
	 * An empty requirement list returns true.
	 */
	public boolean hasAccess(List<? extends ICapability> capabilities){
		for(ICapability capability : capabilities)
			if(!hasCapability(capability))
				return false;
		return true;
	}
	public boolean hasAccess(AccessControl ac){
		return hasAccess(ac.getMode()) &&
				hasAccess(ac.getCapabilities());
	}
}
