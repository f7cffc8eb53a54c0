package com.tordazo.lifelineengine;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Small objects (JSON text, in practice) kept as Java-serialised files in the app's files dir.
 */
public class FileCache {

    public static void writeObject(Context context, String key, Object object) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(key, Context.MODE_PRIVATE))) {
            out.writeObject(object);
        }
    }

    public static Object readObject(Context context, String key) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(key))) {
            return in.readObject();
        }
    }
}
