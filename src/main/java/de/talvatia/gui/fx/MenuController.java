/*
 * Base for menu controllers. Each one carries the access mode needed to show it and the toggle
 * button that addMenu assigns.
 */
package de.talvatia.gui.fx;

import de.talvatia.access.AccessControl;
import de.talvatia.access.AccessMode;

import javafx.scene.control.ToggleButton;

public abstract class MenuController extends Controller {

    public AccessControl requiredMode = new AccessControl(AccessMode.USER);

    public ToggleButton button;
}
