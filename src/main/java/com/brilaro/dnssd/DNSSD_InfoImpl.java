/*
 * Holds what is known about one discovered service: its type, instance name, address, port and the
 * key/value pairs of its TXT record. setInfo parses the raw length-prefixed TXT bytes into a
 * TreeSet ordered by key name, and getInfo searches that set by key. The scanner fills the fields
 * one by one as answers arrive, so a caller can see a partly filled entry, and isValid reports
 * whether address, port, type and the fields are all set.
 */
package com.brilaro.dnssd;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.TreeSet;

class DNSSD_InfoImpl implements DNSSD_Info {
	private String m_ServiceType;
	private String m_Name;
	private InetAddress m_Address;
	private int m_Port;
	/**
	 * Stays null until setInfo succeeds at least once, and getInfoIterator and getInfo treat null
	 * as no fields.
	 */
	private TreeSet<InfoFieldImpl> m_ServiceInfos;
	
	@Override
	public String getServiceType() {
		return m_ServiceType;
	}
	
	public void setServiceType(String r) {
		m_ServiceType = r;
	}

	@Override
	public InetAddress getAddress() {
		return m_Address;
	}

	public void setAddress(InetAddress a) {
		m_Address = a;
	}

	@Override
	public int getPort() {
		return m_Port;
	}
	
	public boolean setPort(int p) {
		// Accepts only 1..65535; a rejected port leaves the previous value, 0 by default, in
		// place.
		if (p <= 0 || p >= 65536) {
			return false;
		}
		m_Port = p;
		return true;
	}

    @Override
    public Iterator<InfoFieldImpl> getInfoIterator() {
        if (m_ServiceInfos != null) {
            return m_ServiceInfos.iterator();
        }
        // Returns null rather than an empty iterator before any TXT data has been parsed.
        return null;
    }
    
    public void setName(String n) {
    	m_Name = n;
    }
        
    public boolean isValid() {
    	return m_Address != null && m_Port > 0 && m_Port < 65536 && m_ServiceType != null && m_ServiceInfos != null;
    }
    
    @Override
	public String getInfo(String key) {
    	if (m_ServiceInfos != null) {
    		InfoFieldImpl searchKey = new InfoFieldImpl(key);
    		// floor returns the greatest entry whose name is not greater than key, so the name
    		// check below rejects a smaller neighbour when key itself is absent.
    		InfoFieldImpl r = m_ServiceInfos.floor(searchKey);
    		if (r != null && key.equals(r.getName())) {
    			return r.getValue();
    		}
		}
		return null;
    }
    
	public boolean setInfo(byte[] b) {
		// An empty record is rejected and the previous field set is kept.
		if (b.length == 0) {
			return false;
		}
		// The set is replaced before parsing, so a false return later leaves it holding only the
		// entries parsed before the bad one.
		m_ServiceInfos = new TreeSet<InfoFieldImpl>();
		int n = b.length;
		int i = 0;
		do {
			int j = i + 1;
			// entry length is an unsigned byte
			i += 1 + (b[i] & 0xFF);
			if (i > n) {
				return false;
			}
			int k = -1;
			for (int l = j; l < i; l++) {
				if (b[l] == '=') {
					k = l;
					break;
				}
			}
			// Rejects an entry with no '=' or an empty name; an empty value (k == i-1) is allowed.
			if (k <= j || k > i - 1) {
				return false;
			}
			String name = new String(b, j, k - j);
			String value = new String(b, k + 1, i - k - 1);
			InfoFieldImpl isi = new InfoFieldImpl(name, value);
			// A later entry whose name equals an earlier one compares equal and is not added, so
			// the first value wins.
			m_ServiceInfos.add(isi);
		} while (i < n);
		return true;
	}

	class InfoFieldImpl implements InfoField, Comparable<InfoFieldImpl> {
		protected String m_Name;
		protected String m_Value;

        public InfoFieldImpl(String key) {
            m_Name = key;
            m_Value = null;
        }

        public InfoFieldImpl(String key, String value) {
            m_Name = key;
            m_Value = value;
        }

        public void setName(String n) {
            m_Name = n;
        }

        public void setValue(String v) {
            m_Value = v;
        }

        @Override
        public String getName() {
            return m_Name;
        }

        @Override
        public String getValue() {
            return m_Value;
        }

        @Override
        public int compareTo(InfoFieldImpl another) {
            // Ordering and equality in the set use only the name, which is what lets a value-less
            // search key find a stored field.
            return m_Name.compareTo(another.m_Name);
        }
    }

    @Override
    public String getName() {
    	return m_Name;
    }
}
