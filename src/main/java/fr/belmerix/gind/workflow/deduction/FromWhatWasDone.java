package fr.belmerix.gind.workflow.deduction;

import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p> The "from what has been done" strategy. It is activated by adding a {@code fromWhatWasDone}
 * property (a JSON list of tasks done or in progress) to the {@code data} sent to the deduction. </p>
 *
 * <p> The function and actor identifiers are cleaned (see {@link #clean(String)}) so they can be compared
 * with the nodes of the current model. </p>
 */
public final class FromWhatWasDone {

	private static final Logger LOG = LoggerFactory.getLogger(FromWhatWasDone.class.getName());

	/**
	 * Name of the property in the deduction data that carries the JSON list parsed by parse.
	 */
	public static final String INPUT_PROPERTY = "fromWhatWasDone";

	/** Task properties set by {@link #mark(GJaxbNode, String)}. */
	public static final String DONE_IN_SOLUTION = "Done In Solution";
	public static final String CONTINUES_TASK = "Continues Task";
	public static final String DONE_BY = "Done By";

	/**
	 * Which task was already done (or is in progress).
	 *
	 * @param lastOfActor  this task was the last one of its actors; such an entry is ignored by {@link #of(String)}
	 * @param node         the task as a JSON node, read by {@link #lastTaskOf(String)}
	 */
	public record PastTask(String functionId, String taskId, String name, List<String> actorIds, boolean done, String start,
			String end, boolean failed, boolean lastOfActor, String node) {
	}

	// the tasks of the current deduction
	private static volatile List<PastTask> current = List.of();

	private FromWhatWasDone() {
	}

	/**
	 * Parses and stores the {@code fromWhatWasDone} input property.
	 */
	public static void setFromInput(List<GJaxbProperty> data) {
		// Missing data or a missing property resets the state to an empty list, so tasks from a
		// previous deduction never carry over. The state is static, so one call replaces it for
		// every caller.
		GJaxbProperty property = data != null ? GenericModelHelper.findProperty(INPUT_PROPERTY, data) : null;
		current = property != null ? parse(property.getValue()) : List.of();
		if (!current.isEmpty()) {
			LOG.info("[FROM-WHAT-WAS-DONE] the deduction starts from {} task(s) done or in progress: {}", current.size(),
					current.stream().map(p -> p.name()
						+ (p.lastOfActor() ? " (last task of " + p.actorIds() + ")"
								: p.done() ? " (done)" : p.failed() ? " (failed)" : " (in progress)"))
						.toList());
		}
	}

	/** The tasks already done of the current computation. */
	public static List<PastTask> current() {
		return current;
	}

	/**
	 * Parses the JSON of the property:
	 * {@code [{"functionId": ..., "taskId": ..., "name": ..., "actorIds": [...], "done": true | false, "start": ...,
	 * "end": ..., "failed": true | false, "lastOfActor": true | false, "node": ...}]}. An unreadable input gives
	 * the tasks read so far.
	 */
	public static List<PastTask> parse(String json) {
		List<PastTask> tasks = new ArrayList<>();
		// Null or blank input gives an empty list, not null.
		if (json == null || json.isBlank()) {
			return tasks;
		}
		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				JSONObject t = array.getJSONObject(i);
				List<String> actors = new ArrayList<>();
				JSONArray actorIdsArray = t.optJSONArray("actorIds");
				for (int j = 0; actorIdsArray != null && j < actorIdsArray.length(); j++) {
					// Actor ids are cleaned the same way as function ids so that lastTaskOf and
					// failedActors compare like with like. taskId, name and node are kept as
					// given.
					actors.add(clean(actorIdsArray.getString(j)));
				}
				// Absent string keys become null and absent booleans false; an entry with neither
				// done nor failed counts as in progress.
				tasks.add(new PastTask(clean(t.optString("functionId", null)), t.optString("taskId", null), t.optString("name", null),
						actors, t.optBoolean("done", false), t.optString("start", null),
						t.optString("end", null), t.optBoolean("failed", false), t.optBoolean("lastOfActor", false),
						t.optString("node", null)));
			}
		} catch (Exception e) {
			// An error partway through the array keeps the tasks already added, for example when
			// an entry is not an object or an actor id is not a string.
			LOG.warn("[FROM-WHAT-WAS-DONE] unreadable: {}", e.getMessage());
		}
		return tasks;
	}

	/**
	 * Cleans an identifier: cuts it at the first {@code //spec//}, then at the first {@code _c__}
	 * (collaboration suffix), when they are not at its start. Applied to the function and actor identifiers.
	 */
	public static String clean(String id) {
		if (id == null) {
			return null;
		}
		String res = id;
		int spec = res.indexOf("//spec//");
		// The cut happens only when the marker is not at index 0, so a cleaned id is never emptied
		// by the cut. Example: "F1//spec//x" gives "F1", and "F1_c__k//spec//x" gives "F1_c__k"
		// first and then "F1".
		if (spec > 0) {
			res = res.substring(0, spec);
		}
		int collaboration = res.indexOf("_c__");
		if (collaboration > 0) {
			res = res.substring(0, collaboration);
		}
		return res;
	}

	/** The task done (or else in progress) for this function, {@code null} if none. */
	public static PastTask of(String functionId) {
		String id = clean(functionId);
		if (id == null) {
			return null;
		}
		PastTask inProgress = null;
		for (PastTask p : current) {
			// Failed attempts and last-task-of-actor entries never answer for a function.
			if (id.equals(p.functionId()) && !p.failed() && !p.lastOfActor()) { // failed tasks and last tasks
				// of actors are skipped
				if (p.done()) {
					// A done entry wins even if an in-progress entry for the same function comes
					// earlier in the list.
					return p;
				}
				// Among in-progress entries, the first one in input order is kept.
				inProgress = inProgress != null ? inProgress : p;
			}
		}
		return inProgress;
	}

	/**
	 * The task of which this actor was the last one.
	 *
	 * @return null if the input states not this fact
	 */
	public static GJaxbNode lastTaskOf(String actorId) {
		String id = clean(actorId);
		for (PastTask p : current) {
			// A null id matches nothing. An entry whose node cannot be unmarshalled is logged and
			// the search goes on to the next matching entry.
			if (p.lastOfActor() && p.node() != null && id != null && p.actorIds().contains(id)) {
				try {
					return JSONJAXBContext.getInstance().unmarshall(p.node(), GJaxbNode.class);
				} catch (Exception e) {
					LOG.warn("[FROM-WHAT-WAS-DONE] the last task of {} is unreadable: {}", actorId, e.getMessage());
				}
			}
		}
		return null;
	}

	/** The actors whose tentative to perform this task failed. */
	public static Set<String> failedActors(String functionId) {
		// LinkedHashSet keeps the actors in input order without duplicates across several failed
		// entries.
		Set<String> failed = new LinkedHashSet<>();
		String id = clean(functionId);
		for (PastTask p : current) {
			if (p.failed() && id != null && id.equals(p.functionId())) {
				failed.addAll(p.actorIds());
			}
		}
		return failed;
	}

	/**
	 * The actors preferred for this task according to the input: those of the same task performed before,
	 * and those of its prerequisite tasks.
	 */
	public static Set<String> preferredActors(String functionId, Collection<String> prerequisiteFunctionIds) {
		Set<String> preferred = new LinkedHashSet<>();
		// With no input tasks this returns early, before prerequisiteFunctionIds is read.
		if (current.isEmpty()) {
			return preferred;
		}
		PastTask same = of(functionId);
		if (same != null) {
			preferred.addAll(same.actorIds());
		}
		// Same-task actors come first, then prerequisite actors in the given order.
		// prerequisiteFunctionIds must not be null once tasks are present.
		for (String prerequisite : prerequisiteFunctionIds) {
			PastTask before = of(prerequisite);
			if (before != null) {
				preferred.addAll(before.actorIds());
			}
		}
		return preferred;
	}

	/**
	 * Stamps the task model with what the input states for this function: acceptance, dates, and either who
	 * did it or which task it continues.
	 *
	 * @return the task applied on, null if the input states nothing for this task
	 */
	public static PastTask mark(GJaxbNode taskModel, String functionId) {
		PastTask past = of(functionId);
		// Nothing on the model is touched when the input says nothing for this function.
		if (past == null || taskModel == null) {
			return null;
		}
		// Done and in-progress tasks are both accepted; only the remaining properties tell them
		// apart.
		GenericModelHelper.findProperty("Acceptance", taskModel.getProperty(), true)
				.setValue("ACCEPT");
		// the start date of the past task
		if (past.start() != null && !past.start().isBlank()) {
			GenericModelHelper.findProperty("start", taskModel.getProperty(), true).setValue(past.start());
		}
		if (past.done()) {
			GenericModelHelper.findProperty(DONE_IN_SOLUTION, taskModel.getProperty(), true).setValue(past.taskId());
			// Actor ids are joined with commas, for example ["a1","a2"] gives "a1,a2"; an empty
			// list gives an empty string.
			GenericModelHelper.findProperty(DONE_BY, taskModel.getProperty(), true).setValue(String.join(",", past.actorIds()));
			GenericModelHelper.findProperty("Achieved", taskModel.getProperty(), true).setValue("DONE");
			if (past.end() != null && !past.end().isBlank()) {
				GenericModelHelper.findProperty("end", taskModel.getProperty(), true).setValue(past.end());
			}
		} else {
			// An in-progress task gets only the id of the task it continues, with no actors,
			// Achieved or end date.
			GenericModelHelper.findProperty(CONTINUES_TASK, taskModel.getProperty(), true).setValue(past.taskId());
		}
		return past;
	}
}
