/*
 * Creates threads named "ExecutorsThread-N", where N comes from one static counter that every
 * instance shares, starting at 1.
 */
package com.landazo.dassistance.service;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

class ExecutorsThreadFactory implements ThreadFactory {
	private static final AtomicInteger threadCount = new AtomicInteger();

	@Override
	public Thread newThread(Runnable r) {
		return new Thread(r, "ExecutorsThread-"+threadCount.incrementAndGet());
	}
}
