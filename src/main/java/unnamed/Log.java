/*
 * Static logging front end over one instance created lazily through the holder class. Each call
 * checks the level threshold and that a sink is still reachable, then passes the message to that
 * sink. Levels are ordered DEBUG, INFO, ERROR, OFF, and a message passes when its level is at or
 * above the configured one.
 */
package unnamed;

import java.lang.ref.WeakReference;

public class Log
{

    public enum Level
    {
        DEBUG,
        INFO,
        ERROR,
        OFF
    }



    public static interface Sink
    {

        public void debug(String message, String tag);



        public void error(String message, String tag, Throwable throwable);



        public void error(String message, String tag);



        public void info(String message, String tag);
    }


    public static class Holder
    {

        public static final Log instance = new Log();
    }



    /**
     * Defaults to OFF, which ranks above every message level, so nothing is logged until this is
     * lowered.
     */
    public Level level = Level.OFF;

    public static Sink sink = new UploadServiceLogger();

    public WeakReference<Sink> sinkRef = new WeakReference<Sink>(sink);



    private Log()
    {
    }



    public static void error(String message, String tag)
    {
        if (isEnabled(Level.ERROR))
        {
            Holder.instance.sinkRef.get()
                    .error(message, tag);
        }
    }



    public static void error(String message, String tag, Throwable throwable)
    {
        if (isEnabled(Level.ERROR))
        {
            Holder.instance.sinkRef.get()
                    .error(message, tag, throwable);
        }
    }



    public static void info(String message, String tag)
    {
        if (isEnabled(Level.INFO))
        {
            Holder.instance.sinkRef.get()
                    .info(message, tag);
        }
    }



    public static void debug(String message, String tag)
    {
        if (isEnabled(Level.DEBUG))
        {
            Holder.instance.sinkRef.get()
                    .debug(message, tag);
        }
    }

    public static boolean isEnabled(Level level)
    {
        // Example: with level INFO, debug compares INFO to DEBUG, giving 1, so it is dropped;
        // error gives -1 and passes.
        return Holder.instance.sinkRef.get() != null && Holder.instance.level
                .compareTo(level) <= 0;
    }
}
