package com.brilaro.dnssd;

import android.content.Context;

import java.util.EventListener;

abstract public class DNSSD_Scan {
	public interface Listener extends EventListener {
		/**
		 * Called from the address-lookup callbacks, after an address has been set on the info.
		 */
		public void dnssdServiceFound(DNSSD_Info info);
	}

	/**
	 * Protected, so instances come only from create or a subclass.
	 */
	protected DNSSD_Scan() {
	}

	/**
	 * Create a instance of the DNSSD_Scan class 
	 * 
	 * @param context android context: activity or application
	 * @return instance of class DNSSD_Scan
	 */
	public static DNSSD_Scan create(Context context) {
		// Always returns the implementation backed by the Apple DNS-SD daemon, and a new instance
		// on each call.
		return new DNSSD_ScanImplApple(context);
	}
	
    /**
     * Scanning works only with service-names which contain _tcp or _udp.
     * The _tcp or _udp is used as a delimiter to determine the service-type.
     * E.g: _localname._tcp 
     * 
     * _localname is a name for the application and the client get this name
     * on detecting by a manual reference
     * 
     * Note: All subtypes (: _subtype1,_subtype2...) between are considered as service-type !!! 
     * 
     * @param service
     * @return on success true else false
     */
	public abstract boolean startScan(String service);

    /**
     * Some explanations of the Scan process: The method startScan start a direct scanning. All result will send
     * directly to the DNSSD_Scan.Listener.
     * Without a listener, use startScan without a listener and after this call
     * use getResult to get an result and call endScan for release all resources.
     *
     * @param serviceSubType
     * @param listener
     * @return on success true else false
     */
	public abstract boolean startScan(String serviceSubType, Listener listener);

    /**
     * End the scan and release all resources which are created by this class
     *
     * @return on success true else false
     */
	public abstract boolean endScan();

    /**
     * Return result count. This method is usefully, if a reference to a manual service without a listener is active.
     *
     * @return result count
     */
	public abstract int getNumberOfResults();

    /**
     * Return result. This method is usefully, if a reference to a manual service without a listener is active.
     *
     * @param i result number, between 0 and getNumberOfResults()
     * @return on error null
     */
	public abstract DNSSD_Info getResult(int i);
}
