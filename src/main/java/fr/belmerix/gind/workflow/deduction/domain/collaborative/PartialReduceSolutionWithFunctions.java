/*
 * Groups partial solutions that share one main Function and the same set of impacted assets or
 * roles, keyed by id, into one reduced solution. The constructor takes the impacted map of the
 * given Plans edge's objective as the reference, and add tests each candidate against that map and
 * the main function. The constructor does not add the seeding solution to the group, so callers
 * must add at least one member before asking for actors, pertinence or priority, which all read
 * the grouped members.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative;

import fr.belmerix.gind.modeler.genericmodel.GJaxbImpact;
import fr.belmerix.gind.workflow.deduction.domain.AbstractNodeModel;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Actor;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Function;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.edges.Plans;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.Objective;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

public class PartialReduceSolutionWithFunctions {

	/**
	 * Members accepted by add, kept in insertion order; the first one supplies the candidate
	 * actors.
	 */
	private List<PartialSolutionWithFunctions> solutionsWithIdenticalMainFunctAndImpactedAssets = new ArrayList<PartialSolutionWithFunctions>();
	private Function mainFunction = null;
	private Plans plansEdge = null;
	private Map<AbstractNodeModel<?>, List<GJaxbImpact>>  impactedInstances =null;

	public PartialReduceSolutionWithFunctions(Function mainFunction, Plans plansEdge) throws Exception {
		this.mainFunction = mainFunction;
		this.plansEdge = plansEdge;
		this.impactedInstances = plansEdge.getObjective().getAssetsOrRolesImpactedByProblem();
	}

	public Function getMainFunction() {
		return mainFunction;
	}

	public Plans getPlansEdge() {
		return plansEdge;
	}

	public Objective getObjective() throws Exception {
		return plansEdge.getObjective();
	}

	public Map<AbstractNodeModel<?>, List<GJaxbImpact>> getImpactedInstances() {
		return impactedInstances;
	}

	/**
	 * A candidate joins when its main function is the same instance (checked with ==) and both
	 * impacted maps are non-empty with matching ids. Passing force skips every check, so two empty
	 * maps can only be grouped by forcing.
	 */
	public boolean add(PartialSolutionWithFunctions sol, boolean force) throws Exception {
		if ((sol.getMainFunction() == this.mainFunction
				&& ((!sol.getPlansEdge().getObjective().getAssetsOrRolesImpactedByProblem().isEmpty()
						&& !impactedInstances.isEmpty()
						&& isImpactedsAssetsAreTheSame(sol.getPlansEdge().getObjective().getAssetsOrRolesImpactedByProblem(), impactedInstances)))) || force) {
			this.solutionsWithIdenticalMainFunctAndImpactedAssets.add(sol);
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Checks that the key ids of both maps are the same set by searching each side in the other;
	 * the impact lists are ignored. Example: {A,B} and {B,A} give true, while {A} against {A,B}
	 * passes the first loop and fails the second. Two empty maps give true.
	 */
	public static boolean isImpactedsAssetsAreTheSame(Map<AbstractNodeModel<?>, List<GJaxbImpact>> map, Map<AbstractNodeModel<?>, List<GJaxbImpact>> impactedInstances2) {
		for (Entry<AbstractNodeModel<?>, List<GJaxbImpact>> impactedAsset1 : map.entrySet()) {
			Boolean found = false;
			for (Entry<AbstractNodeModel<?>, List<GJaxbImpact>> impactedAsset2 : impactedInstances2.entrySet()) {
				if (impactedAsset1.getKey().getId().equals(impactedAsset2.getKey().getId())) {
					found = true;
					break;
				}
			}
			if (!found) {
				return false;
			}
		}
		for (Entry<AbstractNodeModel<?>, List<GJaxbImpact>> impactedAsset2 : impactedInstances2.entrySet()) {
			Boolean found = false;
			for (Entry<AbstractNodeModel<?>, List<GJaxbImpact>> impactedAsset1 : map.entrySet()) {
				if (impactedAsset2.getKey().getId().equals(impactedAsset1.getKey().getId())) {
					found = true;
					break;
				}
			}
			if (!found) {
				return false;
			}
		}

		return true;
	}

	public PartialSolutionWithFunctions[] getSolutionsWithIdenticalMainFunctAndImpactedAssets() {
		return solutionsWithIdenticalMainFunctAndImpactedAssets.toArray(new PartialSolutionWithFunctions[solutionsWithIdenticalMainFunctAndImpactedAssets.size()]);
	}

	/**
	 * Takes only the first member's actors, ordered by Expertise; with no members getFirst throws
	 * NoSuchElementException.
	 */
	public TreeMap<Expertise, List<Actor<?>>> findPossibleActorsToResolveObjective() throws Exception {
		return solutionsWithIdenticalMainFunctAndImpactedAssets.getFirst().getPossibleActorsToResolveProblem();
	}

	/**
	 * Plain mean of the members' pertinence values, e.g. 0.4 and 0.8 give 0.6; with no members the
	 * result is 0.0/0, which is NaN.
	 */
	public Pertinence getPertinence() {
		Double sum = 0.0;
		for (PartialSolutionWithFunctions sol : solutionsWithIdenticalMainFunctAndImpactedAssets) {
			sum += sol.getPertinence().value;
		}
		return new Pertinence(sum / solutionsWithIdenticalMainFunctAndImpactedAssets.size());
	}

	/**
	 * Same mean as pertinence, narrowed to float for Priority; NaN when there are no members.
	 */
	public Priority getPriority() {
		Double sum = 0.0;
		for (PartialSolutionWithFunctions sol : solutionsWithIdenticalMainFunctAndImpactedAssets) {
			sum += sol.getPriority().value;
		}
		return new Priority((float) (sum / solutionsWithIdenticalMainFunctAndImpactedAssets.size()));
	}

	/**
	 * Renders "function for [obj1, obj2] on [asset1, asset2]", trimming the trailing separator
	 * from each list. A checked exception while reading an objective is rethrown unchecked.
	 */
	@Override
	public String toString() {
		String objs = "[";
		if (solutionsWithIdenticalMainFunctAndImpactedAssets != null) {
			for (PartialSolutionWithFunctions sols : solutionsWithIdenticalMainFunctAndImpactedAssets) {
				try {
					objs += sols.getPlansEdge().getObjective().getName() + ", ";
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
			if (!solutionsWithIdenticalMainFunctAndImpactedAssets.isEmpty() && solutionsWithIdenticalMainFunctAndImpactedAssets != null) {
				objs = objs.substring(0, objs.length() - ", ".length());
			}
		}
		objs += "]";
		String impactedAssets = "[";
		if (impactedInstances != null && !impactedInstances.isEmpty()) {
			for (Entry<AbstractNodeModel<?>, List<GJaxbImpact>> impInst : impactedInstances.entrySet()) {
				impactedAssets += impInst.getKey().getName() + ", ";
			}
			impactedAssets = impactedAssets.substring(0, impactedAssets.length() - ", ".length());
		}
		impactedAssets += "]";
		return mainFunction + " for " + objs + " on " + impactedAssets;
	}
}
