// Stand-in for com.apple.dnssd.DNSSDException of Apple's DNS-SD Java API (the embedded mDNSResponder
// is not available here; the DNS-SD work is done by jmdns, see DNSSD).
package com.apple.dnssd;

/** A DNS-SD operation could not be started. */
public class DNSSDException extends Exception {
	public DNSSDException(String message, Throwable cause) {
		super(message, cause);
	}
}
