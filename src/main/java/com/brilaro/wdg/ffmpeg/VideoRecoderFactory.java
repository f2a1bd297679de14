package com.brilaro.wdg.ffmpeg;

import java.io.File;
import java.io.IOException;

/**
 * Makes the platform's video recoder for a file.
 */
public interface VideoRecoderFactory {
   VideoRecoder create(File input) throws IOException;
}
