/*
 * Stand-in for the SSDB Java client's Response: one reply packet, its status first.
 */
package com.udpwork.ssdb;

import java.util.List;

public class Response {

	/** The status block, then the values. */
	public List<byte[]> raw;

	public Response(List<byte[]> raw) {
		this.raw = raw;
	}

	public boolean ok() {
		return "ok".equals(status());
	}

	boolean notFound() {
		return "not_found".equals(status());
	}

	/**
	 * Throws an Exception naming the status and any message that follows it.
	 */
	public void exception() throws Exception {
		String message = raw.size() > 1 ? ": " + new String(raw.get(1)) : "";
		throw new Exception(status() + message);
	}

	private String status() {
		return raw.isEmpty() ? "" : new String(raw.get(0));
	}
}
