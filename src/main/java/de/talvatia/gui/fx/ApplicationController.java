/*
 * Main-window controller that keeps named content controllers, each bound to a parent pane, and
 * shows at most one content per pane, hiding the previous pane's content when another is shown. It
 * also builds one toggle button per menu in the main menu bar. All buttons share one toggle group,
 * and switching menus hides every menu pane before showing the chosen one. The application's left
 * pane grows to the fixed width plus the margin when something is shown there and shrinks to the
 * margin alone when it is hidden. Show and hide steps are reported to the application through
 * update, as names prefixed with "show:", "hide:" or "show-menu:".
 */
package de.talvatia.gui.fx;

import de.talvatia.access.AccessControl;

import java.util.Hashtable;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class ApplicationController extends Controller {

    /**
     * Preferred width of the left pane while it shows content. With the default margin its parent
     * gets 160 + 20 = 180.
     */
    private double fixedWidthLeftPane = 160;

    private double fixedWidthLeftMargin = 20;

    @FXML
    private Label LabelTitle;

    // Main Menu
    @FXML
    private HBox HBoxMainMenu;

    // Contents
    private Hashtable<String, Object> contents = new Hashtable<>();
    /**
     * Parent pane for each content name. addContent fills this map and contents together, so a
     * name is shown only when both maps hold an entry for it.
     */
    private Hashtable<String, Pane> contentParents = new Hashtable<>();
    /**
     * Content currently shown in each pane, at most one per pane. showContent uses it to find what
     * to hide.
     */
    private Hashtable<Pane, Object> visibleContents = new Hashtable<>();
    private Hashtable<String, MenuController> menus = new Hashtable<>();

    private MenuController baseMenu = null;


    /**
     * Shared by all menu buttons, so selecting one button deselects the others.
     */
    private ToggleGroup group = new ToggleGroup();

    public double getFixedWidthLeftPane() {

        return fixedWidthLeftPane;
    }

    public void setFixedWidthLeftPane(double fixedWidthLeftPane) {

        this.fixedWidthLeftPane = fixedWidthLeftPane;
    }

    public double getFixedWidthLeftMargin() {

        return fixedWidthLeftMargin;
    }

    public void setFixedWidthLeftMargin(double fixedWidthLeftMargin) {

        this.fixedWidthLeftMargin = fixedWidthLeftMargin;
    }

    public void setTitle(String title)
    {
        LabelTitle.setText(title);
    }

    public void addContent(Pane pane, String name, Object content)
    {
	    contents.put(name, content);
	    contentParents.put(name, pane);
    }

    public void showContent(String name)
    {
    	Pane pane = contentParents.get(name);
    	Object content = contents.get(name);
    	// Names that were never added are ignored.
    	if (pane != null && content != null) {
		    if (visibleContents.containsKey(pane))
		    {
		    	Object previous = visibleContents.get(pane);
			    if (previous != null && previous instanceof IController) {
				    ((IController) previous).getPane().setVisible(false);
			    }
		    }
		    // Recorded even when the content is not an IController; in that case no pane is shown
		    // and nothing is reported.
		    visibleContents.put(pane, content);
		    if (content instanceof IController)
		    {
			    ((IController) content).getPane().setVisible(true);
			    // Content shown in the left pane also widens it, since hideLeftPane may have
			    // shrunk it to the margin.
			    if (pane.equals(getApplication().leftPane))
			    {
				    showLeftPane();
			    }
			    getApplication().update("show:"+name);
		    }
	    }
    }

    private void showLeftPane()
    {

	    this.getApplication().leftPane.setPrefWidth(getFixedWidthLeftPane());
	    ((AnchorPane)this.getApplication().leftPane.getParent()).setPrefWidth(getFixedWidthLeftPane() + getFixedWidthLeftMargin());
    }

    private void hideLeftPane()
    {
	    getApplication().leftPane.setPrefWidth(0);
	    ((AnchorPane)getApplication().leftPane.getParent()).setPrefWidth(getFixedWidthLeftMargin());
    }

    public IController getController(String name)
    {
	    return (IController) contents.get(name);
    }

    public void hideContent(String name)
    {
    	Pane pane = contentParents.get(name);
    	Object content = contents.get(name);
    	if (pane != null && content != null)
	    {
		    // Hides only when this exact content is the one visible in its pane. If another
		    // content has since replaced it, the pane is left alone.
		    if (!visibleContents.containsKey(pane)) return;
	    	Object previous = visibleContents.get(pane);
	    	if (content.equals(previous) && previous instanceof IController)
		    {
		    	getApplication().update("hide:"+name);
		    	((IController) content).getPane().setVisible(false);
		    	if (pane.equals(getApplication().leftPane))
			    {
				    hideLeftPane();
			    }
		    	visibleContents.remove(pane);
		    }
	    }
    }

   public void showMenu(MenuController controller)
   {
       controller.getPane().setVisible(true);
       getApplication().update("show-menu:" + controller.button.getId());

	   // With no content recorded for the left pane, the pane is widened for the menu. Otherwise
	   // the content there is hidden and its entry in visibleContents stays.
	   if (!visibleContents.containsKey(getApplication().leftPane))
	   {
		   showLeftPane();
	   }
	   else
	   {
		   Object content = visibleContents.get(getApplication().leftPane);
		   if (content != null && content instanceof IController) {
			   ((IController) content).getPane().setVisible(false);
		   }
	   }
   }

    public void addMenu(String name, MenuController controller)
    {
        menus.put(name, controller);

        // The button text and id are both the menu name, and the action handler looks the menu up
        // again by its text.
        ToggleButton button = new ToggleButton(name);
        button.setId(name);
        button.setPrefHeight(26);
        button.setMinWidth(30);
        button.setSelected(false);
        button.setToggleGroup(group);
		button.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                ToggleButton source = (ToggleButton)event.getSource();
                if (source != null) {
                    // Clicking a selected toggle deselects it, so the button is reselected to keep
                    // one menu button always selected.
                    if (!source.isSelected())
                        source.setSelected(true);	// prevent disabling button
                    else switchToMenu(menus.get(source.getText()));
                }
            }
        });

        HBoxMainMenu.getChildren().add(button);

        controller.button = button;
    }

    public MenuController getBaseMenu() {

        return baseMenu;
    }

    public void setBaseMenu(MenuController baseMenu) {

        this.baseMenu = baseMenu;
        // The menu must already have been passed to addMenu, because button is only set there.
        baseMenu.button.selectedProperty().set(true);
        switchToMenu(baseMenu);
    }

    public void switchToMenu(MenuController controller)
    {
        if (controller != null)
        {
            // Hides every registered menu pane first, so only the chosen menu stays visible.
            for (MenuController controller1 : menus.values())
            {
                if (controller1.getPane().isVisible()) controller1.getPane().setVisible(false);
            }
            controller.button.setSelected(true);
            showMenu(controller);
        }
    }

    public void updateAccessMode()
    {
	    AccessControl appMode = getApplication().appMode;

	    for (MenuController controller : menus.values())
        {
        	// Menus the current mode allows get their button shown. Any other menu loses both its
        	// button and its pane.
        	if (appMode.hasAccess(controller.requiredMode))
		        toggleNode(controller.button, true);
	        else
	        {
	        	// If a denied menu is showing, the view falls back to the base menu before hiding
	        	// it. With no base menu the pane is simply hidden.
	        	if (controller.getPane().isVisible() && getBaseMenu() != null) switchToMenu(getBaseMenu());	// switch to main menu if required
	        	toggleNode(controller.button, false);
	        	controller.getPane().setVisible(false);
	        }
        }
    }
}
