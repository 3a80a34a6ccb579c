/*
 * Abstract base whose subclasses share a 10-second timeout and a 1-second interval, both fixed in
 * milliseconds.
 */
package com.landazo.dassistance.utility;

public abstract class TimeoutConfig {
    public final int timeoutMs = 10*1000;
    public final int intervalMs = 1*1000;


    public TimeoutConfig () {

    }
}
