/*
 * Job that copies a local workspace project, renames the copy and removes the remote project id
 * the copy took over, so the clone is a new local project with no remote link. Its JSON form
 * stores the job id, the source project id under "localId" and the optional name prefix.
 */
package de.brilaro.cewe.applib.core.service.projects;

import de.brilaro.cewe.project.CWProject;
import de.brilaro.core.json.JSONObject;
import de.brilaro.projectmanager.Scrapers;

import std.None;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Path;

public class ProjectJobClone extends ProjectJob {

	private Optional<String> prefixForClonedProject = Optional.none();

	private ProjectJobClone(ServiceProjects parent, String jobId, String projectId, Optional<String> prefixForClonedProject) {
		super(parent, jobId, projectId);
		this.prefixForClonedProject = prefixForClonedProject;
	}

	ProjectJobClone(ServiceProjects parent, String projectId, Optional<String> prefixForClonedProject) {
		super(parent, projectId);
		this.prefixForClonedProject = prefixForClonedProject;
	}

	static Optional<ProjectJobClone> parse(ServiceProjects parent, JSONObject data) {
		String type = data.optString("type", "");
		if (type.equals(QueueJobKind.CLONE.name())) {
			// Only a null result becomes none, so whatever optString returns for a missing key
			// decides whether a prefix is present.
			String namePrefix = data.optString("clonePrefix");
			return Optional.some(new ProjectJobClone(parent, data.getString("id"), data.getString("localId"), namePrefix != null ? Optional.some(namePrefix) : Optional.none()));
		}
		return Optional.none();
	}

	@Override
	public void process() throws ProcessingException {
		// Sleeps briefly and stops before any copy is made if the job was cancelled.
		waitOrCancel();

		Result<? extends CWProject, DSErr> result = getWorkspace().createCopy(getProjectId());
		if (result.hasErr()) {
			throw new ProcessingException(result.getErr().asException());
		}

		// A prefix that contains %s is a template: "Copy of %s" with the name "Trip" gives "Copy
		// of Trip". Any other prefix is prepended, so "Copy " gives "Copy Trip". Without a prefix,
		// the copied name is kept.
		String name = prefixForClonedProject.isPresent() ?
				prefixForClonedProject.get().contains("%s") ?
						prefixForClonedProject.get().replace("%s", result.get().getDisplayName()) :
						prefixForClonedProject.get() + result.get().getDisplayName() :
				result.get().getDisplayName();
		// Writes the name in a transaction on the copy's data; a failure stops the job even though
		// the copy already exists.
		Result<None, DSErr> none = DS.executeTransaction(result.get().getData(), DataSource.IsolationLevel.Default, tx -> Scrapers.writeProjectName(tx, name));
		if (none.hasErr()) {
			throw new ProcessingException(none.getErr().asException());
		}

		/*
		Finally remove the remote id info the copy took over
		 */
		Result<None, DSErr> noneDeleteRemote = DS.delete(result.get().getData(), Path.create("meta", "remoteProjectId.json"));
		// ignore if there is no remote id
		if (!noneDeleteRemote.isErr(DSErr.DSErrType.ResourceNotFound)) {
			// Any error other than a missing file is only logged, so the job still ends normally.
			noneDeleteRemote.logErr();
		}
	}

	@Override
	public QueueJobKind getKind() {
		return QueueJobKind.CLONE;
	}

	@Override
	JSONObject toJson() {
		JSONObject ret = new JSONObject();
		ret.put("type", getKind().name());
		ret.put("localId", getProjectId());
		ret.put("id", getJobId());
		ret.put("clonePrefix", prefixForClonedProject.isPresent() ? prefixForClonedProject.get() : null);
		return ret;
	}
}
