package de.brilaro.cewe.wdyppm.v1;

import com.brilaro.wdg.Dimension;

import java.io.IOException;

import std.datasource.abstractions.dao.Id;

/**
 * Gives the size of an image as shown (after its EXIF rotation).
 */
public interface ImgDimProvider {
    Dimension getRotImageSize(Id id) throws IOException;
}
