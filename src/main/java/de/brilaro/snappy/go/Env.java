/*
 * Sets an environment variable for the current process by reaching Android's internal
 * libcore.io.Libcore class through reflection, reading its static os field and calling setenv on
 * that object; any failure is only logged.
 */
package de.brilaro.snappy.go;

import android.util.Log;

import java.lang.reflect.Method;

public class Env {
    public static void setVar(String key, String value) {


        try {

            Class<?> libcore = Class.forName("libcore.io.Libcore");
            if (libcore == null) {
                Log.w("Env", "Cannot find libcore.os.Libcore;");
                return;
            }

            Object instance = libcore.getField("os").get(null);


            Method setEnv = instance.getClass().getMethod("setenv", String.class, String.class, boolean.class);
            // The third argument true makes setenv overwrite a value the variable already has.
            setEnv.invoke(instance, key, value, true);
            System.out.println("setVar success");
        } catch (Exception e) {
            Log.w("Sam1", Log.getStackTraceString(e));
            Log.w("Sam1", String.valueOf(e.getMessage()));
        }
    }
}
