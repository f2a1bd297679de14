package com.brilaro.wdg.ffmpeg;

import de.brilaro.core.lang.ProgressCallback;

import java.io.IOException;
import java.util.Set;

/**
 * Re-encodes one video file (the interface of the maker's ffmpeg binding; implementations come
 * from a {@link VideoRecoderFactory}).
 */
public interface VideoRecoder {
   enum CodecType {
      Audio, Video
   }

   enum Codec {
      H264(CodecType.Video), MPEG4(CodecType.Video), VP8(CodecType.Video), AAC(CodecType.Audio), MP3(CodecType.Audio),
      PassthroughAudio(CodecType.Audio);

      private final CodecType mType;

      Codec(CodecType type) {
         mType = type;
      }

      public CodecType getType() {
         return mType;
      }
   }

   enum MediaContainerFormat {
      MP4, MKV, WEBM, THREEGP
   }

   /** The codecs this recoder can write. */
   Set<Codec> getCodecs();

   /** The containers that can hold the codec. */
   Set<MediaContainerFormat> getContainers(Codec codec);

   VideoCodecOptionsBuilder createOptionsBuilder();

   /** Writes the input re-encoded by the options to output, reporting progress 0..1. */
   void recodeVideo(String input, String output, VideoCodecOptions options, ProgressCallback<Float> progress)
         throws IOException;

   /** The settings of one recode. */
   final class VideoCodecOptions {
      private final Codec mAudioCodec;
      private final Codec mVideoCodec;
      private final MediaContainerFormat mContainer;
      private final int mMinimumBitrate;
      private final int mAverageBitrate;
      private final int mMaximumBitrate;
      private final int mFramesPerSecond;
      private final int mMaxFrameWidth;
      private final int mMaxFrameHeight;

      VideoCodecOptions(VideoCodecOptionsBuilder b) {
         mAudioCodec = b.mAudioCodec;
         mVideoCodec = b.mVideoCodec;
         mContainer = b.mContainer;
         mMinimumBitrate = b.mMinimumBitrate;
         mAverageBitrate = b.mAverageBitrate;
         mMaximumBitrate = b.mMaximumBitrate;
         mFramesPerSecond = b.mFramesPerSecond;
         mMaxFrameWidth = b.mMaxFrameWidth;
         mMaxFrameHeight = b.mMaxFrameHeight;
      }

      public Codec getAudioCodec() {
         return mAudioCodec;
      }

      public Codec getVideoCodec() {
         return mVideoCodec;
      }

      public MediaContainerFormat getContainer() {
         return mContainer;
      }

      public int getMinimumBitrate() {
         return mMinimumBitrate;
      }

      public int getAverageBitrate() {
         return mAverageBitrate;
      }

      public int getMaximumBitrate() {
         return mMaximumBitrate;
      }

      public int getFramesPerSecond() {
         return mFramesPerSecond;
      }

      public int getMaxFrameWidth() {
         return mMaxFrameWidth;
      }

      public int getMaxFrameHeight() {
         return mMaxFrameHeight;
      }
   }

   /** Collects the settings of a recode. */
   class VideoCodecOptionsBuilder {
      private Codec mAudioCodec;
      private Codec mVideoCodec;
      private MediaContainerFormat mContainer;
      private int mMinimumBitrate;
      private int mAverageBitrate;
      private int mMaximumBitrate;
      private int mFramesPerSecond;
      private int mMaxFrameWidth;
      private int mMaxFrameHeight;

      public void setAudioCodec(Codec c) {
         mAudioCodec = c;
      }

      public void setVideoCodec(Codec c) {
         mVideoCodec = c;
      }

      public void setContainer(MediaContainerFormat f) {
         mContainer = f;
      }

      public void setMinimumBitrate(int v) {
         mMinimumBitrate = v;
      }

      public void setAverageBitrate(int v) {
         mAverageBitrate = v;
      }

      public void setMaximumBitrate(int v) {
         mMaximumBitrate = v;
      }

      public void setFramesPerSecond(int v) {
         mFramesPerSecond = v;
      }

      public void setMaxFrameWidth(int v) {
         mMaxFrameWidth = v;
      }

      public void setMaxFrameHeight(int v) {
         mMaxFrameHeight = v;
      }

      public VideoCodecOptions build() {
         return new VideoCodecOptions(this);
      }
   }
}
