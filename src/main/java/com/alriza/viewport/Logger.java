package com.alriza.viewport;

import android.os.Bundle;
import android.util.Log;

import java.util.Set;

/**
 * This class is used to consolidate all Android logging efforts into one
 * centralized location. LOGGING_ENABLED is a compile time switch for every
 * level except info.
 */
public class Logger
{
	/**
	 * A static final constant, so when false the guarded calls compile away.
	 */
	private static final boolean LOGGING_ENABLED = true;
	
	/**
	 * Same values as the android.util.Log levels, so the two are interchangeable.
	 */
	public static final int VERBOSE = Log.VERBOSE;
	public static final int DEBUG = Log.DEBUG;
	public static final int INFO = Log.INFO;
    public static final int WARN = Log.WARN;
    public static final int ERROR = Log.ERROR;
    public static final int ASSERT = Log.ASSERT;
	
    
    
    public static int d(String tag, String msg) {
		// Stays 0 when logging is off. Otherwise it holds what Log.d returns.
		int result = 0;

		if(LOGGING_ENABLED) {
			result = Log.d(tag, msg);
		}

		return(result);
	} // end of d().

	public static int d(String tag, String msg, Throwable tr) {
		int result = 0;

		if(LOGGING_ENABLED) {
			result = Log.d(tag, msg, tr);
		}
		return(result);
	} // end of d().

    public static int e(String tag, String msg) {
		int result = 0;

		if(LOGGING_ENABLED) {
			result = Log.e(tag, msg);
		}
		return(result);
	} // end of e().

	public static int e(String tag, String msg, Throwable tr) {
		int result = 0;

		if(LOGGING_ENABLED) {
			result = Log.e(tag, msg, tr);
		}
		return(result);
	} // end of e().

	/**
	 * Info is not gated by LOGGING_ENABLED, so both info overloads always write to the log.
	 */
	public static int i(String tag, String msg) {
		return(Log.i(tag, msg));
	} // end of i().

	public static int i(String tag, String msg, Throwable tr) {
		return(Log.i(tag, msg, tr));
	} // end of i().

    /**
     * Also ungated: writes one debug line per key even when LOGGING_ENABLED is false. A null
     * bundle writes nothing.
     */
    public static void logBundle(String tag, Bundle bundle) {
        if (bundle != null) {
            Set<String> keys = bundle.keySet();

            for (String key : keys) {
                // A null value prints as the text null inside the quotes, e.g. key = "null".
                Log.d(tag, key + " = \"" + bundle.get(key) + "\"");
            }
        }
    } // end of logBundle().

	public static int v(String tag, String msg) {
		int result = 0;

		if(LOGGING_ENABLED) {
			result = Log.v(tag, msg);
		}
		return(result);
	} // end of v().

	public static int v(String tag, String msg, Throwable tr) {
		int result = 0;

		if(LOGGING_ENABLED) {
			result = Log.v(tag, msg, tr);
		}
		return(result);
	} // end of v().

    public static int w(String tag, String msg) {
		int result = 0;

		if(LOGGING_ENABLED) {
			result = Log.w(tag, msg);
		}

		return(result);
	} // end of w().

	public static int w(String tag, String msg, Throwable tr) {
		int result = 0;

		if(LOGGING_ENABLED) {
			result = Log.w(tag, msg, tr);
		}
		return(result);
	} // end of w().
} // end of Logger.
