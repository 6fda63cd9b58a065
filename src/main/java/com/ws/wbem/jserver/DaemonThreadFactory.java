package com.ws.wbem.jserver;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Makes daemon threads, so that pools built with it never keep the JVM alive.
 */
public class DaemonThreadFactory implements ThreadFactory {

	private final ThreadFactory mDefault = Executors.defaultThreadFactory();

	@Override
	public Thread newThread(Runnable r) {
		// The default factory keeps its thread names and normal priority, and only the daemon flag
		// is changed.
		Thread t = mDefault.newThread(r);
		t.setDaemon(true);
		return t;
	}
}
