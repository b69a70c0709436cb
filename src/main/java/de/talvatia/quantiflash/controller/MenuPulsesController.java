/*
 * Controller for the pulses menu that adds nothing to MenuController.
 */
package de.talvatia.quantiflash.controller;

import de.talvatia.gui.fx.MenuController;

public class MenuPulsesController extends MenuController
{

}
