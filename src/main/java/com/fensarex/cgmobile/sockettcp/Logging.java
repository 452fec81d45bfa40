/*
 * Logs the message and throwable at SEVERE to the java.util.logging Logger named by klass, after a
 * fixed verbose line to the Android log.
 */
package com.fensarex.cgmobile.sockettcp;

import android.util.Log;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Logging {

		private String TAG = "Logging";

		public static void Error(String klass, String str, Throwable e)
		{
			Log.v("Logging","function start_tcp");
			Logger logger = Logger.getLogger(klass);
			logger.log(Level.SEVERE, str, e);
		}

}
