/*
 * Loads a bitmap for an id, with each enum constant acting as one loading strategy that reports
 * ordinary read and decode errors through AdvancedBitmapResult. NO_CACHE reads straight from the
 * source. It prefers a source thumbnail mapped from the scaled rotated dimension and falls back to
 * decoding the original. EXACT first runs onPrepareCache, which for Remote or Unkown ids downloads
 * a fitting thumbnail or the blob into the cache and returns its path. Its onLoad then decodes
 * from a revision-matched cache entry, that prepared path or the source, applies the look-and-feel
 * and writes the result back to the cache. SLOPPY wraps EXACT, swallowing preparation failures and
 * falling back to the largest cached thumbnail when loading still yields no bitmap.
 */
package com.brilaro.wdg.bitmap;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.DecodingException;
import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.EncErr;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.ImageDecoderOptions;
import com.brilaro.wdg.ImageInfo;
import com.brilaro.wdg.MetaTags;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.bitmap.BitmapLookAndFeel.AdvancedBitmapResult;
import com.brilaro.wdg.bitmap.BitmapLookAndFeel.BitmapLoader;
import com.brilaro.wdg.bitmap.BitmapLookAndFeel.CacheUsage;
import com.brilaro.wdg.bitmap.BitmapLookAndFeel.PreparationFailedException;
import com.brilaro.wdg.ds.DTTypedExif;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Lang;
import std.None;
import std.Optional;
import std.Panic;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.DataSourceTransaction;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.DTPixelRotatedDimension;
import std.datasource.abstractions.dao.DTPixelUnrotatedDimension;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.Field;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSImageThumbnails;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.abstractions.ds.DSRemote;
import std.datasource.implementations.DataSourceCache;
import std.datasource.implementations.DataSourceCache.Gathering;

/**
 * Each constant supplies getCacheUsage, onPrepareCache and onLoad, and the helpers below are
 * instance methods so every constant can share them.
 */
public enum StandardBitmapLoader implements BitmapLoader {
	NO_CACHE {
		@Override
		public CacheUsage getCacheUsage() {
			// With the cache ignored, onPrepareCache below panics if reached, and onLoad never
			// touches cacheTransaction or path.
			return CacheUsage.Ignored;
		}

		@Override
		public Path onPrepareCache(BitmapLookAndFeel<?> feel, DataSourceTransaction transaction,
												Id id,DataSourceTransaction cacheTx) {
			throw new Panic("cache is ignored and should not be called");
		}

		@Override
		public AdvancedBitmapResult onLoad(BitmapLookAndFeel<?> feel, DataSourceTransaction transaction, Id id, @Nullable DataSourceTransaction cacheTransaction,
											  @Nullable Path path) {
			// The DTO is used only for its rotated dimension, and a failed lookup is returned with
			// the id attached.
			Result<DTO, DSErr> dtResult = DS.get(transaction, id);
			if (dtResult.hasErr()) {
				return AdvancedBitmapResult.failed(enrichErr(id, dtResult.getErr()));
			}

			DTO dto = dtResult.get();
			DTPixelRotatedDimension.Dimension dim = dto.get(DTPixelRotatedDimension.class, null);

			if (dim == null) {
				// Without a stored dimension the image header is decoded from the source stream;
				// the outer Result carries the read error and the inner one the decode error, so
				// each is checked separately.
				Result<Result<ImageInfo, DecErr>, DSErr> infoResult = DS.read(transaction, id, in -> Result.ok(UtilBitmap.decodeInfo(feel.getGraphics(), in)));
				if (infoResult.hasErr()) {
					return AdvancedBitmapResult.failed(enrichErr(id, infoResult.getErr()));
				}

				if (infoResult.get().hasErr()) {
					return AdvancedBitmapResult.failed(infoResult.get().getErr().enrichErr(id));
				}
				ImageInfo info = infoResult.get().get();
				dim = new DTPixelRotatedDimension.Dimension(info.getRotatedSize().getWidth(), info.getRotatedSize().getHeight());
			}

			// The options' scale function maps the full rotated size to the wanted size, e.g. a
			// scale that halves would turn 4000x3000 into 2000x1500, and decodeUncached uses that
			// size to pick a thumbnail or flag a low-resolution original.
			Result<AdvancedBitmapResult, DSErr> advResult = decodeUncached(transaction, id, feel, feel.getOptions().getScale().apply(new Dimension(dim.getWidth(), dim.getHeight())));
			if (advResult.hasErr()) {
				return AdvancedBitmapResult.failed(enrichErr(id, advResult.getErr()));
			}

			// Only a present bitmap goes through feel.execute, and withNewBitmap is handed the
			// earlier result together with the processed bitmap.
			if (advResult.get().getBitmap().isPresent()) {
				Result<IBitmap, DecErr> scaledResult = feel.execute(advResult.get().getBitmap().get());
				if (scaledResult.hasErr()) {
					return AdvancedBitmapResult.failed(scaledResult.getErr().enrichErr(id));
				}
				return AdvancedBitmapResult.withNewBitmap(advResult.get(), scaledResult.get());
			}

			// A result without a bitmap is returned unchanged.
			return advResult.get();
		}
	},
	OFFLINE {
		@Override
		public CacheUsage getCacheUsage() {
			throw new Panic("not implemented");
		}

		@Override
		public Path onPrepareCache(BitmapLookAndFeel<?> feel, DataSourceTransaction transaction,
				Id id,DataSourceTransaction cacheTx) {
			throw new Panic("not implemented");
		}

		@Override
		public AdvancedBitmapResult onLoad(BitmapLookAndFeel<?> feel, DataSourceTransaction transaction, Id id, @Nullable DataSourceTransaction cacheTransaction,
				@Nullable Path path) {
			throw new Panic("not implemented");
		}
	},
	EXACT {
		@Override
		public CacheUsage getCacheUsage() {
			return CacheUsage.Required ;
		}

		@Override
		public @Nullable Path onPrepareCache(BitmapLookAndFeel<?> feel, DataSourceTransaction transaction,
												Id id,DataSourceTransaction cacheTx) throws PreparationFailedException {
			// Local ids need no download and fall through to return null, while Remote and Unkown
			// ids take the download path.
			switch (Category.detect(id)) {
			case Local:
				break;
			case Remote:
			case Unkown:
				Result<Path, DSErr> result = null;
				// downloading remote objects may fail, so try 3 attempts
				for (int i = 0; i < 3; i++) {
					// Each attempt repeats the whole download, including gathering the DTO and the
					// rotated dimension.
					result = downloadRemote(feel, transaction, id, cacheTx);
					if (result.isOk()) {
						return result.get();
					}

					if (result.isErr(DSErr.DSErrType.AbstractionNotAvailable)) {
						// not a remote, apparently... that's ok
						return null;
					}

					// interrupted: give up instead of retrying
					if (Lang.matchTrace(result.getErr(), Lang.unmatched(o -> false), Lang.is(InterruptedException.class, e -> true))){
						// Wrapping the error in PreparationFailedException lets SLOPPY catch it,
						// while EXACT's caller receives it as a preparation failure.
						throw new PreparationFailedException(result.getErr().asException());
					}
				}

				if (result == null) {
					throw new PreparationFailedException(new NullPointerException());
				}

				// some error satys here
				if (result.hasErr()) {
					// After three failed attempts the last error, with the id attached, becomes
					// the preparation failure.
					throw new PreparationFailedException(enrichErr(id, result.getErr()).asException());
				}

				break;
			default:
				throw new Panic();
			} // end of category switch

			// Only Local ids get here, because every Remote or Unkown attempt either returns or
			// throws above.
			log("onPrepareCache", "no preparation needed: {}", id);
			return null;
		}

		@Override
		public AdvancedBitmapResult onLoad(BitmapLookAndFeel<?> feel, DataSourceTransaction transaction, Id id,  @Nullable DataSourceTransaction cacheTransaction,
				@Nullable Path prepPath) {

			// EXACT stores its output in the cache, so it cannot run without a cache transaction.
			if (cacheTransaction == null){
				throw new Panic();
			}


			// Gathering the DTO through the cache supplies the source revision that validates the
			// cached bitmap.
			Result<DTO, DSErr> dtoResult = DataSourceCache.gatherDTO(transaction, id, cacheTransaction,false);
			if (dtoResult.hasErr()) {
				return AdvancedBitmapResult.failed(dtoResult.getErr());
			}
			// The cache key combines the id with the options hash, so different look-and-feel
			// options get separate cached bitmaps.
			Path cacheBinaryBlob = DataSourceCache.getCachePath(id, feel.getOptionsHash());

			String cachedRev = DataSourceCache.getRevision(cacheTransaction, cacheBinaryBlob);
			String sourceRev = dtoResult.get().get(DTRevision.class, null);
			DSPathRead pathRead = cacheTransaction.getAbstraction(DSPathRead.class).assertOk().get();

			// same revision: try the cached bitmap first
			if (Lang.equals(sourceRev, cachedRev)) {
				// A read or decode failure of the cached entry is not reported; it just falls
				// through to regenerating the bitmap.
				Result<Result<IBitmap, DecErr>, DSErr> readResult = pathRead.read(cacheBinaryBlob, in -> Result.ok(UtilBitmap.decodeBitmap(feel.getGraphics(), in)));
				if (readResult.isOk() && readResult.get().isOk()) {
					log("onLoad", "simply from cache: {}", id);
					return AdvancedBitmapResult.ok(readResult.get().get());
				}
			}

			// taken from source or from cache?
			Result<Result<IBitmap, DecErr>, DSErr> named;
			// A null prepared path means nothing was downloaded, as for Local ids, a non-remote
			// source or a swallowed SLOPPY failure, so the original is decoded with the decoder
			// options.
			if (prepPath == null) {
				log("onLoad", "no cache entry, taking from source: {}", id);
				named = transaction.getAbstraction(DSIdRead.class).assertOk().get()
						.read(id, in -> Result.ok(UtilBitmap.decodeBitmap(feel.getGraphics(), in, getDecoderOptions(feel))));
			} else {
				// either thumbnail or blob.bin... we don't name them further than that
				if (prepPath.getName().equals("blob.bin")) {
					log("onLoad", "taking blob.bin from cache: {}", id);
					named = pathRead.read(prepPath, in -> Result.ok(UtilBitmap.decodeBitmap(feel.getGraphics(), in, getDecoderOptions(feel))));
				} else {
					log("onLoad", "taking thumbnail from cache: {}", id);
					named = pathRead.read(prepPath, in -> Result.ok(UtilBitmap.decodeBitmap(feel.getGraphics(), in)));
				}
			}

			if (named.hasErr() || named.get().hasErr()) {
				// The readable source name is attached to the exception trace before either error
				// is returned, so a decoding failure can be matched to its item.
				DecodingException.setInfoInTrace(named.hasErr()?named.getErr().asException():named.get().getErr().asException(),null,DS.getReadableName(dtoResult.get()));

				if (named.hasErr()) {
					return AdvancedBitmapResult.failed(named.getErr());
				} else {
					return AdvancedBitmapResult.failed(named.get().getErr());
				}
			}

			// Only the output of feel.execute is cached, not the raw decode.
			Result<IBitmap, DecErr> scaledResult = feel.execute(named.get().get());
			if (scaledResult.hasErr()) {
				return AdvancedBitmapResult.failed(scaledResult.getErr());
			}


			log("onLoad", "regenerated with success: {}", id);

			boolean transparent = UtilBitmap.containsTransparentPixels(scaledResult.get());

			// Transparent bitmaps are stored as PNG and all others as JPEG, which has no alpha
			// channel, with the feel's compress quality passed either way.
			Result<None, EncErr> encodedResult = UtilBitmap.encodeBitmap(scaledResult.get(), cacheTransaction, cacheBinaryBlob,
									transparent? IGraphics.IImageFormat.PNG : IGraphics.IImageFormat.JPEG, feel.getCompressQuality());

			if (encodedResult.hasErr() ){
				// An encode failure is only logged, and no revision is written for that entry.
				encodedResult.logErr();
				// not cached, but the bitmap itself is fine
				return AdvancedBitmapResult.ok(scaledResult.get());
			}

			// cache it with the same revision
			if (sourceRev != null){
				// Without a source revision nothing is recorded, and a failed revision write is
				// only logged because the bitmap is returned either way.
				DataSourceCache.putRevision(cacheTransaction,cacheBinaryBlob,sourceRev).logErr();
			}

			return AdvancedBitmapResult.ok(scaledResult.get());
		}
	},
	SLOPPY {
		@Override
		public CacheUsage getCacheUsage() {
			return CacheUsage.Required ;
		}

		@Override
		public @Nullable Path onPrepareCache(BitmapLookAndFeel<?> feel, DataSourceTransaction transaction,
												Id id,DataSourceTransaction cacheTx) {
			try {
				// Preparation errors are logged and turned into a null path, which makes
				// EXACT.onLoad decode from the source.
				return EXACT.onPrepareCache(feel, transaction, id,cacheTx);
			} catch (PreparationFailedException e) {
				// try our best, go on with broken remote connectivity or anything and try anyway to use what
				// we have, not failing here
				LoggerFactory.getLogger(getClass()).warn("failed to prepare cache, trying to go on without {}", e);
				return null;
			}
		}

		@Override
		public AdvancedBitmapResult onLoad(BitmapLookAndFeel<?> feel, DataSourceTransaction transaction, Id id, @Nullable DataSourceTransaction cacheTransaction, @Nullable Path path) {
			// Any EXACT result that carries a bitmap, whether cached or regenerated, is accepted
			// as it is.
			AdvancedBitmapResult advResult = EXACT.onLoad(feel, transaction, id, cacheTransaction,path);
			if (advResult.getBitmap().isPresent() || cacheTransaction == null) {
				return advResult;
			}

			// whoops... the exact approach fail. So
			// lets search for the best fallback  cached thumbnail of the complete cache directory


			Path path1 = DataSourceCache.getCachePath(id);
			// The id's cache path is listed without an options hash, and a listing error returns
			// the EXACT result unchanged.
			Result<List<DTO>, DSErr> dtoResult = DS.list(cacheTransaction, path1);
			if (dtoResult.hasErr()) {
				return advResult;
			}

			// Pairs a listed entry with its rotated size so candidates can be ordered by pixel
			// area.
			class DTOWithRes {
				DTO dto;
				Dimension res;

				DTOWithRes(DTO dto, Dimension res) {
					this.dto = dto;
					this.res = res;
				}
			}

			List<DTOWithRes> sorted = new ArrayList<>();
			for (DTO dto : dtoResult.get()) {
				Path fsPath = dto.get(DTPath.class, null);
				// Only entries whose name starts with thb_ count as thumbnails, and any whose
				// header cannot be read or decoded is skipped.
				if (fsPath != null && fsPath.getName().startsWith("thb_")) {
					DSPathRead pathRead = cacheTransaction.getAbstraction(DSPathRead.class).assertOk().get();
					Result<Result<ImageInfo, DecErr>, DSErr> infoResult = pathRead.read(fsPath, in -> Result.ok(UtilBitmap.decodeInfo(feel.getGraphics(), in)));
					if (!infoResult.hasErr() && !infoResult.get().hasErr()) {
						sorted.add(new DTOWithRes(dto, infoResult.get().get().getRotatedSize()));
					}
				}
			}

			// how many thumbs do we have here
			if (sorted.isEmpty()) {
				// ok, give up, this is the same as before we tried anything
				return advResult;
			}

			// we want the highest resolution available
			Collections.sort(sorted,
					(l, r) -> Lang.compare(l.res.getWidth() * l.res.getHeight(), r.res.getWidth() * r.res.getHeight()));

			// The sort is ascending by width times height, so the last entry has the most pixels,
			// e.g. 640x480 (307200) wins over 320x240 (76800).
			DTOWithRes hiThumb = sorted.get(sorted.size() - 1);
			DSPathRead pathRead = cacheTransaction.getAbstraction(DSPathRead.class).assertOk().get();
			// The chosen thumbnail is decoded as stored, without decoder options, and any failure
			// below falls back to the EXACT result.
			Result<Result<IBitmap, DecErr>, DSErr> decodeResult = pathRead.read(hiThumb.dto.get(DTPath.class, null), in -> Result.ok(UtilBitmap.decodeBitmap(feel.getGraphics(), in)));

			if (decodeResult.hasErr() || decodeResult.get().hasErr()) {
				DecodingException.setInfoInTrace(decodeResult.hasErr()?decodeResult.getErr().asException():decodeResult.get().getErr().asException(),null,DS.getReadableName(hiThumb.dto));

				return advResult;
			}

			Result<IBitmap, DecErr> scaledResult = feel.execute(decodeResult.get().get());

			if (scaledResult.hasErr()) {
				return advResult;
			}

			// withNewBitmapSloppyDecErr combines the processed thumbnail with the EXACT result
			// that lacked a bitmap.
			return AdvancedBitmapResult.withNewBitmapSloppyDecErr(advResult, scaledResult.get());
		}
	};

	private static final boolean DEBUG = false;

	// downloads the thumbnail or blob of a remote entry into the cache
	Result<Path, DSErr> downloadRemote(BitmapLookAndFeel<?> feel, DataSourceTransaction transaction, Id id, DataSourceTransaction cacheTransaction) {
		// Whether the source is remote is taken from the DSRemote abstraction, and a lookup error
		// is passed back through castErr further down.
		Result<Boolean, DSErr> isRemoteResult = transaction.getAbstraction(DSRemote.class)
				.ifOk(dsRemote -> Result.ok(true).ifErr(nothing -> Result.ok(false)));
		if (isRemoteResult.isOk() && isRemoteResult.get()) {
			log("downloadRemote", "remote: {}", id);
			// The DTO is gathered through the cache so its metadata can feed both the dimension
			// lookup and the thumbnail gathering.
			Result<DTO, DSErr> dtoResult = DataSourceCache.gatherDTO(transaction, id, cacheTransaction, false);
			if (dtoResult.hasErr()) {
				return Result.castErr(dtoResult);
			}

			// the rotated dimension is needed to compute the required size
			Result<DTPixelRotatedDimension.Dimension, DSErr> dimResult = cacheRotatedDimension(feel.getGraphics(),transaction, id, cacheTransaction, dtoResult.get());
			if (dimResult.hasErr()) {
				return Result.castErr(dimResult);
			}

			// prepare the required mapped ratio and caches the remote thumb or blob
			return cacheThumbOrBlob(transaction, id, cacheTransaction,
					feel.getOptions().getScale().apply(new Dimension(dimResult.get().getWidth(), dimResult.get().getHeight())),
					dtoResult.get());
		}

		if (isRemoteResult.hasErr()) {
			return Result.castErr(isRemoteResult);
		}

		log("downloadRemote", "no remote: {}", id);
		// EXACT.onPrepareCache turns this error type into a null path instead of retrying.
		return Result.err(new DSErr(DSErr.DSErrType.AbstractionNotAvailable, "not a remote"));
	}

	// this prepares the thumbnail cache to _download_ the resource to the cache
	// (a thumbnail of the best size, or the blob.bin if no thumbnails are available)
	Result<Path, DSErr> cacheThumbOrBlob(DataSourceTransaction transaction, Id id,
										 DataSourceTransaction cacheTransaction, Dimension bestSize,
										 DTO remoteDto) {
		// The thumbnail is requested from the source into the cache at bestSize, the scaled
		// rotated dimension.
		Result<Gathering, DSErr> thumbResult = DataSourceCache
				.gatherThumbnail(transaction, id, cacheTransaction, false, bestSize.getWidth(), bestSize.getHeight(),
						thumb -> Result
								.none());
		// Only a missing thumbnail abstraction falls back to the blob; any other thumbnail error
		// is returned at the end.
		if (thumbResult.hasErr() && thumbResult.isErr(DSErr.DSErrType.AbstractionNotAvailable)) {
			// fallback to blob
			Result<Gathering, DSErr> blobResult = DataSourceCache
					.gatherBlob(transaction, id, cacheTransaction, false, thumb -> Result
							.none());
			if (blobResult.hasErr()) {
				return Result.castErr(blobResult);
			}

			// The returned cache binary path becomes EXACT.onLoad's prepared path, which it
			// decodes with decoder options when the name is blob.bin.
			return Result.ok(blobResult.get().getCacheBinary());
		}

		if (thumbResult.isOk()) {
			return Result.ok(thumbResult.get().getCacheBinary());
		}

		return Result.castErr(thumbResult);
	}

	// without a known rotated dimension, the image info is decoded from the source and merged into the cache
	Result<DTPixelRotatedDimension.Dimension, DSErr> cacheRotatedDimension(IGraphics graphics, DataSourceTransaction transaction, Id id,
																		   DataSourceTransaction cacheTransaction,
																		   DTO source) {
		// A dimension already on the DTO is returned without touching the cache.
		DTPixelRotatedDimension.Dimension dim = source.get(DTPixelRotatedDimension.class, null);
		if (dim != null) {
			return Result.ok(dim);
		}

		log("cacheRotatedDimension", "no DTPixelRotatedDimension, decoding and merging to cache: {}", id);
		Result<Result<ImageInfo, DecErr>, DSErr> infoResult = transaction
				.getAbstraction(DSIdRead.class).ifOk(dsIdRead -> dsIdRead.read(id, in -> Result.ok(UtilBitmap.decodeInfo(graphics, in))));

		if (infoResult.hasErr()) {
			return Result.castErr(infoResult);
		}

		// A decode failure is converted into a ChannelError so the method reports a single DSErr
		// type.
		if (infoResult.get().hasErr()) {
			// decoding the info failed
			return Result.err(new DSErr(DSErr.DSErrType.ChannelError, DSErr.DSChannelErr.createFromOther(infoResult.get().getErr())));
		}

		ImageInfo info = infoResult.get().get();
		List<Field> update = new ArrayList<>();

		// EXIF is added only when it was decoded, while both the rotated and unrotated sizes are
		// always merged, the unrotated one also using the rotated Dimension type.
		if (info.getExif() != null) {
			update.add(new DTTypedExif(new MetaTags.TypedExif(info.getExif())));
		}
		update.add(new DTPixelRotatedDimension(new DTPixelRotatedDimension.Dimension(
				info.getRotatedSize().getWidth(), info.getRotatedSize().getHeight())));
		update.add(new DTPixelUnrotatedDimension(
				new DTPixelRotatedDimension.Dimension(info.getUnrotatedSize().getWidth(),
						info.getUnrotatedSize().getHeight())));

		// A merge error is returned even though the size itself was decoded.
		Result<DTO, DSErr> mergeResult = DataSourceCache
				.mergeDTO(source, cacheTransaction, update.toArray(new Field[update.size()]));

		if (mergeResult.hasErr()) {
			return Result.castErr(mergeResult);
		}

		return Result
				.ok(new DTPixelRotatedDimension.Dimension(info.getRotatedSize().getWidth(),
						info.getRotatedSize().getHeight()));
	}

	Result<AdvancedBitmapResult, DSErr> decodeUncached(DataSourceTransaction transaction, Id id,
													   BitmapLookAndFeel<?> feel, Dimension dim) {
		// The source's thumbnails are tried first, and decode failures are wrapped as ok results
		// holding a failed AdvancedBitmapResult, so only a missing abstraction or size mapping
		// reaches the ifErr fallback.
		return transaction.getAbstraction(DSImageThumbnails.class)
				.ifOk(dsImageThumbnails -> {
							// mapSize picks a thumbnail mapping for the wanted size, and an empty
							// Optional means none fits.
							Optional<DSImageThumbnails.ThumbnailMapping> mapped = dsImageThumbnails
									.mapSize(dim.getWidth(), dim.getHeight());
							if (mapped.isPresent()) {
								Result<Result<IBitmap, DecErr>, DSErr> decodeResult = dsImageThumbnails
										.read(id, mapped.get(), in -> Result.ok(UtilBitmap.decodeBitmap(feel.getGraphics(), in)));
								if (decodeResult.hasErr()) {
									return Result.ok(AdvancedBitmapResult.failed(decodeResult.getErr()));
								}

								if (decodeResult.get().hasErr()) {
									return Result.ok(AdvancedBitmapResult.failed(decodeResult.get().getErr()));
								}

								return Result.ok(AdvancedBitmapResult.ok(decodeResult.get().get()));
							}
							return Result.err(new DSErr(DSErr.DSErrType.AbstractionNotAvailable, "thumb mapping not present"));
						}
				).ifErr(
						dsErr -> {
							// The fallback decodes the original with the decoder options, which
							// carry the scale, rotation and quality preferences.
							return transaction.getAbstraction(DSIdRead.class)
									.ifOk(dsIdRead -> {
										Result<Result<IBitmap, DecErr>, DSErr> decodeResult = dsIdRead
												.read(id, in -> Result
														.ok(UtilBitmap.decodeBitmap(feel.getGraphics(), in, getDecoderOptions(feel))));
										if (decodeResult.hasErr()) {
											return Result.ok(AdvancedBitmapResult.failed(decodeResult.getErr()));
										}

										if (decodeResult.get().hasErr()) {
											return Result.ok(AdvancedBitmapResult.failed(decodeResult.get().getErr()));
										}

										IBitmap bmp = decodeResult.get().get();
										// An original smaller than the wanted size on either axis
										// is marked low resolution, e.g. 800x600 decoded for a
										// wanted 1024x768.
										if (bmp.getWidth() < dim.getWidth() || bmp.getHeight() < dim.getHeight()) {
											return Result.ok(AdvancedBitmapResult.lowResOriginal(bmp));
										}

										return Result.ok(AdvancedBitmapResult.ok(bmp));
									});
						});
	}

	/**
	 * this is just a shortcut for the construction issue of err.setFailedId(id);
	 */
	DSErr enrichErr(@Nullable Id id, DSErr err) {
		// Mutates and returns the same error, taking the data source id from the id; a null id or
		// null error leaves the error untouched.
		if (err != null && id != null) {
			err.setFailedId(id);
			err.setFailedDataSourceId(id.getDataSourceId());
		}
		return err;
	}

	void log(String method, String msg, Object... args) {
	}

	DataSource getCache(DataSourcePool pool) {
		// A pool without a cache falls back to the VFS cache.
		DataSource source = pool.getCache().asNullable();

		if (source == null) {
			return VFS.getCache();
		}
		return source;
	}

	ImageDecoderOptions getDecoderOptions(BitmapLookAndFeel<?> feel) {
		// Each call builds a fresh options object that copies the scale, pre-rotation and quality
		// preference from the feel's options.
		ImageDecoderOptions options = new ImageDecoderOptions();
		options.setScale(feel.getOptions().getScale());
		options.setAutoRotate(feel.getOptions().isPreferPreRotate());
		options.setPreferQualityOverSpeed(feel.getOptions().isPreferQuality());
		return options;
	}


	private enum Category {
		Remote, Local, Unkown;

		/**
		 * Data source ids not listed map to Unkown, which EXACT handles like Remote, and switching
		 * on a null data source id throws NullPointerException.
		 */
		static Category detect(Id id) {
			switch (id.getDataSourceId()) {
			case "dropbox":
			case "cmp":
			case "picasa":
				return Remote;
			case "smb":
			case "local-fs":
			case "wiz":
			case "mediastore":
			case "cw":
				return Local;
			}
			return Unkown;
		}
	}
}
