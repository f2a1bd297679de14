/*
 * Implements one transaction of the Wiz-backed data source as a set of abstraction objects that
 * `getAbstraction` hands out by exact class match. Every content operation (read, write, delete,
 * mkdir, move and tree queries) goes through a single `UnionStage` built from the stage and the
 * optional head commit given to the constructor. Path and id variants convert to a `NamePath` and
 * share one internal method each, which turns any `IOException` into a `DSErr`. The message, tag
 * and time setters only record values in fields that the package-private getters read back, while
 * reverse commit and tag listing go straight to the parent's `Wiz` store instead of the stage.
 */
package com.brilaro.wiz.connector.datasource;

import com.brilaro.wiz.BlobWriter;
import com.brilaro.wiz.Hash;
import com.brilaro.wiz.NamePath;
import com.brilaro.wiz.Wiz;
import com.brilaro.wiz.exception.NotUniqueException;
import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.pack.Stage;
import com.brilaro.wiz.pack.UnionStage;
import com.brilaro.wiz.relational.WizDBTransaction;
import com.brilaro.wiz.root.Head;
import com.brilaro.wiz.root.Tag;
import com.brilaro.wiz.tree.MergeTree;
import com.brilaro.wiz.tree.TreeEntryType;

import io.Base16;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.ExceptionalFunction;
import std.Function;
import std.None;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTParentPath;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.DTSnapshot;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.dao.Snapshot;
import std.datasource.abstractions.ds.DSIdCreate;
import std.datasource.abstractions.ds.DSIdDelete;
import std.datasource.abstractions.ds.DSIdMkDir;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSIdSubSet;
import std.datasource.abstractions.ds.DSIdWrite;
import std.datasource.abstractions.ds.DSPathDelete;
import std.datasource.abstractions.ds.DSPathId;
import std.datasource.abstractions.ds.DSPathMkDir;
import std.datasource.abstractions.ds.DSPathMove;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.abstractions.ds.DSPathSubSet;
import std.datasource.abstractions.ds.DSPathWrite;
import std.datasource.abstractions.ds.DSPathWriteFSync;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.abstractions.ds.DSTransactionCommitHook;
import std.datasource.abstractions.ds.DSTransactionCreateTag;
import std.datasource.abstractions.ds.DSTransactionReverseCommit;
import std.datasource.abstractions.ds.DSTransactionSupportsRollback;
import std.datasource.abstractions.ds.DSTransactionTime;
import std.datasource.abstractions.ds.DSTransactionUpdateMessage;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;
import std.datasource.cts.queries.QueryByFilterPath;
import std.datasource.cts.queries.QueryByFilterPathChildren;
import std.datasource.cts.queries.QueryTransactionTags;
import std.datasource.implementations.VFSSubId;
import std.datasource.implementations.VFSSubPath;

public class WIZTransaction implements DataSourceTransaction {


	private final static boolean MERGE_ON_HEAD = false;
	/**
	 * Single view used for all reads, writes and tree lookups in this transaction; it is created
	 * once in the constructor and never replaced.
	 */
	private final UnionStage unionStage;
	private final WIZDataSource parent;
	/**
	 * Used directly only by `wrapNode`, to ask for the size of a blob written in this transaction
	 * before falling back to the committed reader.
	 */
	private final Stage stage;
	/**
	 * Stays null until `setMessage` is called; `getTransactionMessage` maps null to an empty
	 * string.
	 */
	private String mTransactionMessage;
	private String mTransactionTagMessage;
	/**
	 * Stays null until `setTag` is called; `getTransactionTagName` maps null to an empty string.
	 */
	private String mTransactionTagName;
	/**
	 * Null unless `DSTransactionTime.setTime` was called; `getTransactionTime` returns it
	 * unchanged, so callers of that getter must handle null.
	 */
	private @Nullable Long overriddenTransactionTime;

	/**
	 * Created on the first `DSWizDB` request and then reused, so all callers of that abstraction
	 * share one `WizDBTransaction`.
	 */
	private @Nullable DSWizDB wizDB; // CAUTION: dont let this escape the transaction


	/**
	 * Has no overrides; handing out this object is the whole signal that rollback is supported.
	 */
	private final DSTransactionSupportsRollback mDSTransactionSupportsRollback = new DSTransactionSupportsRollback() {
	};
	private final DSPathId mDSPathId = new DSPathId() {
	};
	/**
	 * Marker object for id creation; it overrides nothing.
	 */
	private final DSIdCreate mDSIdCreate = new DSIdCreate() {
	};
	/**
	 * The id is turned into a path and read through `readInternal`, so an id and its path always
	 * reach the same entry.
	 */
	private final DSIdRead mDSIdRead = new DSIdRead() {
		@Override
		public <Res> Result<Res, DSErr> read(Id id, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> fn) {
			return readInternal(id.toPath(), fn);
		}
	};
	private final DSPathRead mDSPathRead = new DSPathRead() {
		@Override
		public <Res> Result<Res, DSErr> read(Path path, ExceptionalFunction<Result<Res, DSErr>, InputStream,
				IOException> fn) {
			return readInternal(path, fn);
		}


	};
	/**
	 * Each call overwrites the previous message; there is no validation and no error path.
	 */
	private final DSTransactionUpdateMessage mDSTransactionMessage = new DSTransactionUpdateMessage() {
		@Override
		public Result<None, DSErr> setMessage(String msg) {
			mTransactionMessage = msg;
			return Result.none();
		}
	};
	private final DSTransactionCreateTag mDSTransactionTag = new DSTransactionCreateTag() {
		@Override
		public Result<None, DSErr> setTag(String name, String description) {
			// A null description is stored as an empty string, but the name is stored as given, so
			// a null name is only mapped to an empty string later by the getter.
			mTransactionTagMessage = description == null ? "" : description;
			mTransactionTagName = name;
			return Result.none();
		}
	};
	/**
	 * The same object is returned for both `DSPathWrite` and `DSPathWriteFSync`; the write does
	 * nothing beyond `writeInternal`.
	 */
	private final DSPathWriteFSync mDSPathWrite = new DSPathWriteFSync() {
		@Override
		public <Res> Result<Res, DSErr> write(Path path, ExceptionalFunction<Result<Res, DSErr>, OutputStream, IOException> functionTransaction) {
			return writeInternal(path, functionTransaction);
		}
	};
	private final DSIdWrite mDSIdWrite = new DSIdWrite() {
		@Override
		public <Res> Result<Res, DSErr> write(Id id, ExceptionalFunction<Result<Res, DSErr>, OutputStream, IOException> functionTransaction) {
			return writeInternal(id.toPath(), functionTransaction);
		}
	};
	private final DSPathDelete mDSPathDelete = new DSPathDelete() {
		@Override
		public Result<None, DSErr> delete(Path path) {
			return deleteInternal(path);
		}
	};
	private final DSIdDelete mDSIdDelete = new DSIdDelete() {
		@Override
		public Result<None, DSErr> delete(Id id) {
			return deleteInternal(id.toPath());
		}
	};
	private final DSPathMkDir mDSPathMkDir = new DSPathMkDir() {

		@Override
		public Result<None, DSErr> createDirectory(Path path) {
			return createDirectoryInternal(path);
		}
	};
	private final DSIdMkDir mDSIdMkDir = new DSIdMkDir() {
		@Override
		public Result<None, DSErr> createDirectory(Id id) {
			return createDirectoryInternal(id.toPath());
		}
	};

	/**
	 * Forwards the copy options untouched; `moveInternal` decides which of them matter.
	 */
	private final DSPathMove mDSPathMove = (Path p, Path target, DSPathMove.CopyOption... options) -> moveInternal(p, target, options);

	private final DSQuery mDSQuery = new DSQuery() {

		// Built once for each `DSQuery` object, and this transaction creates that object once, so
		// repeated `getCapabilities` calls return the same instance.
		private final Capabilities mCapabilities = Capabilities.CapabilitiesBuilder.declare()
				// queries
				.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterId.class)))
				.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterIdChildren.class)))
				.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterPath.class)))
				.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterPathChildren.class)))
				.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryTransactionTags.class)))
				// isolation
				.addIsolation(Capabilities.Cap.guaranteed(DataSource.IsolationLevel.None))
				.addIsolation(Capabilities.Cap.guaranteed(DataSource.IsolationLevel.Best))
				.addIsolation(Capabilities.Cap.guaranteed(DataSource.IsolationLevel.MVCC))
				.addIsolation(Capabilities.Cap.guaranteed(DataSource.IsolationLevel.RepeatableRead))
				.addIsolation(Capabilities.Cap.guaranteed(DataSource.IsolationLevel.Serializable))
				//abstractions /capabilities
				.addAbstraction(Capabilities.Cap.guaranteed(DSPathRead.class))
				.addAbstraction(Capabilities.Cap.guaranteed(DSPathMkDir.class))
				.addAbstraction(Capabilities.Cap.guaranteed(DSPathDelete.class))
				.addAbstraction(Capabilities.Cap.guaranteed(DSPathId.class))
				.addAbstraction(Capabilities.Cap.guaranteed(DSPathWrite.class))
				.addAbstraction(Capabilities.Cap.guaranteed(DSPathWriteFSync.class))
				.addAbstraction(Capabilities.Cap.guaranteed(DSIdCreate.class))
				.addAbstraction(Capabilities.Cap.guaranteed(DSIdRead.class))
				.addAbstraction(Capabilities.Cap.guaranteed(DSIdWrite.class))
				.addAbstraction(Capabilities.Cap.guaranteed(DSIdDelete.class))
				.addAbstraction(Capabilities.Cap.guaranteed(DSIdMkDir.class))
				.addAbstraction(Capabilities.Cap.guaranteed(DSPathMove.class))
				.addAbstraction(Capabilities.Cap.guaranteed(DSTransactionReverseCommit.class))
				.addAbstraction(Capabilities.Cap.guaranteed(DSTransactionCommitHook.class))
				.addAbstraction(Capabilities.Cap.guaranteed(DSTransactionCreateTag.class))
				.addAbstraction(Capabilities.Cap.guaranteed(DSTransactionUpdateMessage.class))
				.addAbstraction(Capabilities.Cap.guaranteed(DSTransactionSupportsRollback.class))
				.addAbstraction(Capabilities.Cap.guaranteed(DSWizDB.class))
				// projections
				.addProjection(Capabilities.Cap.guaranteed(DTId.class))
				.addProjection(Capabilities.Cap.guaranteed(DTParentId.class))
				.addProjection(Capabilities.Cap.guaranteed(DTPath.class))
				.addProjection(Capabilities.Cap.guaranteed(DTParentPath.class))
				.addProjection(Capabilities.Cap.guaranteed(DTEntryType.class))
				.addProjection(Capabilities.Cap.guaranteed(DTRevision.class))
				.addProjection(Capabilities.Cap.guaranteed(DTDisplayName.class))
				.addProjection(Capabilities.Cap.guaranteed(DTBlobSize.class))
				.addProjection(Capabilities.Cap.guaranteed(DTLastMod.class))
				.create();

		@Override
		public Result<Capabilities, DSErr> getCapabilities() {
			return Result.ok(mCapabilities);
		}


		// A missing node and a node marked deleted both count as absent, so deleted entries still
		// held in the merge tree never answer a lookup.
		private boolean isNil(@Nullable MergeTree.TreeNode n) {
			return n == null || n.isDeleted();
		}


		private <T> Iterator<T> iteratorFrom(List<T> mList) {
			return DS.iteratorFrom(mList);
		}

		// Tries the query kinds in a fixed order (by id, by path, children by id, children by
		// path, tags), and the first one that matches produces the answer. A query matching none
		// of them yields an invalid-query error. An `IOException` from any branch becomes
		// `DSErr.auto`, and `fn` is then not called.
		@Override
		public <T> Result<T, DSErr> withEntries(Query dsQuery, Function<Result<T, DSErr>, Iterator<DTO>> fn) {
			try {
				Optional<QueryByFilterId.QueryByFilterIdAccess> mQueryById = Queries.getMaster(QueryByFilterId.class).apply(dsQuery);
				if (mQueryById.isPresent()) {
					MergeTree.TreeNode node = getCurrentTree().getRoot().getFromTree(NamePath.fromPath(mQueryById.get().getId().toPath()));
					// Besides existing, the entry's id must have a structural parent, so an id
					// without one gets `ResourceNotFound` even when its node exists.
					if (!isNil(node) && mQueryById.get().getId().getStructuralParent().isPresent()) {
						DTParentId parentId = new DTParentId(mQueryById.get().getId().getStructuralParent().get());
						return fn.apply(iteratorFrom(wrap(parentId, new DTParentPath(parentId.getValue().toPath()), dsQuery.getProjection(), node)));
					}
					return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, mQueryById.get().getId().toString()));
				}


				// { find by path


				Optional<QueryByFilterPath.QueryByFilterPathAccess> mFindByPath = Queries.getMaster(QueryByFilterPath.class).apply(dsQuery);
				if (mFindByPath.isPresent()) {
					MergeTree.TreeNode node = getCurrentTree().getRoot().getFromTree(NamePath.fromPath(mFindByPath.get().getPath()));
					if (!isNil(node) && mFindByPath.get().getPath().getParent().isPresent()) {
						// The parent id is rebuilt from the data source id and the parent path. A
						// path with no parent falls through to `ResourceNotFound`, just like a
						// missing entry.
						return fn.apply(iteratorFrom(wrap(new DTParentId(Id.create(parent.getId(), mFindByPath.get().getPath().getParent().get())),
								new DTParentPath(mFindByPath.get().getPath().getParent().get()), dsQuery.getProjection(), node)));
					}
					return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, mFindByPath.get().getPath().toString()));
				}

				// }


				// { list children

				Optional<QueryByFilterIdChildren.QueryByFilterIdChildrenAccess> mQueryByIdChildren = Queries.getMaster(QueryByFilterIdChildren.class).apply(dsQuery);
				if (mQueryByIdChildren.isPresent()) {
					Id parentId = mQueryByIdChildren.get().getParentId();

					MergeTree.TreeNode node = getCurrentTree().getRoot().getFromTree(NamePath.fromPath(parentId.toPath()));
					// The cast below is safe only because the type was checked as `Tree` first.
					if (!isNil(node) && node.getType() == TreeEntryType.Tree) {
						return fn.apply(iteratorFrom(wrap(new DTParentId(parentId), new DTParentPath(parentId.toPath()), dsQuery.getProjection(), ((MergeTree.TreeNodeDir) node).getChildren())));
					}
					// A missing parent and a non-directory parent both yield an empty listing
					// instead of an error, so a caller cannot tell them apart from an empty
					// directory.
					return fn.apply(DS.iteratorFrom(Collections.emptyList()));
				}


				// }


				// { list by path

				Optional<QueryByFilterPathChildren.QueryByFilterPathChildrenAccess> mListChildren = Queries.getMaster(QueryByFilterPathChildren.class).apply(dsQuery);
				if (mListChildren.isPresent()) {
					Path parentPath = mListChildren.get().getParentPath();
					MergeTree.TreeNode node = getCurrentTree().getRoot().getFromTree(NamePath.fromPath(parentPath));
					if (!isNil(node) && node.getType() == TreeEntryType.Tree) {
						return fn.apply(iteratorFrom(wrap(new DTParentId(Id.create(parent.getId(), parentPath)), new DTParentPath(parentPath), dsQuery.getProjection(), ((MergeTree.TreeNodeDir) node).getChildren())));
					}
					// Same rule as the id-based listing: no directory there means an empty result,
					// not an error.
					return fn.apply(DS.iteratorFrom(Collections.emptyList()));
				}


				// }


				// { query snapshot tags

				if (Queries.getMaster(QueryTransactionTags.class).apply(dsQuery).isPresent()) {
					// If listing the tags fails, the error is passed on with its type recast, and
					// `fn` is never called.
					Result<Iterator<DTO>, DSErr> tags = listSnapshotTags();
					if (tags.isOk()) {
						return fn.apply(tags.get());
					} else {
						return Result.castErr(tags);
					}
				}


				// }


				return Result.err(DSErr.invalidQuery(dsQuery));
			} catch (IOException e) {
				return Result.err(DSErr.auto(e));
			}
		}

		// Convenience form for a single node; it goes through the list overload, so a deleted node
		// produces an empty list.
		private List<DTO> wrap(DTParentId parentId, DTParentPath parentPath, Projection projection, MergeTree.TreeNode... nodes) throws IOException {
			return wrap(parentId, parentPath, projection, std.Collections.list(nodes));
		}

		// Deleted children are skipped, so the result can be shorter than `nodes`; for example,
		// three children with one deleted give two DTOs.
		private List<DTO> wrap(DTParentId parentId, DTParentPath parentPath, Projection projection, List<MergeTree.TreeNode> nodes) throws IOException {
			List<DTO> entries = new ArrayList<>(nodes.size());
			for (int i = 0; i < nodes.size(); i++) {
				MergeTree.TreeNode node = nodes.get(i);
				if (node.isDeleted()) {
					continue;
				}

				entries.add(wrapNode(parentId, parentPath, projection, node));
			}

			return entries;
		}

		// Builds one DTO whose id and path are the parent's id and path extended by the node name.
		// Every projection is filled except blob size, which is only computed when requested.
		private DTO wrapNode(DTParentId parentId, DTParentPath parentPath, Projection projection, MergeTree.TreeNode node) throws IOException {
			DTOBuilder b = DTOBuilder.define(parent.getId());
			Id id = Id.createChild(parentId.getValue(), node.getName().toString());
			b.put(DTId.class, new DTId(id));

			b.put(DTParentId.class, parentId);
			b.put(DTPath.class, new DTPath(Path.createChild(parentPath.getValue(), node.getName().toString())));
			b.put(DTParentPath.class, parentPath);
			// This placeholder is replaced further down, where the last-modified field is set
			// again from the base timestamp.
			b.put(DTLastMod.class, new DTLastMod(0L));
			b.put(DTRevision.class, new DTRevision(node.getRevision()));
			if (node instanceof MergeTree.TreeNodeBlob) {
				b.put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Regular));
				MergeTree.TreeNodeBlob blobNode = (MergeTree.TreeNodeBlob) node;
				// An empty projection is treated as a request for everything, so the size is
				// computed then as well; otherwise the stage and reader lookups are skipped unless
				// `DTBlobSize` is asked for.
				if (projection.getProjections().isEmpty() || projection.getProjections().contains(DTBlobSize.class)) {
					// staged size first, then the committed one
					Long size = stage.getBlobSize(blobNode.getBlob());
					if (size == null) {
						size = getWiz().getReader().getBlobSize(blobNode.getBlob());
					}
					// When neither the stage nor the committed store knows the blob, the size is
					// reported as 0 instead of failing the query.
					if (size == null) {
						size = 0L;
					}
					b.put(DTBlobSize.class, new DTBlobSize(size));
				}
			} else {
				// Any node that is not a blob node is reported as a directory.
				b.put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Directory));
			}
			b.put(DTDisplayName.class, new DTDisplayName(node.getName().toString()));

			// Every entry gets the same value here, the union stage's base timestamp, not a
			// per-entry modification time.
			b.put(DTLastMod.class, new DTLastMod(unionStage.getBaseTimestamp()));

			return b.create();

		}
	};
	/**
	 * Moves the parent's named head to another commit directly in the `Wiz` store, leaving this
	 * transaction's stage untouched. The snapshot id is read as hex and must name a commit the
	 * reader can load. Otherwise `ResourceNotFound` is returned and the head is not changed.
	 */
	private final DSTransactionReverseCommit mDSTransactionReverseCommit = new DSTransactionReverseCommit() {
		@Override
		public Result<None, DSErr> reverseCommit(Snapshot snapshot) {
			try {
				Hash hash = new Hash(Base16.decode(snapshot.getId()));
				if (getWiz().getReader().getCommit(hash) == null) {
					return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "commit '" + snapshot.getId() + "' not found"));
				}
				getWiz().setHead(parent.getHeadName(), hash);
				// Commit hooks are notified with the snapshot's own metadata, not with a newly
				// created commit.
				parent.notifyCommit(snapshot.getId(), snapshot.getName(), snapshot.getTimestamp(), snapshot.getMessage(), snapshot.getKind());
				return Result.none();
			} catch (IOException e) {
				return Result.err(DSErr.auto(e));
			}
		}

		// Reports what the parent's head points to now, which fails with `ResourceNotFound` if
		// either the head or its commit cannot be loaded.
		@Override
		public Result<Snapshot, DSErr> getCurrent() {
			try {
				Head head = getWiz().getHead(parent.getHeadName());
				if (head == null) {
					return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "head '" + parent.getHeadName() + "' not found"));
				}
				NodeCommit.Commit commitHead = getWiz().getReader().getCommit(head.getCommit());
				if (commitHead == null) {
					return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "commit '" + head.getCommit() + "' not found"));
				}
				// The snapshot id is the commit hash as a string, and its name is the head name.
				// The kind is always `Transaction`, unlike tag listings, which use `Tag`.
				return Result.ok(Snapshot.create(head.getCommit().toString(), parent.getHeadName(), commitHead.getMessage(), commitHead.getTime(), Snapshot.SnapshotKind.Transaction));
			} catch (IOException e) {
				return Result.err(DSErr.auto(e));
			}
		}
	};
	/**
	 * Hooks are added to and removed from the parent data source, not held by this transaction;
	 * both calls always report success.
	 */
	private final DSTransactionCommitHook mDSTransactionCommitHook = new DSTransactionCommitHook() {
		@Override
		public Result<None, DSErr> add(CommitHook commitHook) {
			parent.addCommitHook(commitHook);
			return Result.none();
		}

		@Override
		public Result<None, DSErr> remove(CommitHook commitHook) {
			parent.remCommitHook(commitHook);
			return Result.none();
		}
	};

	/**
	 * `head` may be null; it is passed as-is, together with the stage, to a hierarchical
	 * `UnionStage`.
	 */
	WIZTransaction(WIZDataSource parent, Stage stage, @Nullable NodeCommit.Commit head) throws IOException {
		this.parent = parent;
		this.stage = stage;
		unionStage = new UnionStage(stage, head, NodeCommit.TreeKind.HIERARCHICAL);
	}


	/*
	Note, that this supports exactly any abstraction implemented in this specific DS.
	Even methods which are not supported by the query Capabilities, may be used blindly
	with the hope of everything goes well. Undefined behavior is of course allowed for
	this kind of API.
	 */

	String getTransactionMessage() {
		return mTransactionMessage == null ? "" : mTransactionMessage;
	}

	String getTransactionTagName() {
		return mTransactionTagName == null ? "" : mTransactionTagName;
	}

	String getTransactionTagMessage() {
		return mTransactionTagMessage == null ? "" : mTransactionTagMessage;
	}

	/**
	 * Unlike the string getters, this returns null when no time was set.
	 */
	Long getTransactionTime() {
		return this.overriddenTransactionTime;
	}

	/**
	 * Answers from the union stage, so writes, deletes, mkdirs and moves made through any
	 * abstraction of this transaction count.
	 */
	public boolean hasModifications() {
		return unionStage.isModified();
	}

	/**
	 * Matches the requested class by identity, so only the exact interfaces listed here are
	 * served, never a subtype. Most answers are the prebuilt fields, so repeated requests return
	 * the same object. The subset and time abstractions are created anew on each call, and any
	 * other class yields an invalid-abstraction error.
	 */
	@Override
	public <T> Result<T, DSErr> getAbstraction(Class<T> abstraction) {
		if (abstraction == DSQuery.class) {
			return Result.ok((T) mDSQuery);
		}

		if (abstraction == DSPathRead.class) {
			return Result.ok((T) mDSPathRead);
		}

		if (abstraction == DSIdRead.class) {
			return Result.ok((T) mDSIdRead);
		}

		if (abstraction == DSTransactionUpdateMessage.class) {
			return Result.ok((T) mDSTransactionMessage);
		}

		if (abstraction == DSTransactionCreateTag.class) {
			return Result.ok((T) mDSTransactionTag);
		}

		if (abstraction == DSTransactionSupportsRollback.class) {
			return Result.ok((T) mDSTransactionSupportsRollback);
		}

		if (abstraction == DSPathWrite.class) {
			return Result.ok((T) mDSPathWrite);
		}

		// Same object as for `DSPathWrite`, so both abstractions share one write path.
		if (abstraction == DSPathWriteFSync.class) {
			return Result.ok((T) mDSPathWrite);
		}

		if (abstraction == DSIdWrite.class) {
			return Result.ok((T) mDSIdWrite);
		}

		if (abstraction == DSPathId.class) {
			return Result.ok((T) mDSPathId);
		}

		if (abstraction == DSIdCreate.class) {
			return Result.ok((T) mDSIdCreate);
		}

		if (abstraction == DSPathDelete.class) {
			return Result.ok((T) mDSPathDelete);
		}

		if (abstraction == DSIdDelete.class) {
			return Result.ok((T) mDSIdDelete);
		}

		if (abstraction == DSPathMkDir.class) {
			return Result.ok((T) mDSPathMkDir);
		}

		if (abstraction == DSIdMkDir.class) {
			return Result.ok((T) mDSIdMkDir);
		}

		if (abstraction == DSPathMove.class) {
			return Result.ok((T) mDSPathMove);
		}

		if (abstraction == DSTransactionReverseCommit.class) {
			return Result.ok((T) mDSTransactionReverseCommit);
		}

		if (abstraction == DSTransactionCommitHook.class) {
			return Result.ok((T) mDSTransactionCommitHook);
		}

		if (abstraction == DSPathSubSet.class) {
			return Result.ok((T) new DSPathSubSet() {

				@Override
				public Result<DataSource, DSErr> subset(String subId, Path p) {
					// The path becomes an id under the parent's id. Both sub-sources wrap the
					// parent data source, not this transaction, so they do not see uncommitted
					// changes made here.
					Id childId = p.toId(parent.getId());
					final VFSSubId childDS = new VFSSubId(subId, parent, childId);
					return Result.ok(new VFSSubPath(subId, childDS, p));
				}
			});
		}


		if (abstraction == DSIdSubSet.class) {
			return Result.ok((T) new DSIdSubSet() {

				@Override
				public Result<DataSource, DSErr> subset(String parentSubId, Id retainedId) {
					// Same pattern as the path subset, starting from the id; the path given to
					// `VFSSubPath` is derived from that id.
					final VFSSubId parentDS = new VFSSubId(parentSubId, parent, retainedId);
					return Result.ok(new VFSSubPath(parentSubId, parentDS, retainedId.toPath()));
				}
			});
		}

		if (abstraction == DSTransactionTime.class) {
			return Result.ok((T) new DSTransactionTime() {
				@Override
				public Result<None, DSErr> setTime(long millisSinceEpoch) {
					// Stored without any checks and read back only through `getTransactionTime`; a
					// later call overwrites an earlier one.
					overriddenTransactionTime = millisSinceEpoch;
					return Result.none();
				}
			});
		}


		// advanced
		if (abstraction == DSWizDB.class) {
			// If `WizDBTransaction.create` throws, `wizDB` stays null, so the next request tries
			// to create it again.
			if (wizDB == null) {
				try {
					WizDBTransaction transaction = WizDBTransaction.create(unionStage);
					// The lambda captures the one `WizDBTransaction`, so every caller of `DSWizDB`
					// shares the same relational transaction over this union stage.
					wizDB = () -> transaction;
					return Result.ok((T) wizDB);
				} catch (IOException e) {
					return Result.err(DSErr.auto(e));
				}
			} else {
				return Result.ok((T) wizDB);
			}
		}

		return Result.err(DSErr.invalidAbstraction(abstraction));
	}

	/**
	 * Package-level access to the same merge tree that the queries read, including the changes
	 * staged in this transaction.
	 */
	MergeTree getTree() throws IOException {
		return getCurrentTree();
	}


	private MergeTree getCurrentTree() throws IOException {
		return unionStage.getCurrentTree();
	}

	/**
	 * A null `StreamInfo` means no blob exists under that name and becomes `ResourceNotFound`;
	 * otherwise the result produced by `fn` is returned as-is, error or not.
	 */
	final <Res> Result<Res, DSErr> readInternal(Path path, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> fn) {
		try {
			BlobWriter.StreamInfo<Result<Res, DSErr>> ret = unionStage.read(NamePath.fromPath(path), fn);
			if (ret == null) {
				return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "a blob named '" + path + "' has not been found"));
			}
			return ret.getValue();
		} catch (IOException e) {
			return Result.err(DSErr.auto(e));
		}
	}

	/**
	 * Unlike `readInternal`, there is no null check: the result produced by `fn` on the output
	 * stream is returned directly.
	 */
	final <Res> Result<Res, DSErr> writeInternal(Path path, ExceptionalFunction<Result<Res, DSErr>, OutputStream, IOException> fn) {
		try {
			BlobWriter.StreamInfo<Result<Res, DSErr>> ret = unionStage.write(NamePath.fromPath(path), fn);
			return ret.getValue();
		} catch (IOException e) {
			return Result.err(DSErr.auto(e));
		}
	}

	/**
	 * Reports success whenever the union stage does not throw; this method does not check for a
	 * missing entry itself.
	 */
	final Result<None, DSErr> deleteInternal(Path path) {
		try {
			unionStage.delete(NamePath.fromPath(path));
			return Result.none();
		} catch (IOException e) {
			return Result.err(DSErr.auto(e));
		}
	}

	/**
	 * The path is passed to the union stage's `mkDirs`, and only an `IOException` turns into an
	 * error.
	 */
	final Result<None, DSErr> createDirectoryInternal(Path path) {
		try {
			unionStage.mkDirs(NamePath.fromPath(path));
			return Result.none();
		} catch (IOException e) {
			return Result.err(DSErr.auto(e));
		}
	}


	final Result<None, DSErr> moveInternal(Path p, Path target, DSPathMove.CopyOption... options) {
		try {
			// Replacing is enabled when ReplaceExisting is among the options given. Without it
			// the move runs without replace, and a
			// NotUniqueException from the stage becomes a NotUnique error.
			boolean replaceExisting = Arrays.asList(options).contains(DSPathMove.StandardCopyOption.ReplaceExisting);
			unionStage.move(NamePath.fromPath(p), NamePath.fromPath(target), replaceExisting);
			return Result.none();
		} catch (NotUniqueException e) {
			return Result.err(new DSErr(DSErr.DSErrType.NotUnique));
		} catch (IOException e) {
			return Result.err(DSErr.auto(e));
		}
	}

	private Wiz getWiz() {
		return parent.getWiz();
	}


	/**
	 * Loads every tag by name, then builds one snapshot DTO per tag whose commit can be read. A
	 * tag whose commit is missing is skipped silently, and an `IOException` while reading one
	 * commit is logged and that tag is skipped. A failure while reading the tag names or the tags
	 * themselves fails the whole listing.
	 */
	private Result<Iterator<DTO>, DSErr> listSnapshotTags() {
		try {
			List<Tag> tags = new ArrayList<>();
			List<String> tagNames = getWiz().getTags();
			for (String n : tagNames) {
				// Any failure loading a tag here aborts the whole listing, unlike the per-commit
				// failures in the loop below, which skip only that tag.
				tags.add(getWiz().getTag(n));
			}
			List<DTO> snapshots = new ArrayList<>(tags.size());
			for (Tag t : tags) {
				try {
					NodeCommit.Commit c = getWiz().getReader().getCommit(t.getCommit());
					if (c == null) {
						continue;
					}
					// Each DTO carries only the `DTSnapshot` projection. Its id is the tag's
					// commit hash, its name and message come from the tag, its time comes from the
					// commit, and its kind is `Tag`.
					snapshots.add(DTOBuilder.define(parent.getId())
							.put(DTSnapshot.class, new DTSnapshot(Snapshot.create(t.getCommit().toString(), t.getName(), t.getMessage(), c.getTime(), Snapshot.SnapshotKind.Tag)))
							.create());
				} catch (IOException ex) {
					LoggerFactory.getLogger(getClass()).error("failed to load root: ", ex);
				}
			}
			return Result.ok(DS.iteratorFrom(snapshots));
		} catch (IOException e) {
			return Result.err(DSErr.auto(e));
		}
	}

}
