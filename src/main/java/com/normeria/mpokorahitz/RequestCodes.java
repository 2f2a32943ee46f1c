package com.normeria.mpokorahitz;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for pending intents, a new one each time, so no two of them replace each other.
 */
public final class RequestCodes {

	private static final AtomicInteger last = new AtomicInteger(1000);

	public static int next() {
		return last.incrementAndGet();
	}
}
