package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.debug;

import com.brilaro.wiz.connector.datasource.WIZDataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Random;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.None;
import std.datasource.abstractions.dao.Path;

/**
 * Developer tool: fills a wiz data source with trash the way the download manager would leave
 * it, by writing the same download files again and again, so every older version stays behind
 * as unreachable content (for testing the compaction of the resources).
 */
public class WizTrashSimulator {
    static final int ROUNDS = 50;
    static final int FILES = 10;
    static final int FILE_SIZE = 16 * 1024;

    private final WIZDataSource mDataSource;
    private final Random mRandom = new Random();

    public WizTrashSimulator(WIZDataSource dataSource) {
        mDataSource = dataSource;
    }

    /**
     * Writes ROUNDS times FILES files of random content below "trash-simulation", each round in
     * one transaction, and stops at the first failed write.
     */
    public void simulateDLCManager() {
        Logger logger = LoggerFactory.getLogger(getClass());
        for (int round = 0; round < ROUNDS; round++) {
            Result<None, DSErr> result = mDataSource.execute(DataSource.IsolationLevel.Best, tx -> {
                for (int file = 0; file < FILES; file++) {
                    byte[] content = new byte[FILE_SIZE];
                    mRandom.nextBytes(content);
                    Result<None, DSErr> written = DS.writeBytes(tx, Path.create("trash-simulation", "download" + file), content);
                    if (written.hasErr()) {
                        return written;
                    }
                }
                return Result.none();
            });
            if (result.hasErr()) {
                logger.warn("trash simulation stopped in round {}: {}", round, result.getErr());
                return;
            }
        }
        logger.info("trash simulation wrote {} rounds of {} files", ROUNDS, FILES);
    }
}
