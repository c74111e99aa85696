/*
 * Appends timestamped text lines to a trace file in the user's home directory, opening and closing
 * the file on every call. Class loading first builds the singleton, whose constructor deletes the
 * old file unless log4j appending is enabled. The static block then writes version and JVM details
 * and may ask for confirmation and exit. The Exception and Error overloads add stack traces
 * through ex2str. tracetime pairs calls by timer id to log elapsed milliseconds.
 */
package com.belvadex.core.lib;

import com.belvadex.core.gui.GUI;
import com.belvadex.core.lib.utils.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** 
 * Esta librería pretende ser la forma homogénea de tracear información. 
 * 
 */
public final class Tracer {
	
    /**
     * These are read once when the class loads; LINE_SEPARATOR ends every written line and
     * FILE_SEPARATOR joins the home directory to the file name.
     */
    private static final String FILE_ENCODING = System.getProperty("file.encoding");
    private static final String FILE_SEPARATOR = System.getProperty("file.separator");
    private static final String JAVA_CLASS_PATH  = System.getProperty("java.class.path");
    private static final String JAVA_CLASS_VERSION  = System.getProperty("java.class.version");
    private static final String JAVA_VENDOR  = System.getProperty("java.vendor");
    private static final String JAVA_VERSION  = System.getProperty("java.version");
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");
    private static final String OS_ARCH  = System.getProperty("os.arch");
    private static final String OS_NAME  = System.getProperty("os.name");
    private static final String USER_HOME = System.getProperty("user.home");
    private static final String LOG_FILE_NAME = ".idazki-desktop-trace.txt";     
    /**
     * For a home of /home/u and separator "/", this gives /home/u/.idazki-desktop-trace.txt.
     */
    private static final String LOG_FILE_PATH = USER_HOME+FILE_SEPARATOR+LOG_FILE_NAME;    
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
    /**
     * This is initialized before the static block below runs, so the previous file is deleted
     * before the header lines are written. Placed after the block, it would wipe those lines.
     */
    private static Tracer INSTANCE = new Tracer();
    
    /** una traza de tiempos */
    private Map<String,Long> timerMap;
    
    static{    	
    	Runtime runtime = Runtime.getRuntime();    	
    	long freeMemory = runtime.freeMemory();
    	long maxMemory = runtime.maxMemory();
    	
    	trace("IZENPELIB Core Version is "+Parameter.VERSION);
    	trace("IZENPELIB Core Tag is "+Parameter.TAG);
    	trace("IS_DISTRIBUIBLE: "+Parameter.VERSION_HAS_SUPPORT);
    	trace("TIME: "+ Calendar.getInstance().getTime());                 
        trace("JAVA SYSTEM os.name="+OS_NAME);
        trace("JAVA SYSTEM os.arch="+OS_ARCH);
    	trace("JAVA SYSTEM java.vendor="+JAVA_VENDOR);
        trace("JAVA SYSTEM java.version="+JAVA_VERSION);
        trace("JAVA SYSTEM java.class.version="+JAVA_CLASS_VERSION);
        trace("JAVA SYSTEM file.encoding="+FILE_ENCODING);
        trace("JAVA RUNTIME freeMemory="+freeMemory);
        trace("JAVA RUNTIME maxmem="+maxMemory);
        
        // Declining exits the JVM with status 0 during class initialization, so the first use of
        // Tracer anywhere can end the program.
        if (!Parameter.VERSION_HAS_SUPPORT){
        	boolean confirmDialog= GUI.confirmDialog("Esta version "+Parameter.VERSION+" es experimental y puede producir resultados incorrectos, continuar?", false);
        	if (!confirmDialog){
        		Tracer.trace("No se desea usar una version experimental. Se finaliza la ejecución.");
        		System.exit(0);
        	}
        }
    }

    /** lo borramos si no se usa log4j como appender*/
    private Tracer(){
    	timerMap = new HashMap<String,Long>();
        try {
			// Any exception from the check or the delete is ignored, and the delete result is not
			// checked. If the delete fails, new lines are appended to the old content.
			if (!Utils.isLog4jAppendEnabled()){
			    File traceFile = new File(LOG_FILE_PATH);
			    traceFile.delete();
			}			
		} catch (Exception e) {			
		}
    }
    
    /** simple impresion de una traza */
    public static synchronized void trace(String msg){
    	try{
	    	Date nowDate = Calendar.getInstance().getTime();
	    	String nowString = DATE_FORMAT.format(nowDate);
	    	String parsedMessage = nowString + " - " + msg;    	        	
	        // Append mode adds each line at the end of the file. Any failure is swallowed
	        // silently, so that message is lost.
	        FileWriter fileWriter = new FileWriter (LOG_FILE_PATH, true);	
	        BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
	        bufferedWriter.write(parsedMessage+LINE_SEPARATOR);
	        bufferedWriter.close();
    	}catch(Exception e){}
    }
    
    /** simple impresion de una traza que incluya una excepción*/
    public static void trace(String msg, Exception e2trace){    	
    	// If e2trace is null, ex2str hits a NullPointerException inside its own try and returns
    	// "unable to get trace", so this call still writes a line.
    	trace(msg+" "+ex2str(e2trace));
    }

    /** simple impresion de una traza que incluya un error 
     */    
    public static void trace(String msg, Error e2trace){
    	trace(msg+" "+ex2str(e2trace));    			
    }
    
    /** impresion de una traza que incluya el tiempo de ejecución
     * @param timerId es el id del timer. indspensable para poder calcular los distintos tiempos
     */
    public static void tracetime(String msg, String timerId){
    	Map<String,Long> timerMap= INSTANCE.timerMap;    	
    	final long now = Calendar.getInstance().getTimeInMillis();   
    	// Calls alternate per id. For example, at 1000 ms tracetime("load","a") logs "load (W
    	// timer_id a)" and stores 1000. At 1250 ms it logs "(timer_id_a=250ms)" and removes the
    	// id, so a third call starts a new timer.
    	if (timerMap.containsKey(timerId)){
    		final long before = timerMap.get(timerId);
    		final long diff = now - before;
    		Tracer.trace(msg+" (timer_id_"+timerId+"="+diff+"ms)");
    		timerMap.remove(timerId);
    	}else{
    		Tracer.trace(msg+" (W timer_id "+timerId+")");
    		timerMap.put(timerId,now);
    	}
    }
    
    
    /* METODO QUE DEVUELVE UN ERROR EN STRING */
    public static String ex2str(Error e) {         
         try {  
             StringWriter sw = new StringWriter();  
              PrintWriter pw = new PrintWriter(sw);  
              e.printStackTrace(pw);  
              return sw.toString();
         }
         catch(Exception ex){         	
 	        return "unable to get trace";
         }        
    }
    
    /** Devuelve una excepción en String; si no tiene mensaje y es una InvocationTargetException se usa la excepción destino */
    public static String ex2str(Exception e) {       
         try {         
	         StringWriter sw = new StringWriter();  
	         PrintWriter pw = new PrintWriter(sw);
		     // The wrapped target's trace is used only when the message is null, e is an
		     // InvocationTargetException and its target is an Exception. A null target or an Error
		     // target prints the wrapper instead.
		     String msg = e.getMessage();
		     if (msg != null) {			 	
		         e.printStackTrace(pw);
		     }
		     else if (e instanceof InvocationTargetException) {
		         Throwable target = ((InvocationTargetException) e).getTargetException();
		         if (target instanceof Exception) {
				    target.printStackTrace(pw);
		         } 
		         else {
				 	e.printStackTrace(pw);
		         }
		     }
		     else {
		         e.printStackTrace(pw);
		     }
		    return sw.toString();
        }
        catch(Exception ex2){         	
	        return "unable to get trace";
        }
    }

   
}
