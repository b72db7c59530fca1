/*
 * Writes exception details and long text to the Android log. Stack traces go out one line per
 * frame and exception messages as a single line, at a level chosen by a switch over LogType that
 * handles all four values. Strings over 4000 characters are split into numbered chunks. The
 * two-argument stack-trace overload uses Warn.
 */
package com.sylaro.utils;

import android.util.Log;

public class NicePrinting {

    /**
     * Each frame is written as "class.method ( file:line)". Only the frames of this exception are
     * logged, not those of its cause, and an empty stack trace logs nothing.
     */
    public static void printStackTraceToLog(String tag,Exception e, LogType level){
        StackTraceElement[] steArr = e.getStackTrace();
        for(StackTraceElement ste : steArr){
            switch (level){
                case Warn:
                    Log.w(tag,ste.getClassName() + "." + ste.getMethodName() + " ( " + ste.getFileName() + ":" + ste.getLineNumber() + ")");
                    break;
                case Error:
                    Log.e(tag,ste.getClassName() + "." + ste.getMethodName() + " ( " + ste.getFileName() + ":" + ste.getLineNumber() + ")");
                    break;
                case Info:
                    Log.i(tag,ste.getClassName() + "." + ste.getMethodName() + " ( " + ste.getFileName() + ":" + ste.getLineNumber() + ")");
                    break;
                case Debug:
                    Log.d(tag,ste.getClassName() + "." + ste.getMethodName() + " ( " + ste.getFileName() + ":" + ste.getLineNumber() + ")");
                    break;
            }
        }
    }

    public static void printStackTraceToLog(String tag,Exception e){
        printStackTraceToLog(tag,e,LogType.Warn);
    }

    public static void truncateLog(String tag,String sb){
        // Text of up to 4000 characters goes out as one info line. Anything longer is written in
        // pieces at verbose level.
        if(sb.length() > 4000) {
            Log.v(tag, "sb.length = " + sb.length());
            // Subtracting one keeps an exact multiple from adding an empty chunk. A length of 8000
            // gives 7999 / 4000 = 1, so chunks 0 and 1. A length of 8001 gives 2, and chunk 2
            // holds the last single character.
            int chunkCount = (sb.length() - 1) / 4000;     // integer division
            for (int i = 0; i <= chunkCount; i++) {
                int max = 4000 * (i + 1);
                // The last chunk runs to the end of the string, which need not be a multiple of
                // 4000.
                if (max >= sb.length()) {
                    Log.v(tag, "chunk " + i + " of " + chunkCount + ":" + sb.substring(4000 * i));
                } else {
                    Log.v(tag, "chunk " + i + " of " + chunkCount + ":" + sb.substring(4000 * i, max));
                }
            }
        } else
            Log.i(tag,sb);
    }

    /**
     * The line reads "msg: " followed by the exception message. A null message is concatenated as
     * the text "null".
     */
    public static void printExceptionToLog(String tag,Exception e,String msg,LogType logType){
        String ms = msg + ": " + e.getMessage();
        switch (logType){
            case Warn:
                Log.w(tag,ms);
                break;
            case Error:
                Log.e(tag,ms);
                break;
            case Info:
                Log.i(tag,ms);
                break;
            case Debug:
                Log.d(tag,ms);
                break;
        }

    }

    /**
     * Tipo de trazado: debug,info,warn,error
     */
    public enum LogType{
        Warn,Error,Info,Debug
    }
}
