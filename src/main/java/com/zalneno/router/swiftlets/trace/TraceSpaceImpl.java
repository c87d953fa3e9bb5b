/*
 * Writes trace lines for one named space to the first destination whose pattern matches the
 * predicate. Each line is a timestamp, the space name, the predicate if present and the message,
 * separated by "/", and is flushed at once.
 */
package com.zalneno.router.swiftlets.trace;

import com.zalneno.swiftlet.trace.TraceSpace;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Vector;

public class TraceSpaceImpl extends TraceSpace {
    
    /**
     * The pattern ends in "/", which separates the timestamp from the space name.
     */
    static SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S/");
    
    Vector destinations = null;
    
    public TraceSpaceImpl(String name, boolean enabled, Vector destinations)
    {
        super(name, enabled);
        this.destinations = destinations;
    }
    
    protected void setEnabled(boolean trace)
    {
        this.enabled = trace;
    }
    
    private PrintWriter getWriter(String predicate)
    {
        if (destinations == null) {
            return null;
        }
    
        TraceDestination destination;
        
        // Destinations are tried in vector order and the first match wins, so more specific
        // patterns must come earlier.
        for (int i = 0; i < destinations.size(); i++) {
            destination = (TraceDestination)(destinations.elementAt(i));
            if (destination.matches(predicate)) {
                return destination.getWriter();
            }
        }
        return null;
    }
    
    public void trace(String predicate, String objects){
        
        if (!enabled) return ;
        
        // A null predicate is looked up as "", so a pattern such as "%" still matches it, whereas
        // matches(null) would return false.
        PrintWriter writer = getWriter((predicate == null) ? "" : predicate.toString());
    
        if (writer == null) return;
    
        Calendar calendar = Calendar.getInstance();
    
        StringBuffer buffer = new StringBuffer();
        // one format for all spaces and threads: SimpleDateFormat is not thread-safe
        synchronized (fmt) {
            buffer.append(fmt.format(calendar.getTime()));
        }
        buffer.append(getSpaceName());
        buffer.append("/");
        // With space "queue", predicate "send" and objects "m1" the line is time/queue/send/m1;
        // with a null predicate it is time/queue/m1.
        if (predicate != null) {
            buffer.append(predicate.toString());
            buffer.append("/");
        } 
        buffer.append(objects);
        
        writer.println(buffer.toString());
        // Flushing each line keeps the output current even if the writer is never closed.
        writer.flush();
    }
    
    protected void closeSpaceResources()
    {
    }
}
