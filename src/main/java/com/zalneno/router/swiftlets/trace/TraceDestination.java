/*
 * Pairs a LIKE pattern with the writer that receives matching trace lines. Each accessor and
 * matches is synchronized on the instance, so the pattern or writer can be swapped while other
 * threads test matches.
 */
package com.zalneno.router.swiftlets.trace;

import com.zalneno.tools.sql.LikeComparator;

import java.io.PrintWriter;

class TraceDestination {
    
    /**
     * Pattern in SQL LIKE syntax, compared against incoming predicates.
     */
    String predicate;
    PrintWriter writer;
    
    TraceDestination(String predicate, PrintWriter writer) {
        
        this.predicate = predicate;
        this.writer = writer;
    }
    
    synchronized String getPredicate() {
    
        return this.predicate;
    }
    
    synchronized void setPredicate(String predicate) {
    
        this.predicate = predicate;
    }
    
    synchronized PrintWriter getWriter() {
    
        return this.writer;
    }
    
    synchronized void setWriter(PrintWriter writer) {
    
        this.writer = writer;
    }
    
    /**
     * Matches the given text against the stored pattern via LikeComparator with '\\' as escape,
     * and null never matches.
     */
    synchronized boolean matches(String predicate) {
        
        if (predicate == null) {
            return false;
        }
        
        return LikeComparator.compare(predicate, this.predicate, '\\');
    }
}
