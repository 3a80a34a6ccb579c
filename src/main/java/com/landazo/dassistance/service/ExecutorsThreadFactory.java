package com.landazo.dassistance.service;

import java.util.concurrent.ThreadFactory;

/**
 * Names threads ExecutorsThread-1, -2, and so on, using a counter shared by every instance.
 */
class ExecutorsThreadFactory implements ThreadFactory {
	private static int threadCount = 0;

	@Override
	public Thread newThread(Runnable r) {
		return new Thread(r, "ExecutorsThread-"+(++threadCount));
	}
}
