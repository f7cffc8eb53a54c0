package com.tordazo.lifelinebase.utils;

/**
 * Callback for a chosen jump menu item, identified only by its name.
 */
public interface JumpMenuHandler {

    /**
     * Handle a selected menu option.
     * @param menuItemName name of the selected option
     */
    void handleMenuOption(String menuItemName);

}
