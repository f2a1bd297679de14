// Stand-in for com.apple.dnssd.TXTRecord of Apple's DNS-SD Java API: the TXT record of a resolved
// service as jmdns received it.
package com.apple.dnssd;

public class TXTRecord {
	private final byte[] rawBytes;

	TXTRecord(byte[] rawBytes) {
		this.rawBytes = rawBytes;
	}

	/** The record in wire format: length-prefixed "key=value" strings. */
	public byte[] getRawBytes() {
		return rawBytes.clone();
	}
}
