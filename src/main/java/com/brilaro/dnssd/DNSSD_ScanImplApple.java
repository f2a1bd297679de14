/*
 * Scans for DNS-SD services with the embedded Apple mDNS library. startScan browses one service
 * type in the local. domain while holding a Wi-Fi multicast lock, resolves each instance it finds,
 * and then queries AAAA and A records for the resolved host, setting the address and calling the
 * listener. A result enters mScanResults as soon as its resolve succeeds, so getResult can return
 * entries whose address is still unset. Pending resolve and query handles sit in mResolvers under
 * the instance monitor; endScan stops them, the browser and the lock, and startScan calls endScan
 * first, so a new scan replaces the previous one.
 */
package com.brilaro.dnssd;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.apple.dnssd.BrowseListener;
import com.apple.dnssd.DNSSDEmbedded;
import com.apple.dnssd.DNSSDException;
import com.apple.dnssd.DNSSDService;
import com.apple.dnssd.QueryListener;
import com.apple.dnssd.ResolveListener;
import com.apple.dnssd.TXTRecord;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

/**
 *
 * DNSSD_Scan Implementation for the apple dnssd (bonjour) daemon.
 *
 *
 */
public class DNSSD_ScanImplApple extends DNSSD_Scan {
	/**
	 * Handle of the running browse; null when no scan is active or the browse could not start.
	 */
	DNSSDService mBrowser;
	/**
	 * Pending resolve and address query operations. A resolve answer whose service is no longer
	 * listed here is dropped.
	 */
	ArrayList<DNSSDService> mResolvers = new  ArrayList<DNSSDService>();
	Listener mListener;
    WifiManager.MulticastLock mMulticastLock;
    /**
     * Cleared by startScan but not by endScan, so results stay readable after the scan ends.
     */
    ArrayList<DNSSD_Info> mScanResults = new ArrayList<DNSSD_Info>();
    /**
     * Browse type cut down to end at "_tcp" or "_udp".
     */
    String mService;
    Context mContext;

    static {
        // Runs once when the class loads, before any browse or resolve call is made.
        DNSSDEmbedded.init();
    }

    static int mScanRefs = 0;

    static void refApple() {
    }

    static void unrefApple() {
    }

    public DNSSD_ScanImplApple(Context ctx) {
        mContext = ctx;
    }

	@Override
	public synchronized boolean startScan(String s) {
		// Without a listener, results are only reachable through getNumberOfResults and getResult.
		return startScan(s, null);
	}

    /**
     * Synchronized because library callbacks also add and remove handles here.
     */
    synchronized void addResolver(DNSSDService r) {
        mResolvers.add(r);
    }

    synchronized void delResolver(DNSSDService r) {
        mResolvers.remove(r);
    }


	@Override
	public synchronized boolean startScan(final String serviceName, final Listener listener) {
		// Stops any earlier scan so its handles, lock and listener are released before new ones
		// are created.
		endScan();
        refApple();
        mScanResults.clear();

        mService = serviceName;
        int serviceTypeLength;
        serviceTypeLength = mService.indexOf("_tcp");
        if (serviceTypeLength < 0) {
            serviceTypeLength = mService.indexOf("_udp");
        }
        if (serviceTypeLength < 0) {
            Log.e(getClass().getName(), "Invalid service name: " + serviceName);
            // Returns before the lock or browser exist, so the instance is left stopped.
            return false;
        }
        // Example: "_ipp._tcp.local." has "_tcp" at index 5, so the type becomes "_ipp._tcp".
        mService = mService.substring(0, serviceTypeLength + 4);

        mListener = listener;

        // Android filters incoming multicast on Wi-Fi unless a multicast lock is held; the random
        // UUID gives each scan its own lock tag.
        WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        mMulticastLock = wifi.createMulticastLock("wdyDNSSD" + UUID.randomUUID().toString());
        // With reference counting off, the single release in endScan or the failure path frees the
        // lock.
        mMulticastLock.setReferenceCounted(false);
        mMulticastLock.acquire();


        try {
            // Locking on the library class serializes calls into it across all scanner instances.
            synchronized (com.apple.dnssd.DNSSD.class) {
                mBrowser = com.apple.dnssd.DNSSD.browse(16, 0 /*kDNSServiceInterfaceIndexAny*/, mService, "local.",
                        new BrowseListener() {
                            @Override
                            public void serviceLost(DNSSDService browser, int flags, int interfaceIndex, String serviceName, String regType, String domain) {

                            }

                            @Override
                            public void serviceFound(DNSSDService browser, int flags, int interfaceIndex, String instanceName, String regType, String domain) {
                                // Holding the scanner's monitor until addResolver runs keeps
                                // serviceResolved, which takes the same monitor on another thread,
                                // from checking mResolvers before the new handle is listed.
                                synchronized (DNSSD_ScanImplApple.this) {
                                    try {
                                        synchronized (com.apple.dnssd.DNSSD.class) {
                                            DNSSDService r = com.apple.dnssd.DNSSD.resolve(0, 0, instanceName, regType, domain, new ResolveListener() {
                                                @Override
                                                public void serviceResolved(DNSSDService resolver, int flags, int ifIndex, String fullName, String hostName, int port, TXTRecord txtRecord) {
                                                    synchronized (DNSSD_ScanImplApple.this) {
                                                        // A resolve answer that arrives after endScan has
                                                        // cleared the list is dropped.
                                                        if (!mResolvers.contains(resolver))
                                                            return;

                                                        final DNSSD_InfoImpl info = new DNSSD_InfoImpl();
                                                        info.setPort(port);
                                                        info.setInfo(txtRecord.getRawBytes());
                                                        // Stores the service string as passed to startScan,
                                                        // not the trimmed browse type.
                                                        info.setServiceType(serviceName);
                                                        // Example: "Printer._ipp._tcp.local." gives the name
                                                        // "Printer".
                                                        info.setName(fullName.split(Pattern.quote("."))[0]);
                                                        // Added before either address query answers, so the
                                                        // entry starts with a null address.
                                                        mScanResults.add(info);

                                                        delResolver(resolver);
                                                        // Only the first resolve answer is used; the handle
                                                        // is removed and stopped.
                                                        resolver.stop();

                                                        // Shared by both address queries: the AAAA handler
                                                        // sets it and wakes the A handler, which waits on
                                                        // it.
                                                        final AtomicBoolean ipv6 = new AtomicBoolean(false);
                                                        try {
                                                            // AAAA record, class IN
                                                            addResolver(com.apple.dnssd.DNSSD.queryRecord(0, 0, hostName, 28, 1, new QueryListener() {
                                                                @Override
                                                                public void queryAnswered(DNSSDService query, int flags, int ifIndex, String fullName, int rrtype, int rrclass, byte[] rdata, int ttl) {
                                                                    // Each query is stopped after its first answer, so
                                                                    // it reports at most one address.
                                                                    query.stop();
                                                                    delResolver(query);
                                                                    // Wakes an A handler that may already be waiting so
                                                                    // it can skip reporting.
                                                                    synchronized (ipv6) {
                                                                        ipv6.set(true);
                                                                        ipv6.notifyAll();
                                                                    }
                                                                    try {
                                                                        InetAddress addr = Inet6Address.getByAddress(rdata);
                                                                        info.setAddress(addr);
                                                                        // Reads the listener once into a local, so an
                                                                        // endScan that sets it to null between the check and
                                                                        // the call cannot cause a null dereference.
                                                                        Listener l = mListener;
                                                                        if (l != null) {
                                                                            l.dnssdServiceFound(info);
                                                                        }
                                                                    } catch (UnknownHostException e) {
                                                                        e.printStackTrace();
                                                                    }

                                                                }

                                                                @Override
                                                                public void operationFailed(DNSSDService service, int errorCode) {
                                                                    service.stop();
                                                                }
                                                            }));
                                                        } catch (DNSSDException e) {
                                                            e.printStackTrace();
                                                        }

                                                        try {
                                                            // A record, class IN
                                                            addResolver(com.apple.dnssd.DNSSD.queryRecord(0, 0, hostName, 1, 1, new QueryListener() {
                                                                @Override
                                                                public void queryAnswered(DNSSDService query, int flags, int ifIndex, String fullName, int rrtype, int rrclass, byte[] rdata, int ttl) {
                                                                    query.stop();
                                                                    delResolver(query);
                                                                    // prefer the IPv6 address; fall back to IPv4 after 5 seconds
                                                                    long t = System.currentTimeMillis();
                                                                    synchronized (ipv6) {
                                                                        while (ipv6.get() == false) {
                                                                            try {
                                                                                ipv6.wait(5000);
                                                                            } catch (InterruptedException e) {
                                                                                // An interrupted wait gives up without setting an
                                                                                // address or notifying.
                                                                                return;
                                                                            }
                                                                            if (System.currentTimeMillis() - t >= 5000)
                                                                                break;
                                                                        }
                                                                    }
                                                                    if (ipv6.get())
                                                                        return;

                                                                    try {
                                                                        // The static getByAddress inherited from InetAddress
                                                                        // builds an IPv4 address from the 4-byte A record
                                                                        // data.
                                                                        InetAddress addr = Inet6Address.getByAddress(rdata);
                                                                        info.setAddress(addr);
                                                                        Listener l = mListener;
                                                                        if (l != null) {
                                                                            l.dnssdServiceFound(info);
                                                                        }
                                                                    } catch (UnknownHostException e) {
                                                                        e.printStackTrace();
                                                                    }

                                                                }

                                                                @Override
                                                                public void operationFailed(DNSSDService service, int errorCode) {
                                                                    service.stop();
                                                                }
                                                            }));
                                                        } catch (DNSSDException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void operationFailed(DNSSDService service, int errorCode) {
                                                    Log.e(getClass().getName(), "Resolver error " + errorCode);
                                                    // A failed resolve is removed from the list so
                                                    // endScan does not stop it again.
                                                    delResolver(service);
                                                    service.stop();
                                                }
                                            });
                                            addResolver(r);
                                        }

                                    } catch (DNSSDException e) {
                                        e.printStackTrace();
                                    }
                                }

                            }

                            @Override
                            public void operationFailed(DNSSDService service, int errorCode) {
                                // A browse error is only logged; the scan stays active until
                                // endScan.
                                Log.e(getClass().getName(), "Browser error " + errorCode);
                            }
                        });
            }
            return true;
        } catch (DNSSDException e) {
            e.printStackTrace();
            // On browse failure the lock is released and cleared here, since endScan would
            // otherwise hold the only release.
            mBrowser = null;
            mMulticastLock.release();
            mMulticastLock = null;
            return false;
        }
	}


    /**
     * Stops every pending resolve and address query; clearing the list makes late resolve answers
     * fail the membership check and be dropped.
     */
    protected synchronized void stopResolvers() {
        for (DNSSDService r : mResolvers) {
            r.stop();
        }
        mResolvers.clear();
    }

	@Override
	public synchronized boolean endScan() {
        unrefApple();
        mService = null;

        stopResolvers();

		if (mBrowser != null) {
			mBrowser.stop();
			mBrowser = null;
		}

		// Query callbacks still in flight then read a null listener and skip the notification.
		mListener = null;

        if (mMulticastLock != null) {
            mMulticastLock.release();
            mMulticastLock = null;
        }

		// Safe to call when no scan is running: each step checks for null or works on an empty
		// list.
		return true;
	}

    @Override
    public synchronized int getNumberOfResults() {
        return mScanResults.size();
    }

    @Override
    public synchronized DNSSD_Info getResult(int n) {
        // Out-of-range indices, including any index when there are no results, return null instead
        // of throwing.
        if (n < 0 || n >= mScanResults.size()) {
            return null;
        }
        return mScanResults.get(n);
    }
}
