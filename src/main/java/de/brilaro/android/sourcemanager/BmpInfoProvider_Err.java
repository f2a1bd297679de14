package de.brilaro.android.sourcemanager;

import com.brilaro.wdg.bitmap.BitmapLookAndFeel;

import java.util.List;

import de.brilaro.android.views.IBitmapInfoProvider;
import std.Err;
import std.Optional;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.abstractions.dao.Id;

/**
 * Marks bitmaps that could not be loaded with an error badge. A click on the badge makes sure the
 * entry can be read again (logging in to its source if needed), then also the similar failed
 * entries; the listeners hear of every entry fixed or still failing.
 */
public class BmpInfoProvider_Err implements IBitmapInfoProvider {

    public interface OnFail {
        void onFail(Id id, Err err);
    }

    public interface OnFix {
        void onFix(Id id, DTO dto);
    }

    /** Other entries failing for the same reason. */
    public interface SimilarFailsProvider {
        List<Id> getSimilarFails(Id id, Err err);
    }

    private final ContextProvider mContextProvider;
    private OnFail mOnFail;
    private OnFix  mOnFix;
    private SimilarFailsProvider mSimilarFails;

    public BmpInfoProvider_Err(ContextProvider contextProvider) {
        mContextProvider = contextProvider;
    }

    public void setOnFail(OnFail onFail) {
        mOnFail = onFail;
    }

    public void setOnFix(OnFix onFix) {
        mOnFix = onFix;
    }

    public void setSimialarFailsProvider(SimilarFailsProvider provider) {
        mSimilarFails = provider;
    }

    @Override
    public Task<Optional<IBitmapInfo>> getInfo(BitmapLookAndFeel.AdvancedBitmapResult bitmapResult, Id bitmapId) {
        if (bitmapResult.getBitmap().isPresent()) {
            return Task.create(Result.ok(Optional.none()));
        }
        IBitmapInfo info = new IBitmapInfo() {
            @Override
            public int getIcoResId() {
                return R.drawable.bmpinfo_error;
            }

            @Override
            public Task<Optional<DTO>> onClickInfo() {
                return fix(bitmapId);
            }
        };
        return Task.create(Result.ok(Optional.some(info)));
    }

    /**
     * Reads the entry to learn its error, makes sure it can be read, then does the same for the
     * entries failing like it.
     */
    private Task<Optional<DTO>> fix(Id id) {
        return Task.create(Exec.inBackground(), () -> {
            Result<DTO, DSErr> before = DS.get(SM.getDSP(), id);
            Result<DTO, AsyncErr> fixed = SM.ensureDTO(mContextProvider, id, new ErrHandlerSettings()).await();
            if (fixed.hasErr()) {
                if (mOnFail != null) {
                    mOnFail.onFail(id, fixed.getErr());
                }
                return Result.ok(Optional.<DTO>none());
            }
            if (mOnFix != null) {
                mOnFix.onFix(id, fixed.get());
            }
            if (before.hasErr() && mSimilarFails != null) {
                for (Id other : mSimilarFails.getSimilarFails(id, before.getErr())) {
                    if (other.equals(id)) {
                        continue;
                    }
                    Result<DTO, AsyncErr> o = SM.ensureDTO(mContextProvider, other, new ErrHandlerSettings()).await();
                    if (o.isOk()) {
                        if (mOnFix != null) {
                            mOnFix.onFix(other, o.get());
                        }
                    } else if (mOnFail != null) {
                        mOnFail.onFail(other, o.getErr());
                    }
                }
            }
            return Result.ok(Optional.some(fixed.get()));
        });
    }
}
