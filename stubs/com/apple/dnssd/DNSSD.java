// Stand-in for com.apple.dnssd.DNSSD of Apple's DNS-SD Java API (browse, resolve, queryRecord over the
// embedded mDNSResponder). Here the work is handed to jmdns (org.jmdns:jmdns), started by
// DNSSDEmbedded: browse follows jmdns' service listener, resolve asks jmdns for the service info, and
// queryRecord answers from the address records jmdns has received. As with Apple's API, every
// operation runs until stop() and calls back on threads of its own.
package com.apple.dnssd;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.Set;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import javax.jmdns.impl.DNSEntry;
import javax.jmdns.impl.DNSRecord;
import javax.jmdns.impl.JmDNSImpl;
import javax.jmdns.impl.constants.DNSRecordClass;
import javax.jmdns.impl.constants.DNSRecordType;

public abstract class DNSSD {
	/** kDNSServiceFlagsAdd: the callback reports something added. */
	static final int FLAGS_ADD = 2;

	private static final long POLL_MILLIS = 250;

	private DNSSD() {
	}

	/** Browses for instances of regType (e.g. "_dox._tcp") in domain (e.g. "local."). */
	public static DNSSDService browse(int flags, int ifIndex, String regType, String domain,
			final BrowseListener listener) throws DNSSDException {
		final JmDNS mdns = DNSSDEmbedded.responder();
		final String type = typeName(regType, domain);
		final String reportedType = trimDot(regType) + ".";
		final Operation browser = new Operation() {
			@Override
			void onStop() {
				mdns.removeServiceListener(type, serviceListener);
			}
		};
		browser.serviceListener = new ServiceListener() {
			@Override
			public void serviceAdded(ServiceEvent event) {
				if (!browser.isStopped()) {
					listener.serviceFound(browser, FLAGS_ADD, 0, event.getName(), reportedType, domain);
				}
			}

			@Override
			public void serviceRemoved(ServiceEvent event) {
				if (!browser.isStopped()) {
					listener.serviceLost(browser, 0, 0, event.getName(), reportedType, domain);
				}
			}

			@Override
			public void serviceResolved(ServiceEvent event) {
			}
		};
		mdns.addServiceListener(type, browser.serviceListener);
		return browser;
	}

	/** Resolves one instance to its full name, host name, port and TXT record. */
	public static DNSSDService resolve(int flags, int ifIndex, final String serviceName, String regType,
			String domain, final ResolveListener listener) throws DNSSDException {
		final JmDNS mdns = DNSSDEmbedded.responder();
		final String type = typeName(regType, domain);
		final Operation resolver = new Operation();
		resolver.start(new Runnable() {
			@Override
			public void run() {
				while (!resolver.isStopped()) {
					ServiceInfo info = mdns.getServiceInfo(type, serviceName, 3000);
					if (info != null && info.getPort() > 0 && info.getServer() != null && !resolver.isStopped()) {
						listener.serviceResolved(resolver, 0, 0, info.getQualifiedName(), info.getServer(),
								info.getPort(), new TXTRecord(info.getTextBytes()));
						return;
					}
				}
			}
		});
		return resolver;
	}

	/**
	 * Looks up records of a name, e.g. rrtype 1 (A) or 28 (AAAA) of a host name. Each record is
	 * answered once, with its data in wire format (the 4 or 16 address bytes).
	 */
	public static DNSSDService queryRecord(int flags, int ifIndex, final String serviceName, final int rrtype,
			final int rrclass, final QueryListener listener) throws DNSSDException {
		final JmDNSImpl mdns = (JmDNSImpl) DNSSDEmbedded.responder();
		final DNSRecordType type = DNSRecordType.typeForIndex(rrtype);
		final DNSRecordClass recordClass = DNSRecordClass.classForIndex(rrclass);
		final Operation query = new Operation();
		query.start(new Runnable() {
			@Override
			public void run() {
				Set<String> answered = new HashSet<String>();
				while (!query.isStopped()) {
					for (DNSEntry entry : mdns.getCache().getDNSEntryList(serviceName.toLowerCase(), type, recordClass)) {
						if (query.isStopped()) {
							return;
						}
						DNSRecord record = (DNSRecord) entry;
						for (InetAddress address : addressesOf(record, type)) {
							if (answered.add(address.getHostAddress())) {
								listener.queryAnswered(query, FLAGS_ADD, 0, serviceName, rrtype, rrclass,
										address.getAddress(), record.getTTL());
							}
						}
					}
					try {
						Thread.sleep(POLL_MILLIS);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		});
		return query;
	}

	private static InetAddress[] addressesOf(DNSRecord record, DNSRecordType type) {
		ServiceInfo info = record.getServiceInfo(false);
		switch (type) {
		case TYPE_A:
			return info.getInet4Addresses();
		case TYPE_AAAA:
			return info.getInet6Addresses();
		default:
			return new InetAddress[0];
		}
	}

	private static String trimDot(String s) {
		return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
	}

	private static String typeName(String regType, String domain) {
		String d = domain == null || domain.isEmpty() ? "local." : domain;
		return trimDot(regType) + "." + (d.endsWith(".") ? d : d + ".");
	}

	/** A running operation: a jmdns listener or a thread of its own. */
	private static class Operation implements DNSSDService {
		private volatile boolean stopped;
		private Thread thread;
		ServiceListener serviceListener;

		void start(Runnable work) {
			thread = new Thread(work, "dnssd-" + hashCode());
			thread.setDaemon(true);
			thread.start();
		}

		boolean isStopped() {
			return stopped;
		}

		void onStop() {
		}

		@Override
		public void stop() {
			if (stopped) {
				return;
			}
			stopped = true;
			onStop();
			if (thread != null && thread != Thread.currentThread()) {
				thread.interrupt();
			}
		}
	}
}
