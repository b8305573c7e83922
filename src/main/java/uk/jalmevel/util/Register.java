/*
 * Sends click events to the Flurry analytics agent, adding an " onClick" suffix to each message;
 * events of any other type are dropped.
 */
package uk.jalmevel.util;

import com.flurry.android.FlurryAgent;

public final class Register
{
    public static void register(final String msg, final Type type)
    {
        // This compares references, so only the shared CLICK instance matches; a new Type built
        // with the same uid is ignored.
        if (type == Type.CLICK)
        {
            FlurryAgent.logEvent(msg + " onClick");
        }
    }

    /**
     * Type of the registered event.
     */
    public static final class Type
    {
        public Type(char uid)
        {
            this.uid = uid;
        }

        private char uid;

        public static final Type CLICK = new Type('\0');

        public char getUID()
        {
            return uid;
        }
    }

    /**
     * Always returns true.
     */
    public static boolean pushToServer()
    {
        return true;
    }

}
