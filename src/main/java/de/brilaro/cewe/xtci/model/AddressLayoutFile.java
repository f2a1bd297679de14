package de.brilaro.cewe.xtci.model;


import java.io.Serializable;

/**
 * The downloaded address-layout archive on disk.
 */
public class AddressLayoutFile implements Serializable {
    private final java.io.File file;
    
    public AddressLayoutFile(java.io.File file) {
    this.file = file;
    }
    
    public java.io.File getFile() {
    return file;
    }
    
}
