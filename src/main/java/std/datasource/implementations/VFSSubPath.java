/*
 * Presents a delegate data source as if it were rooted at a sub-path. The constructor first
 * requires the delegate to guarantee the path and parent-path projections. It then configures a
 * PipedDataSourceBuilder so that paths sent to the delegate are merged with the root and path
 * fields read back are made relative to it. It also wraps each path-taking abstraction registered
 * here so that its path arguments are merged with the root before forwarding. The piped source is
 * built once, and every transaction runs against it under this object's own id.
 */
package std.datasource.implementations;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import std.ExceptionalFunction;
import std.Function;
import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.DTParentPath;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSPathDelete;
import std.datasource.abstractions.ds.DSPathMirroredLocalFileSystem;
import std.datasource.abstractions.ds.DSPathMkDir;
import std.datasource.abstractions.ds.DSPathMove;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.abstractions.ds.DSPathTransactionRoot;
import std.datasource.abstractions.ds.DSPathWrite;
import std.datasource.cts.Capabilities;

@Deprecated
public class VFSSubPath implements DataSource {

	private final String mId;
	private final DataSource mSubPathDelegate;
	private final String mDelegateId;
	final Path mRoot;

	public VFSSubPath(String id, DataSource dataSource, Path root) {
		// Capabilities are read once, at construction; later changes to the delegate are not
		// re-checked.
		Capabilities capabilities = DS.getCapabilities(dataSource).get();
		// Both projections must be guaranteed, not merely available, otherwise construction fails
		// before any pipe is built.
		if (!capabilities.hasProjection(Capabilities.AvailabilityCategory.Guaranteed, DTPath.class) ||
				!capabilities.hasProjection(Capabilities.AvailabilityCategory.Guaranteed, DTParentPath.class)) {
			throw new IllegalArgumentException("the given datasource does not support path or parentPath: " + dataSource);
		}

		mDelegateId = dataSource.getId();

		mId = id;

		mRoot = root;

		PipedDataSourceBuilder builder = PipedDataSourceBuilder.createPipe(dataSource);
		// Inbound converters rewrite values given to the delegate, and outbound converters rewrite
		// values it returns. For example, with root a/b, a caller path c is sent as merge(a/b, c),
		// and a returned path under a/b goes back through relativeTo(a/b).
		builder.pipeInField(DTPath.class, path -> Path.merge(root, path));
		builder.pipeOutField(DTPath.class, path -> path.relativeTo(root));
		builder.pipeInField(DTParentPath.class, path -> Path.merge(root, path));
		builder.pipeOutField(DTParentPath.class, path -> path.relativeTo(root));

		// Each wrapper casts the delegate's implementation and forwards the call with a
		// root-merged path; its Result is returned unchanged.
		builder.pipeAbstraction(DSPathMkDir.class, dirFun -> {
			DSPathMkDir relOrig = (DSPathMkDir) dirFun;
			return new DSPathMkDir() {
				@Override
				public Result<None, DSErr> createDirectory(Path path) {
					return relOrig.createDirectory(Path.merge(root, path));
				}
			};
		});

		builder.pipeAbstraction(DSPathDelete.class, dirFun -> {
			DSPathDelete relOrig = (DSPathDelete) dirFun;
			return new DSPathDelete() {
				@Override
				public Result<None, DSErr> delete(Path path) {
					return relOrig.delete(Path.merge(root, path));
				}
			};
		});

		builder.pipeAbstraction(DSPathMove.class, dirFun -> {
			DSPathMove relOrig = (DSPathMove) dirFun;
			return new DSPathMove() {

				@Override
				public Result<None, DSErr> move(Path source, Path destination, DSPathMove.CopyOption...copyOptions) {
					// Both endpoints are rebased, so callers pass only root-relative paths.
					return relOrig.move(Path.merge(root, source), Path.merge(root, destination), copyOptions);
				}
			};
		});

		builder.pipeAbstraction(DSPathRead.class, relOrig0 -> {
			DSPathRead relOrig = (DSPathRead) relOrig0;
			return new DSPathRead() {
				@Override
				public <Res> Result<Res, DSErr> read(Path path, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> fun) {
					// Only the path is rebased; the callback receives the delegate's stream as is.
					return relOrig.read(Path.merge(root, path), fun);
				}
			};
		});

		builder.pipeAbstraction(DSPathWrite.class, relOrig0 -> {
			DSPathWrite relOrig = (DSPathWrite) relOrig0;
			return new DSPathWrite() {
				@Override
				public <Res> Result<Res, DSErr> write(Path path, ExceptionalFunction<Result<Res, DSErr>, OutputStream, IOException> fun) {
					return relOrig.write(Path.merge(root, path), fun);
				}
			};
		});

		builder.pipeAbstraction(DSPathTransactionRoot.class, relOrig0 -> {
			DSPathTransactionRoot relOrig = (DSPathTransactionRoot) relOrig0;
			return new DSPathTransactionRoot() {
				@Override
				public Result addRoot(Path path) {
					// The delegate's untyped Result is passed straight through.
					return relOrig.addRoot(Path.merge(root, path));
				}
			};
		});

		builder.pipeAbstraction(DSPathMirroredLocalFileSystem.class, relOrig0 -> {
			DSPathMirroredLocalFileSystem relOrig = (DSPathMirroredLocalFileSystem) relOrig0;
			return new DSPathMirroredLocalFileSystem() {

				@Override
				public Result<File, DSErr> getLocalFile(Path path) {
					// The File returned is the delegate's own and is not made relative to the
					// root.
					return relOrig.getLocalFile(Path.merge(root, path));
				}
			};
		});
		// All later calls to execute go through this single piped instance.
		mSubPathDelegate = builder.create();
	}

	/**
	 * Returns the root exactly as it was passed in, without normalising it.
	 */
	public Path getRoot() {
		return mRoot;
	}

	@Override
	public String getId() {
		// Returns the id given at construction, not the delegate's id.
		return mId;
	}

	@Override
	public <T> Result<T, DSErr> execute(IsolationLevel isolation, Function<Result<T, DSErr>, DataSourceTransaction> code) {
		// Transaction code sees the piped view, so the paths it reads and writes are
		// root-relative.
		return mSubPathDelegate.execute(isolation, code);
	}
}
