/*
 * Builds text signatures that describe a deduced solution without depending on the order of its
 * parts. Two overloads gather Task objects, either from the Task nodes of a campaign solution's
 * generic model or from every process of a Solution, and hand them to createSignatureFromTasks.
 * That method sorts the per-task signatures and joins them. Each task signature is built
 * recursively from its objective, function, actor, consumed resources, subprocess tasks and
 * corrections. A third overload reduces partial solutions to one objective-to-main-function pair
 * per objective name and renders those pairs in name order.
 */
package fr.belmerix.gind.workflow.deduction.campaign.utils;

import fr.belmerix.gind.campaign.manager.data.model.GJaxbCampaignSolution;
import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.PartialSolutionWithFunctions;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Function;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Resource;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.Objective;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Solution;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.SubProcess_Task;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class CampaignSolutionHelper {

	/**
	 * Only the first deployed process is read. Each Task node is expected to carry its Task object
	 * under the user-data key "task", because createTaskSignature dereferences the task directly.
	 */
	public static String createSignature(GJaxbCampaignSolution solution, UsecaseModelManager ucm) throws Exception {
		GJaxbGenericModel model = solution.getSolutionToDeploy().getProcessToDeploy().get(0).getProcess().getGenericModel();
		List<GJaxbNode> tasksNodes = GenericModelHelper.findNodesByType(GenericModelHelper.collab("Task"), model.getNode());
		List<Task> tasks = new ArrayList<Task>();
		for (GJaxbNode taskNode : tasksNodes) {
			tasks.add((Task) taskNode.getUserData("task"));
		}
		return createSignatureFromTasks(tasks);
	}

	/**
	 * Tasks are collected process by process. Their order does not matter, because the task
	 * signatures are sorted before they are joined.
	 */
	public static String createSignature(Solution solution,
			UsecaseModelManager ucm) throws Exception {
		List<Task> tasks = new ArrayList<Task>();
		for (fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Process process : solution.getProcesses()) {
			for (Task task : process.getTasks()) {
				tasks.add(task);
			}
		}
		return createSignatureFromTasks(tasks);
	}

	/**
	 * Only each partial solution's objective and main function take part. If two partial solutions
	 * have objectives with the same name, the later one's function replaces the earlier one's in
	 * the map, so list order matters in that case.
	 */
	public static String createSignature(List<PartialSolutionWithFunctions> newOrderedSolutionByPriority, UsecaseModelManager ucm)
			throws Exception {
		// Keys are compared by objective name alone, which makes the signature independent of
		// input order and makes equally named objectives count as one entry.
		SortedMap<Objective, Function> mainFunctionByObj = new TreeMap<Objective, Function>((new Comparator<Objective>() {
			@Override
			public int compare(Objective o1, Objective o2) {
				return o1.getName().compareTo(o2.getName());
			}
		}));

		for (PartialSolutionWithFunctions partialSolution : newOrderedSolutionByPriority) {
			mainFunctionByObj.put(partialSolution.getPlansEdge().getObjective(), partialSolution.getMainFunction());
		}
		return createSignature(mainFunctionByObj);
	}

	/**
	 * Produces e.g. "[ObjA::F1]-[ObjB::F2]". An empty map gives an empty signature.
	 */
	private static String createSignature(SortedMap<Objective, Function> mainFunctionByObj) {
		String signature = "";
		for (Map.Entry<Objective, Function> entry : mainFunctionByObj.entrySet()) {
			Objective obj = entry.getKey();
			Function mainFunction = entry.getValue();
			signature = signature + "[" + RegExpHelper.toRegexFriendlyName(obj.getName()) + "::"
					+ RegExpHelper.toRegexFriendlyName(mainFunction.getName()) + "]" + "-";
		}
		// The guard keeps substring from running on an empty string, so an empty map stays "".
		if (!signature.isEmpty()) {
			signature = signature.substring(0, signature.length() - "-".length());
		}
		return signature;
	}

	/**
	 * Per-task signatures are sorted and joined with ";". For example, tasks giving "[B::g]…" and
	 * "[A::f]…" yield "[A::f]…;[B::g]…". An empty task list yields "".
	 */
	private static String createSignatureFromTasks(List<Task> tasks) throws Exception {
		List<String> taskSignatures = new ArrayList<>();

		for (Task task : tasks) {
			taskSignatures.add(createTaskSignature(task));
		}

		Collections.sort(taskSignatures);
		return String.join(";", taskSignatures);
	}

	/**
	 * The result has the form "[objective::function](A=actor)(R=ids)", optionally followed by
	 * "(SUB=[…])" and always followed by "(CORR=[…])". A missing objective, function or actor is
	 * written as "-". For example, objective Obj, function F, no actor, resources r2 and r1 and no
	 * corrections give "[Obj::F](A=-)(R=r1,r2)(CORR=[])".
	 */
	private static String createTaskSignature(Task task) throws Exception {
		StringBuilder sig = new StringBuilder();

		String objectiveName = task.getObjectivePlans() != null && task.getObjectivePlans().getObjective() != null
				? RegExpHelper.toRegexFriendlyName(task.getObjectivePlans().getObjective().getName())
				: "-";
		String functionName = task.getFunction() != null ? RegExpHelper.toRegexFriendlyName(task.getFunction().getName()) : "-";
		sig.append("[").append(objectiveName).append("::").append(functionName).append("]");

		// actor
		sig.append("(A=").append(task.getAssignedActor() != null ? task.getAssignedActor().getId() : "-").append(")");

		// ids des ressources consommées, triés
		List<String> resourceIds = new ArrayList<>();
		if (task.getConsumes() != null && task.getConsumes().getResources() != null) {
			for (Resource<?> resource : task.getConsumes().getResources()) {
				resourceIds.add(resource.getId());
			}
		}
		// Sorting makes the signature independent of the order in which resources are consumed.
		Collections.sort(resourceIds);
		sig.append("(R=").append(String.join(",", resourceIds)).append(")");

		// subprocess tasks récursivement
		if (task instanceof SubProcess_Task subProcessTask && subProcessTask.getSubProcess() != null) {
			List<String> innerSignatures = new ArrayList<>();
			for (Task innerTask : subProcessTask.getSubProcess().getTasks()) {
				innerSignatures.add(createTaskSignature(innerTask));
			}
			Collections.sort(innerSignatures);
			sig.append("(SUB=[").append(String.join(",", innerSignatures)).append("])");
		}

		// corrections récursivement
		List<String> correctionSignatures = new ArrayList<>();
		// The corrections map is read without a null check. Each correction is itself a
		// SubProcess_Task, so its own subprocess and corrections are included recursively.
		for (SubProcess_Task correction : task.getTryCatchCorrections().values()) {
			correctionSignatures.add(createTaskSignature(correction));
		}
		Collections.sort(correctionSignatures);
		sig.append("(CORR=[").append(String.join(",", correctionSignatures)).append("])");

		return sig.toString();
	}

}
