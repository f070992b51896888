package androidx.core.content;

import android.content.Context;

/**
 * Stand-in for androidx.core's ContextCompat (not served by the registries here): the two calls
 * the app makes, handed on to the framework.
 */
public class ContextCompat {

    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
