package de.brilaro.cewe.prints.model;

import de.brilaro.property.Property;

import std.datasource.abstractions.dao.Id;

/**
 * File picker state from its last use: root directory, offset and the picker's source id.
 */
public interface LastUsedSettings {

    /**
     * The datasource id of the last root in the file picker.
     */
    Property<Id> filePickerDirectory();

    /**
     * the last offset of the file picker
     */
    Property<Id> filePickerOffset();

    /**
     * The last used Picker
     */
    Property<String> filePickerSourceId();

}
