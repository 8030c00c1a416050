/*
 * Result of one protocol send, read by sendData after each attempt.
 */
package com.qihoo.sdk.report.network;

public final class SendResult {
	public boolean success = false;
	public String errorMessage = "";
}
