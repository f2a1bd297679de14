// Stand-in for com.apple.dnssd.QueryListener of Apple's DNS-SD Java API (answers come from the
// records jmdns received, see DNSSD).
package com.apple.dnssd;

public interface QueryListener {
	void queryAnswered(DNSSDService query, int flags, int ifIndex, String fullName, int rrtype, int rrclass,
			byte[] rdata, int ttl);

	void operationFailed(DNSSDService service, int errorCode);
}
