/*
 * Writes timestamped log lines to a file per day, filtered by a level read once from the isecachn
 * resource bundle when the class loads. The static block sets the shared enable flag, level, base
 * path and default file name. Each instance then fixes its own file base and an instance tag in
 * its constructor. The level methods check the shared flag and level and pass the message to the
 * synchronized writer, which builds the line, opens the dated file for append, writes and flushes
 * it, and closes it on every call.
 */
package com.syrorex.isecurityachn.util;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;

public class Log {

        /**
         * Holds the base path plus file name, without date or extension; getLogFile adds both on
         * each write.
         */
        private String m_sLogFile                       = "";
        private String m_sInstance                      = "";
        /**
         * Stays 0 unless a known level name is read, and in that case writeLog is false, so the
         * level checks never see 0 while logging is on.
         */
        private static int logLevel                     = 0;
        /**
         * Set to true before the keys are read, so that a missing key or an unknown level, which
         * both clear it again, leaves logging off.
         */
        private static boolean writeLog                 = false;
        private static String logFilePath               = "";
        private static String logFileName               = "";

		/**
		 * A higher number means more severe; a message is written when its own number is at least
		 * logLevel.
		 */
		static final int DEBUG = 1;
		static final int INFO = 2;
		static final int WARN = 3;
		static final int ERROR = 4;
		static final int FATAL = 5;

        static {
	            try {
	                // Any failure here, such as a missing bundle or key, lands in the catch and
	                // turns logging off for the whole process.
	                ResourceBundle properties = ResourceBundle.getBundle("isecachn");
	                writeLog = true;
	                logFilePath = properties.getString("log.file.path");
	                logFileName = properties.getString("log.file.name");
	                String sLogLevel = properties.getString("log.level");
	                if ("DEBUG".equalsIgnoreCase(sLogLevel))
		                    logLevel = DEBUG;
	                else if ("INFO".equalsIgnoreCase(sLogLevel))
		                    logLevel = INFO;
	                else if ("WARN".equalsIgnoreCase(sLogLevel))
		                    logLevel = WARN;
	                else if ("ERROR".equalsIgnoreCase(sLogLevel))
		                    logLevel = ERROR;
	                else if ("FATAL".equalsIgnoreCase(sLogLevel))
		                    logLevel = FATAL;
	                else
		                    writeLog = false;
            	} catch (Exception ex) {
	                writeLog = false;
                		System.out.println(ex);
           }
        }

        /**
         * Line shape: timestamp, " :: ", type, a tab, the thread's toString, the instance tag in
         * brackets, the function name with "()", then " -> " and the message. The lock is on this
         * instance, so calls through one Log object write one at a time.
         */
        private synchronized void writeLog (String type, String funcName, String logmsg) {
    			 //true = append file
                 BufferedWriter bw   = null;
                 try {
                     String strDay = getTimeByFormat("yyyy-MM-dd:HH.mm.ss.SSS");
	
                     String outStr = "";

                     outStr = strDay + " :: " + type + "\t" + Thread.currentThread() + "[" + this.m_sInstance 
                                   + "] " + funcName + "() -> " + logmsg + "\n";
                               
                     // The file is reopened for each line, so the date in its name is worked out
                     // again each time and a write after midnight goes to the next day's file.
                     bw = new BufferedWriter(new FileWriter(getLogFile(), true));
                     // Only at the DEBUG level is each line also echoed to standard output.
                     if (Log.logLevel == 1) System.out.print(outStr);

    					 bw.write(outStr);
	                 bw.flush();                    

		  } catch (IOException ioe) {
	                   // IO failures are printed, not thrown, so callers never receive an
	                   // exception from logging.
	                   System.out.println("isecurity writeLog():: " + ioe.toString());
		 } finally {
                     // Closing in finally releases the file even when the write or flush failed.
                     try {if (bw!=null) bw.close();}
                     catch (Exception ex) {
                         System.out.println("isecurity writeLog():: bw.close ex:" + ex.toString());
                     }
	         }
        }
        
		/**
		 * Written only when the configured level is DEBUG or INFO; for example, with WARN (3) the
		 * check 3 > 2 returns early.
		 */
		public final void info(String funcName, String logmsg) {
				if (!Log.writeLog || Log.logLevel > 2) return;
                else writeLog("INFO", funcName, logmsg);
        }

        public final void debug(String funcName, String logmsg) {
			    if (!Log.writeLog || Log.logLevel > 1) return;
                else writeLog("DEBUG", funcName, logmsg);
        } 
        
        public final void error(String funcName, String logmsg) {
			    if (!Log.writeLog || Log.logLevel > 4) return;
                else writeLog("ERROR", funcName, logmsg);
        }

        public final void warn(String funcName, String logmsg) {
			    if (!Log.writeLog || Log.logLevel > 3) return;
                else writeLog("WARN", funcName, logmsg);
        }
              
        public final void fatal(String funcName, String logmsg) {
            // logLevel is at most 5 whenever logging is on, so fatal messages are written whenever
            // logging is enabled.
            if (!Log.writeLog || Log.logLevel > 5) return;
            else writeLog("FATAL", funcName, logmsg);
        }   
               
        /**
         * A new SimpleDateFormat is built on each call, so callers on different threads never
         * share a formatter.
         */
        public static final String getTimeByFormat(String sDateFormat){
        	// 取得系統日期
        	Date day = new Date();
		 
        	// 以給定格式創建 date-time formatter
        	DateFormat DaytoStrFmt = new SimpleDateFormat(sDateFormat);
			 
        	// 以目前設定的格式回傳系統日期
        	return new String(DaytoStrFmt.format(day));
        }
               

        /**
         * Gives fourteen digits, from year down to second, with no separators.
         */
        public String getCurrentTime () {
                Date day = new Date();
                 
                // 以給定格式創建 date-time formatter
                DateFormat DaytoStrFmt = new SimpleDateFormat("yyyyMMddHHmmss");
                // 以目前設定的格式回傳系統日期
                return new String(DaytoStrFmt.format(day));
        }
        
        private void LocalTest (String testFile) {
        }      

        private final String getLogFile() {
                // For a base of "logs/app" the name becomes "logs/app-" followed by the current
                // year, month and day in yyyy-MM-dd form and ".log".
                return (m_sLogFile +  "-" + getTimeByFormat("yyyy-MM-dd") + ".log");
        }

        public Log (String sLogFile, String sInstance) {
                // Joined to logFilePath by plain concatenation, so the configured path must end
                // with a separator if it names a directory.
                m_sLogFile = logFilePath + sLogFile;
                m_sInstance = sInstance;
        }
        
        public Log (String sInstance) {
                // Uses the bundle's file name, so every instance built this way writes to the same
                // file.
                m_sLogFile = logFilePath + logFileName;
                m_sInstance = sInstance;
        }

        // -- main is used to test...
        public static void main(String[] args) {
                // Targets logFilePath + "log"; which of the four calls below write anything
                // depends on the configured level.
                Log LOG = new Log("log", "LOG");
                try {
                		// this is Method Debug 
                        LOG.debug("main", "Start of main()");
                		// this is just a log message
                		LOG.info("main", "Just testing a log message with priority set to INFO");
                		// this is just a log message
                		LOG.warn("main", "Just testing a log message with priority set to WARN");
                		// this is just a error message
                		LOG.error("main", "Just testing a log message with priority set to ERROR");                		
                } catch (Exception e) {
                        System.out.println(e.toString());
                }
        }
}
