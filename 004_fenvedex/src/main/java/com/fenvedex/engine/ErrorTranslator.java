/*
 * Turns runtime exceptions raised in the engine into what callers receive, and formats errors for
 * logs and clients. translate sends user exceptions through translateUser and leaves
 * NoSuchElementException, JDO and JPA exceptions untouched. It logs every other exception as a
 * system error and passes the non-internal ones to translateOther. Both hooks return their
 * argument unchanged here and can be overridden. The static helpers build a log line, a client
 * message trimmed of internal stack frames, and a stack-trace string.
 */
package com.fenvedex.engine;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.NoSuchElementException;

import javax.jdo.JDOException;
import javax.persistence.PersistenceException;

public class ErrorTranslator extends ConfigurableObject implements Serializable {

    public ErrorTranslator(Config settings) {
        super(settings);
    }
    
    /**
     * Translate exceptions, logging the non user exceptions that are not
     * NoSuchElementException, JDOException or PersistenceException.
     */
    public RuntimeException translate(RuntimeException err) {
        if (err instanceof UserException) {
            // The base translateUser ignores the false passed as orig.
            err = translateUser((UserException)err, false);
        
        } else if (
            !(err instanceof NoSuchElementException) &&
            !(err instanceof JDOException) && 
            !(err instanceof PersistenceException)) 
        {
            context.getLogger().logSystem(err);
            // An InternalException is logged but returned as it is, never passed to
            // translateOther.
            if (!(err instanceof InternalException)) {
                err = translateOther(err);
            }
        }
        return err;
    }
        
    protected RuntimeException translateUser(UserException ex, boolean orig) {
        return ex;
    }
    
    protected RuntimeException translateOther(RuntimeException ex) {
        return ex;
    }

    
    /**
     * Log an error received from the client.
     */
    public static void logError(Throwable err, Logger logger) {
        StringBuilder buffer = new StringBuilder(256);
        buffer.append(SystemInfo.LOG_PREFIX).append(err.getMessage()); 
        if (err instanceof UserException) { 
            UserException uex = (UserException) err;
            buffer.append(" (error ").append(uex.getErrorCode()).append(")");
            logger.logUser(err);
        } else {
            logger.logSystem(err);
        }
        // printLine gets an empty string first, then the prefix-and-message line, which for a
        // UserException also ends with its error code.
        StringHelper.printLine("");
        StringHelper.printLine(buffer.toString());
    }

    /**
     * Convert the content of a server-error to client-ready message.
     * @param eex engine exception
     * @return client-ready message
     */
    public static String buildMessage(EngineException eex) {
        String trace = stackTraceOf(eex);

        UserException uex = eex.getUserException();
        // Without a user exception, the whole stack trace is the message.
        if (uex == null) return trace;
        StringBuilder message = new StringBuilder(trace.length() + 256);
        message.append(SystemInfo.LOG_PREFIX);
        
        // starts with the context expression
        String contextExpr = (String) uex.getParam("context");
        if (contextExpr != null) message.append(contextExpr);

        // add exception class name (of the superclass)
        // The superclass name is printed, not the exception's own class.
        message.append(eex.getClass().getSuperclass().getName()).append(ByteWriter.LINE_SEPARATOR);
                
        // extracting user-level message
        message.append(uex.getMessage()).append(" (error ").append(uex.getErrorCode()).append(")").append(ByteWriter.LINE_SEPARATOR);

        // pointing to the relevant section of the expression
        Integer pos = (Integer) uex.getParam("pos");
        // A position is reported only when the user exception carries a pos parameter.
        if (pos != null) {
            message.append(" (position ").append(pos);
            message.append(")");
        }

        // append the stack trace after the internal frames
        int ix;
        // The search covers only the text before the first "Caused by", or the whole trace if
        // there is none. Each marker is kept only if it lies at or past the previous one, so i4 is
        // the latest of the four found, or 0 if none is found. For example, markers at 40 and 120
        // give 120. The tail then starts after the next newline. If there is no newline, indexOf
        // gives -1 plus 1, which is 0, and the whole trace is kept.
        if ((ix = trace.indexOf("Caused by")) < 0) ix = trace.length();
        int i1 = Math.max(trace.lastIndexOf("objectdb.o.", ix), 0);
        int i2 = Math.max(trace.lastIndexOf("objectdb.error", ix), i1);
        int i3 = Math.max(trace.lastIndexOf("onObjectDBError", ix), i2);
        int i4 = Math.max(trace.lastIndexOf("newException", ix), i3);
        i4 =  trace.indexOf('\n', i4) + 1;
        message.append(StringHelper.tailFrom(trace, i4));
        
        return message.toString();
    }
    
    public static String stackTraceOf(Object ex) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
        PrintWriter writer = new PrintWriter(out);
        if (ex instanceof EngineException) {
            ((EngineException)ex).printStackTo(writer);
        } else {
            ((Throwable)ex).printStackTrace(writer);
        }
        // Closing flushes the PrintWriter, so out holds the full trace before toString decodes it
        // with the platform default charset.
        writer.close();
        
        return out.toString();        
    }
    
    public final static void assertNotNull(Object value) {
        if (value == null)  throw new IllegalArgumentException("Unexpected null argument");
    }

}
