package uk.jalmevel.util;

import android.content.Context;
import android.os.Build;
import android.widget.Toast;

/**
 * Fairly simple class just to help debug the application.
 */
public final class Debug
{
    // final so they become #ifdef style
    public static final boolean   isDebug = false;

    /**
     * Compile-time constant like isDebug, so code guarded by it is dropped from the build while it
     * stays false.
     */
    public static final boolean   isInternalDebug = false;

    public static int getSDK()
    {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Debug logging hook; does nothing in this build.
     */
    public static void e(final String msg)
    {
    }

    /**
     * Debug logging hook; does nothing in this build.
     */
    public static void i(final String msg)
    {
    }

    /**
     * Debug logging hook; does nothing in this build.
     */
    public static void d(final String msg)
    {
    }

    /**
     * Debug logging hook; does nothing in this build.
     */
    public static void d(final Object... msg)
    {
    }

    /**
     * Debug logging hook; does nothing in this build.
     */
    public static void d(final String... msg)
    {
    }

    /**
     * Public method to display a toast, which is called in the NYI view.
     * 
     * @param context
     */
    public static void nyi(Context context)
    {
        // Must run on a thread with a Looper, normally the main thread, or the toast cannot be
        // shown.
        Toast.makeText(context, "Coming Soon", Toast.LENGTH_SHORT).show();
    }
}
