/*
 * Wraps a CMP project as a remote pack repository, where the static factories either open an
 * existing project or create a new one through the session and construct the wrapper only when
 * that call succeeds. The constructor builds a delegate from
 * DefaultRemotePackRepository.createWithPathResources over a CMPRemoteRepositoryAdapter for the
 * same session and project. Every repository operation, locking included, is forwarded unchanged
 * to that delegate.
 */
package de.brilaro.wiz;

import com.brilaro.wiz.exception.LockException;
import com.brilaro.wiz.exception.PullException;
import com.brilaro.wiz.exception.PushException;
import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.node.NodeWizMeta;
import com.brilaro.wiz.remote.DefaultRemotePackRepository;
import com.brilaro.wiz.remote.RemotePackRepository;
import com.brilaro.wiz.remote.WizPackContext;
import com.brilaro.wiz.remote.WizPackFile;

import de.brilaro.cewe.cmp.CMPErr;
import de.brilaro.cewe.cmp.Project;
import de.brilaro.cewe.cmp.Session;

import java.util.List;

import javax.annotation.Nullable;

import std.Result;

public class CMPRemotePackRepository implements RemotePackRepository {
    /**
     * Assigned only in the constructor, so it keeps the project passed in even after the adapter
     * swaps its own project reference during locking.
     */
    private Project project;
    private final Session session;
    private final RemotePackRepository delegate;

    private CMPRemotePackRepository(Session session, Project project) {
        this.project = project;
        this.session = session;
        // The adapter gets its own references to session and project and is reachable only through
        // this delegate.
        this.delegate = DefaultRemotePackRepository.createWithPathResources(new CMPRemoteRepositoryAdapter(session,project));
    }

    public Project getProject() {
        return project;
    }


    /**
     * An error from session.getProject is returned as is, and no repository is built in that case.
     */
    public static Result<CMPRemotePackRepository,CMPErr> open(Session session, String projectName) {
        return session.getProject(projectName).ifOk(project -> Result.ok(new CMPRemotePackRepository(session,project)));
    }


    /**
     * The three long counts and the app, bundle and flavor strings are passed straight to
     * session.createProject.
     */
    public static Result<CMPRemotePackRepository,CMPErr> createNew(Session session, String projectName, long mobile, long tablets, long desktop, String appName, String bundleId, String flavor) {
        return session.createProject(projectName,mobile,tablets,desktop,appName,bundleId,flavor).ifOk(project -> Result.ok(new CMPRemotePackRepository(session,project)));
    }

    @Override
    public void lock(boolean force) throws LockException {
        // The adapter given to the delegate implements Lockable, and lock state lives in that
        // adapter.
        delegate.lock(force);

    }

    @Nullable
    @Override
    public NodeWizMeta.WizMeta pullPacks(WizPackContext context) throws PullException {
        // A null result from the delegate is returned unchanged, as the annotation allows.
        return delegate.pullPacks(context);
    }

    @Nullable
    @Override
    public NodeWizMeta.WizMeta pushPacks(WizPackContext context) throws PushException {
        return delegate.pushPacks(context);

    }

    @Override
    public void setWizMeta(WizPackContext context,NodeWizMeta.WizMeta wizMeta) throws PushException {
        delegate.setWizMeta(context,wizMeta);
    }

    @Nullable
    @Override
    public NodeWizMeta.WizMeta getWizMeta(WizPackContext context) throws PullException {
        return delegate.getWizMeta(context);
    }

    @Override
    public void setCommits(WizPackContext context, String fileName, List<NodeCommit> commitList) throws PushException {
        delegate.setCommits(context,fileName,commitList);
    }

    @Override
    public List<NodeCommit> getCommits(WizPackContext wizPackContext, String fileName) throws PullException {
        return delegate.getCommits(wizPackContext,fileName);
    }

    @Override
    public List<WizPackFile> getPacks() throws PullException {
        return delegate.getPacks();
    }

    @Override
    public void unlock() throws LockException {
        delegate.unlock();
    }
}
