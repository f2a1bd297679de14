// Stand-in for com.apple.dnssd.DNSSDService of Apple's DNS-SD Java API: the handle of a running
// browse, resolve or query, here one that runs on jmdns (see DNSSD).
package com.apple.dnssd;

/** A running DNS-SD operation; stop() ends it and no callback follows. */
public interface DNSSDService {
	void stop();
}
