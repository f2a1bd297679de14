package com.brilaro.dnssd;

import java.net.InetAddress;
import java.util.Iterator;

/**
 * Interface to represent information of a DNSSD entry 
 * 
 *
 */
public interface DNSSD_Info {
	/** 
	 * Get the service type 
	 * 
	 * @return service type e.g. _simple._udp
	 */
	String getServiceType();
	
	/**
	 * Get the IP-Address of the DNSSD service
	 * 
	 * @return IP-Address
	 */
	InetAddress getAddress();

	/**
	 * Get the IP port of the DNSSD service
	 * 
	 * @return IP port
	 */
	int getPort();

    /**
     * Get all info-fields from the DNSSD service
     *
     * @return Iterator to all InfoField objects
     */
    Iterator<? extends InfoField> getInfoIterator();

    /**
     * Represents an info-field of a DNSSD service
     */
    public interface InfoField {
        /**
         * Get the name of the info-field
         *
         * @return name
         */
        String getName();

        /**
         * Get the value of the info-field
         *
         * @return value
         */
        String getValue();
    }

	/**
	 * Get a string-representation of a info-field 
	 * 
	 * @param serviceKey IP info name
	 * @return value of the info name
	 */
    String getInfo(String serviceKey);
    
    /**
     * Get the name of the service
     * @return name of the service
     */
    String getName();
}
