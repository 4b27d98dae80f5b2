/*
 * Holds one process-wide flag, volatile so that a write on one thread is seen by login work on
 * another.
 */
package com.huawei.cloudplus.pay;

public class BaseHelper {
	/** Set by the caller: while it is set, CloudClientUser posts nothing to its handler. */
	public static volatile boolean isCancel = false;
}
