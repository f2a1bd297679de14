/*
 * Exposes a project stored as a local directory or zip file as a detached project revision for
 * migration. The constructor parses metadata once, through withSource and MCFInfo::parse, and the
 * getters answer from that parsed info. insert opens the source again and copies its tree into the
 * destination transaction, skipping top-level entries named revisions. withSource is where the
 * choice between a directory data source and a zip reader is made, and where transaction errors
 * turn back into MigrationException.
 */
package de.brilaro.cewe.project.mps2x;

import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.project.CWWorkspace.PhotoworldProjectType;
import de.brilaro.cewe.project.DTArticles;

import java.io.File;
import java.io.IOException;
import java.util.List;

import std.ExceptionalFunction;
import std.None;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Path;
import std.datasource.implementations.DSZipFileRead;

class MCFImporter implements CWWorkspace.CWDetachedProjectRevision {
  private final MCFProject mProject;
  private final MCFInfo    mInfo;


  /**
   * A missing local file or unreadable metadata throws here, so the getters can rely on mInfo
   * being set.
   */
  MCFImporter(MCFProject mcfProject) throws CWWorkspace.MigrationException {
    mProject = mcfProject;
    mInfo = withSource(MCFInfo::parse);
  }


  @Override
  public long getVersion() {
    return mInfo.getVersion();
  }


  @Override
  public PhotoworldProjectType getProjectModelKind() {
    return mInfo.getType();
  }


  @Override
  public String getDisplayName() {
    return mInfo.getTitle();
  }


  @Override
  public DTArticles.CWArticles getArticles() {
    return mInfo.getArticles();
  }


  /**
   * Each call reopens the source file. Copying starts at the root on both sides, and the returned
   * total is discarded.
   */
  @Override
  public void insert(DataSourceTransaction dstTransaction) throws CWWorkspace.MigrationException {
    withSource(srcTransaction -> {
      Result<Long, DSErr> result = copyRecursiveWithoutBackups(srcTransaction, Path.getRoot(), dstTransaction, Path.getRoot());
      if (result.hasErr()) {
        throw new CWWorkspace.MigrationException("failed to copy extra", result.getErr().asException());
      }
      return None.NIL;
    });
  }


  @Override
  public long getLastModified() {
    return mInfo.getLastModified();
  }


  <E> E withSource(ExceptionalFunction<E, DataSourceTransaction, CWWorkspace.MigrationException> job) throws CWWorkspace.MigrationException {
    // Runs job in a Default-isolation transaction over the project's local file. A
    // MigrationException from job travels through DSErr.auto and is rethrown wrapped, which adds a
    // layer around the job's own exception.
    Optional<File> localFile = mProject.getLocalFile();
    if (!localFile.isPresent()) {
      throw new CWWorkspace.MigrationException("there is no local source file present. This is not supported");
    }

    // Directories are read in place through a VFS sub data source named after the directory.
    if (localFile.get().isDirectory()) {
      Result<DataSource, DSErr> subDataSourceResult = VFS.subDataSource(localFile.get().getName(), localFile.get());
      if (subDataSourceResult.hasErr()) {
        throw new CWWorkspace.MigrationException("not able to get sub datasource", subDataSourceResult.getErr().asException());
      }

      DataSource src = subDataSourceResult.get();
      Result<E, DSErr> result = src.execute(DataSource.IsolationLevel.Default, transaction -> {
        try {
          return Result.ok(job.apply(transaction));
        } catch (CWWorkspace.MigrationException e) {
          return Result.err(DSErr.auto(e));
        }
      });
      if (result.hasErr()) {
        throw new CWWorkspace.MigrationException("failed to apply source job", result.getErr().asException());
      } else {
        return result.get();
      }
    }

    // Any other file is opened as a zip. An IOException while opening or running it is reported as
    // an unreadable zip.
    try {
      DSZipFileRead src = new DSZipFileRead(localFile.get().getName(), localFile.get());
      try {
        Result<E, DSErr> result = src.execute(DataSource.IsolationLevel.Default, transaction -> {
          try {
            return Result.ok(job.apply(transaction));
          } catch (CWWorkspace.MigrationException e) {
            return Result.err(DSErr.auto(e));
          }
        });
        if (result.hasErr()) {
          throw new CWWorkspace.MigrationException("failed to apply source job", result.getErr().asException());
        } else {
          return result.get();
        }
      } finally {
        // Releases the zip reader whether the job succeeded, failed or threw.
        src.destroy();
      }
    } catch (IOException e) {
      throw new CWWorkspace.MigrationException("not able to open zip: " + localFile.get(), e);
    }
  }


  /**
   * Lists only the direct children of srcRoot. Files go through copyBlob and directories through
   * copyDirectory, which copies each subdirectory whole, so only direct children named revisions
   * are skipped. The returned value is the sum of the per-entry results.
   */
  static Result<Long, DSErr> copyRecursiveWithoutBackups(DataSourceTransaction srcTransaction, Path srcRoot, DataSourceTransaction dstTransaction, Path dstRoot) throws CWWorkspace.MigrationException {
    Result<List<DTO>, DSErr> listResults = DS.list(srcTransaction, srcRoot);
    if (listResults.hasErr()) {
      return Result.castErr(listResults);
    }
    long total = 0L;
    for (DTO cur : listResults.get()) {
      Path curPath = cur.get(DTPath.class, null);
      if (curPath == null) {
        throw new CWWorkspace.MigrationException("src dto does not have a path: " + cur);
      }
      // Maps each entry by its path relative to srcRoot. For example, with both roots at the root
      // path, an entry data/project.ppm maps to data/project.ppm in the destination.
      Path curDstPath = Path.merge(dstRoot, curPath.relativeTo(srcRoot));
      // stored revisions are not copied
      if (curPath.getName().equals("revisions")) {
        continue;
      }

      Result<Long, DSErr> result;
      switch (cur.get(DTEntryType.class, null)) {
        case Regular:
          result = DS.copyBlob(srcTransaction, curPath, dstTransaction, curDstPath);
          break;
        case Directory:
          result = DS.copyDirectory(srcTransaction, curPath, dstTransaction, curDstPath, null);
          break;
        default:
          throw new CWWorkspace.MigrationException("unsupported type: " + cur);
      }

      // The first failing entry stops the loop. Entries copied before it remain in the destination
      // transaction.
      if (result.hasErr()) {
        return Result.castErr(result);
      } else {
        total += result.get();
      }
    }
    return Result.ok(total);
  }
}
