/*
 * Groups solutions that share the same main function and the same set of impacted assets. add
 * accepts a solution only when its function is this group's function and its objective's impacted
 * assets match by id. The group then exposes its objectives, a merged map of candidate actors by
 * expertise, the mean pertinence and the first solution's priority.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative;

import fr.belmerix.gind.modeler.genericmodel.GJaxbImpact;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.Actor;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.Asset;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.Function;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.Objective;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ReduceSolutionWithFunctions {
    /**
     * Filled only through add, in insertion order; getPriority reads its first element and
     * getPertinence divides by its size.
     */
    private List<SolutionWithFunctions> solutionsWithIdenticalMainFunctAndImpactedAssets = new ArrayList<SolutionWithFunctions>();

    private Function mainFunction = null;
    /**
     * Reference key set for add, kept as the map given at construction without copying.
     */
    private Map<Asset<?>, List<GJaxbImpact>> impactedInstances = null;

    public ReduceSolutionWithFunctions(Function mainFunction, Map<Asset<?>, List<GJaxbImpact>> assetsImpactedByProblem) {
        this.mainFunction = mainFunction;
        this.impactedInstances = assetsImpactedByProblem;
    }

    public Function getMainFunction() {
        return mainFunction;
    }

    /**
     * Yields one entry per added solution in insertion order, so an objective shared by two
     * solutions appears twice.
     */
    public Objective[] getObjectives() {
        List<Objective> objs = new ArrayList<Objective>();
        for (SolutionWithFunctions sols : solutionsWithIdenticalMainFunctAndImpactedAssets) {
            objs.add(sols.getProblem().getObjective());
        }

        return objs.toArray(new Objective[objs.size()]);
    }

    public Map<Asset<?>, List<GJaxbImpact>> getImpactedInstances() {
        return impactedInstances;
    }


    public boolean add(SolutionWithFunctions sol) {
        // The function must be the very same object (==), while assets are matched by id through
        // isEquals; a solution whose function is an equal but distinct instance is refused and add
        // returns false.
        if (sol.getMainFunction() == mainFunction && isEquals(sol.getProblem().getObjective().getAssetsImpactedByProblem(), impactedInstances)) {
            solutionsWithIdenticalMainFunctAndImpactedAssets.add(sol);
            return true;
        }
        return false;
    }

    /**
     * Compares only the key sets by asset id, in both directions, and ignores the impact lists:
     * {a:[i1]} and {a:[]} are equal, {a,b} against {a} fails in the first pass because b is not
     * found, and two empty maps are equal.
     */
    public static boolean isEquals(Map<Asset<?>, List<GJaxbImpact>> map, Map<Asset<?>, List<GJaxbImpact>> otherImpactedInstances) {
        for (Map.Entry<Asset<?>, List<GJaxbImpact>> impactedAsset1 : map.entrySet()) {
            boolean found = false;
            for (Map.Entry<Asset<?>, List<GJaxbImpact>> impactedAsset2 : otherImpactedInstances.entrySet()) {
                if (impactedAsset1.getKey().getId().equals(impactedAsset2.getKey().getId())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        // The reverse pass catches assets present only in the second map, which the first loop
        // cannot detect.
        for (Map.Entry<Asset<?>, List<GJaxbImpact>> impactedAsset2 : otherImpactedInstances.entrySet()) {
            boolean found = false;
            for (Map.Entry<Asset<?>, List<GJaxbImpact>> impactedAsset1 : map.entrySet()) {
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


    public SolutionWithFunctions[] getSolutionsWithIdenticalMainFunctAndImpactedAssets() {
        return solutionsWithIdenticalMainFunctAndImpactedAssets.toArray(new SolutionWithFunctions[solutionsWithIdenticalMainFunctAndImpactedAssets.size()]);
    }

    public TreeMap<Expertise, List<Actor<?>>> findPossibleActorsToResolveObjectives() throws Exception {
        TreeMap<Expertise, List<Actor<?>>> actorsMap = new TreeMap<>();
        for (Objective objective : getObjectives()) {
            TreeMap<Expertise, List<Actor<?>>> actorsByExpertise = mainFunction.findPossibleActorsToResolveObjective(objective);
            // putAll overwrites, so when two objectives yield the same Expertise key under the
            // TreeMap ordering, the later objective's actor list replaces the earlier one instead
            // of being joined.
            actorsMap.putAll(actorsByExpertise);
        }
        return actorsMap;
    }

    public Pertinence getPertinence() {
        //Compute mean of all the pertinence.value of all the solutions
        Double sum = 0d;
        for (SolutionWithFunctions sol : solutionsWithIdenticalMainFunctAndImpactedAssets) {
            sum += sol.getPertinence().value;
        }
        // With no solution added, the sum is 0 and the size is 0, so the floating-point division
        // yields NaN instead of throwing.
        return new Pertinence(sum / solutionsWithIdenticalMainFunctAndImpactedAssets.size());
    }

    // Take priority of the first solution
    public Priority getPriority() {
        // getFirst throws NoSuchElementException on an empty group; the constructor adds nothing,
        // so at least one accepted add must precede this call.
        return solutionsWithIdenticalMainFunctAndImpactedAssets.getFirst().getProblem().getPriority();
    }

    @Override
    public String toString() {
        String objs = "[";
        // The emptiness check guards the trailing-separator trim, which on the lone "[" would ask
        // for a negative end index and throw.
        if (!solutionsWithIdenticalMainFunctAndImpactedAssets.isEmpty()) {
            for (SolutionWithFunctions sols : solutionsWithIdenticalMainFunctAndImpactedAssets) {
                objs += sols.getProblem().getObjective().getName() + ", ";
            }
            objs = objs.substring(0, objs.length() - ", ".length());
        }
        objs += "]";
        String impactedAssets = "[";
        // A null or empty map prints as [], so the result reads, for example, "F for [o1, o2] on
        // []".
        if (impactedInstances != null && !impactedInstances.isEmpty()) {
            for (Map.Entry<Asset<?>, List<GJaxbImpact>> impInst : impactedInstances.entrySet()) {
                impactedAssets += impInst.getKey().getName() + ", ";
            }
            impactedAssets = impactedAssets.substring(0, impactedAssets.length() - ", ".length());
        }
        impactedAssets += "]";
        return mainFunction + " for " + objs + " on " + impactedAssets;
    }

}
