// Stand-in for the bfglib notification bus: observers registered by method name receive matching notifications on the main looper.
package com.bigfishgames.bfglib;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NSNotificationCenter {
    private static final String TAG = "NSNotificationCenter";
    private static final NSNotificationCenter defaultCenter = new NSNotificationCenter();

    private final List<Registration> registrations = new ArrayList<>();

    private static class Registration {
        final Object observer;
        final String methodName;
        final String name;
        final Object object;

        Registration(Object observer, String methodName, String name, Object object) {
            this.observer = observer;
            this.methodName = methodName;
            this.name = name;
            this.object = object;
        }

        /** A null name or object in the registration matches any. */
        boolean matches(NSNotification notification) {
            return (name == null || name.equals(notification.getName()))
                    && (object == null || object == notification.getObject());
        }
    }

    public static NSNotificationCenter defaultCenter() {
        return defaultCenter;
    }

    /** The same observer, method and name are registered once, however often this is called. */
    public synchronized void addObserver(Object observer, String methodName, String name, Object object) {
        for (Registration r : registrations) {
            if (r.observer == observer && r.methodName.equals(methodName) && TextUtils.equals(r.name, name)) {
                return;
            }
        }
        registrations.add(new Registration(observer, methodName, name, object));
    }

    public synchronized void removeObserver(Object observer) {
        removeObserver(observer, null, null);
    }

    /** Drops the observer's registrations for that name (any name if null) and object (any if null). */
    public synchronized void removeObserver(Object observer, String name, Object object) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration r = it.next();
            if (r.observer == observer && (name == null || name.equals(r.name)) && (object == null || object == r.object)) {
                it.remove();
            }
        }
    }

    public void postNotification(final NSNotification notification, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                deliver(notification);
            }
        }, delayMillis);
    }

    private void deliver(NSNotification notification) {
        List<Registration> matching = new ArrayList<>();
        synchronized (this) {
            for (Registration r : registrations) {
                if (r.matches(notification)) {
                    matching.add(r);
                }
            }
        }
        for (Registration r : matching) {
            synchronized (this) {
                // An earlier observer may have removed this one.
                if (!registrations.contains(r)) {
                    continue;
                }
            }
            Method method;
            try {
                method = r.observer.getClass().getMethod(r.methodName, NSNotification.class);
            } catch (NoSuchMethodException e) {
                Log.w(TAG, r.observer.getClass().getName() + " has no public " + r.methodName + "(NSNotification) for " + notification.getName());
                continue;
            }
            try {
                method.setAccessible(true);
                method.invoke(r.observer, notification);
            } catch (IllegalAccessException e) {
                Log.w(TAG, "Cannot call " + r.methodName + " for " + notification.getName(), e);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new RuntimeException(cause);
            }
        }
    }
}
