// Stand-in for com.apple.dnssd.ResolveListener of Apple's DNS-SD Java API (callbacks come from jmdns,
// see DNSSD).
package com.apple.dnssd;

public interface ResolveListener {
	void serviceResolved(DNSSDService resolver, int flags, int ifIndex, String fullName, String hostName, int port,
			TXTRecord txtRecord);

	void operationFailed(DNSSDService service, int errorCode);
}
