// Stand-in for com.apple.dnssd.DNSSDEmbedded of Apple's DNS-SD Java API. The real class starts the
// embedded mDNSResponder core; here init() starts the process's jmdns responder (org.jmdns:jmdns),
// which does the multicast DNS work for the DNSSD stand-in. It is bound to the loopback interface,
// where the kiosk stand-in (stubs/kiosk) announces itself.
package com.apple.dnssd;

import java.io.IOException;
import java.net.InetAddress;

import javax.jmdns.JmDNS;

public class DNSSDEmbedded {
	private static JmDNS responder;
	private static IOException failure;

	private DNSSDEmbedded() {
	}

	/** Starts the responder once; a failure is reported by the DNSSD operations. */
	public static synchronized void init() {
		if (responder != null) {
			return;
		}
		try {
			responder = JmDNS.create(InetAddress.getLoopbackAddress(), "dnssd-" + ProcessHandle.current().pid());
			failure = null;
		} catch (IOException e) {
			failure = e;
		}
	}

	static synchronized JmDNS responder() throws DNSSDException {
		init();
		if (responder == null) {
			throw new DNSSDException("mDNS responder not running", failure);
		}
		return responder;
	}
}
