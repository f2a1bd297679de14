/*
 * Job that deletes a project. It first removes the project's orders from the shopping cart. Then
 * it removes the project from the local workspace or from CMP, depending on the form of its id. A
 * job created with waitForCancel pauses for one second first, so a cancel can still stop it; jobs
 * restored from JSON never pause.
 */
package de.brilaro.cewe.applib.core.service.projects;

import de.brilaro.cewe.cmp.CMPErr;
import de.brilaro.cewe.cmp.CMPErrType;
import de.brilaro.cewe.cmp.Project;
import de.brilaro.core.json.JSONObject;
import de.brilaro.shoppingcart.Order;

import java.io.IOException;
import java.util.Iterator;

import org.slf4j.LoggerFactory;

import std.None;
import std.Optional;
import std.Result;

public class ProjectJobDelete extends ProjectJob {
	private final boolean mWaitForCancel;

	ProjectJobDelete(final ServiceProjects parent, final String projectId, boolean waitForCancel) {
		super(parent, projectId);
		mWaitForCancel = waitForCancel;
	}

	private ProjectJobDelete(ServiceProjects parent, String jobId, String projectId) {
		super(parent, jobId, projectId);
		mWaitForCancel = false;
	}

	static Optional<ProjectJobDelete> parse(ServiceProjects parent, JSONObject data) {
		String type = data.optString("type", "");
		if (type.equals(QueueJobKind.DELETE.name())) {
			// The project id is read from "anyId", the key toJson writes, because the id may be
			// local or a CMP id.
			return Optional.some(new ProjectJobDelete(parent, data.getString("id"), data.getString("anyId")));
		}
		return Optional.none();
	}

	@Override
	public void process() throws ProcessingException {
		if (mWaitForCancel) {
			waitOrCancel(1000);
		}

		// delete from shopping cart
		boolean commit = false;
		// Removing through the iterator drops every order for this project in one pass; commit
		// becomes true only if at least one order was removed.
		for (Iterator<Order> it = getCart().getOrders().iterator(); it.hasNext();) {
			Order order = it.next();
			if (order.getContentId().equals(getProjectId())) {
				it.remove();
				commit = true;
			}
		}
		// commit shopping cart
		if (commit) {
			try {
				getCart().commit();
			} catch (IOException ex) {
				// A failed cart save is logged, and the deletion carries on.
				LoggerFactory.getLogger(getClass()).warn("failed to save cart: ", ex);
			}
		}

		// delete from local storage
		// project id with minus is a local one
		if (getProjectId().contains("-")) {
			// Errors from local removal are only logged and never fail the job.
			getWorkspace().remove(getProjectId()).logErr();
		} else {
			// otherwise it is a cmp project id
			Result<Project, CMPErr> p = getCMP().getProject(getProjectId());
			// A project that CMP reports as not found counts as already deleted; any other lookup
			// error, or a failed delete, fails the job.
			if (p.isOk()) {
				Result<None, CMPErr> delNone = p.get().delete();
				if (delNone.hasErr()) {
					throw new ProcessingException("unable to delete project", delNone.getErr().asException());
				}
			} else if (!p.isErr(CMPErrType.ObjectNotFound)) {
				throw new ProcessingException("unable to aquire project", p.getErr().asException());
			}

		}
	}

	@Override
	public QueueJobKind getKind() {
		return QueueJobKind.DELETE;
	}

	@Override
	JSONObject toJson() {
		JSONObject ret = new JSONObject();
		ret.put("type", getKind().name());
		ret.put("anyId", getProjectId());
		ret.put("id", getJobId());
		return ret;
	}
}
