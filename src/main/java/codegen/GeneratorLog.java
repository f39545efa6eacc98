/*
 * On the first getInstance call, writes the output of the shared logger field to a log file in the
 * user's home directory, after removing the root logger's console handler when it is the first
 * handler.
 */
package codegen;

import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class GeneratorLog {
	
	public static final Logger logger = Logger.getLogger("Sinelabore log");
    static FileHandler fileHandler;  
    
    private static GeneratorLog instance = null;
    
    public static GeneratorLog getInstance() {
    	
    	if( instance == null) {
    		configureLogFile();
    		instance = new GeneratorLog();
    	}
    	return instance;
    }
    
    private static void configureLogFile() {
    	
    	// remove the default console handler
        Logger mylogger = Logger.getLogger("");
        Handler[] hs = mylogger.getHandlers();
        // Only the first root handler is examined, and the code assumes the root logger has at
        // least one handler.
        if (hs[0] instanceof ConsoleHandler) {
           mylogger.removeHandler(hs[0]);
        }

        // direct logging to my file
        try {  
            // This block configure the logger with handler and formatter  
            fileHandler = new FileHandler( System.getProperty("user.home") 
        			+ System.getProperty("file.separator")+ "statewright.log" );
            // Errors while opening the file are printed and not rethrown, so getInstance still
            // returns an instance that has no file handler.
            logger.addHandler(fileHandler);
            SimpleFormatter formatter = new SimpleFormatter();  
            fileHandler.setFormatter(formatter);  

        } catch (Exception e) {  
            e.printStackTrace();  
        } 
    }

}
