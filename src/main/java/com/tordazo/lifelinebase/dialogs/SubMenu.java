package com.tordazo.lifelinebase.dialogs;

/**
 * Base class of a menu that appears within the main menu
 */
abstract class SubMenu {

    /**
     * Renders the current submenu in the parent menu
     */
    public abstract void renderMenu();

    /**
     * Dismisses the menu and removes it
     */
    public abstract void dismissMenu();
}
