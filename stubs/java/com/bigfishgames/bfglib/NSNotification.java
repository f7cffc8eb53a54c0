// Stand-in for the bfglib notification: a name and an optional object, carried by NSNotificationCenter.
package com.bigfishgames.bfglib;

public class NSNotification {
    private final String name;
    private final Object object;

    private NSNotification(String name, Object object) {
        this.name = name;
        this.object = object;
    }

    public static NSNotification notificationWithName(String name, Object object) {
        return new NSNotification(name, object);
    }

    public String getName() {
        return name;
    }

    public Object getObject() {
        return object;
    }
}
