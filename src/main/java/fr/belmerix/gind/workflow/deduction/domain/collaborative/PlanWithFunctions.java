/*
 * Builds a plan from one function-level solution per objective and scores it. The constructor
 * checks that the count of solutions matches the objectives, groups the solutions into reduced
 * solutions, then takes a number from a global counter. computeProbability walks the
 * potentialities in the campaign configuration; for each one it turns the potentiality's
 * probability, adjusted by reductions from the selected functions, into a factor 1 − p and returns
 * the product of all factors. Pertinence is the mean over the reduced solutions, and
 * treatsAllObjectives checks objective coverage for task-level solutions.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative;

import fr.belmerix.gind.campaign.manager.data.model.GJaxbCampaignConfiguration;
import fr.belmerix.gind.campaign.manager.data.model.GJaxbFunctionSelectedType;
import fr.belmerix.gind.indicators.plugin.AbstractIndicatorRangeStrategyPlugin;
import fr.belmerix.gind.indicators.plugin.MaxIndicatorRangeStrategyPlugin;
import fr.belmerix.gind.modeler.genericmodel.GJaxbIndicatorValueType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.generic_model.IndicatorValueHelper;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Function;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.Objective;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.ObjectivesManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.Potentiality;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public class PlanWithFunctions {

    /**
     * Shared mutable counter with no synchronisation; every successful construction increments it,
     * including one with null sols.
     */
    public static int PLAN_INDEX = 0;
    private GJaxbCampaignConfiguration campaignConfiguration = null;
    int index = -1;
    ObjectivesManager objectivesManager;
    /**
     * Stays null when the constructor receives null sols; getPertinence then returns 0.
     */
    List<PartialReduceSolutionWithFunctions> orderedAndReducedSolutionForEachProblems = null;

    public PlanWithFunctions(ObjectivesManager objectivesManager, List<PartialSolutionWithFunctions> sols, GJaxbCampaignConfiguration campaignConfiguration)
            throws Exception {
        this.objectivesManager = objectivesManager;
        this.campaignConfiguration = campaignConfiguration;

        if (sols != null) {
            // Vérification du nombre d'objectifs.
            if (sols.size() != objectivesManager.getUnorderedObjectives().size()) {
                // Thrown before any reduction and before a plan number is taken.
                throw new Exception("Uncomplete plan !!!");
            }

            orderedAndReducedSolutionForEachProblems = this.reducePlan(sols);
        }
        // Runs only after a successful build, so a rejected plan does not use up a number.
        this.index = PLAN_INDEX++;
    }

    public String getName() {
        return "Plan " + index;
    }

    public ObjectivesManager getObjectivesManager() {
        return objectivesManager;
    }

    public List<PartialReduceSolutionWithFunctions> getOrderedAndReducedSolutionForEachProblems() {
        return orderedAndReducedSolutionForEachProblems;
    }

    public GJaxbCampaignConfiguration getCampaignConfiguration() {
        return campaignConfiguration;
    }

    /**
     * Returns 1 when there is no configuration. Because number2Mult is shared across both loops,
     * the last call returns the product over all potentialities. For example, probabilities 0.2
     * and 0.5 with no selected functions give 0.8 × 0.5 = 0.4.
     */
    public double computeProbability() throws Exception {
        double proba = 1D;
        // campaign configuration can be null.
        List<Float> number2Mult = new ArrayList<>();
        if (this.campaignConfiguration != null) {
            for (GJaxbCampaignConfiguration.ImplementationPotentiality pot : this.campaignConfiguration.getImplementationPotentiality()) {
                proba = this.accumulateProbabilityForPotentiality(pot.getPotentialityId(),
                        preventiveFunctionIds(
                                Stream.concat(
                                        pot.getObjectiveThatPreventsPotentiality().stream().map(
                                                o -> o.getPreventiveFunctionsSelected()
                                        ),
                                        pot.getObjectiveThatEnablesPotentiality().stream().map(
                                                o -> o.getEnablingFunctionsSelected()
                                        ))),
                        proba, number2Mult);
            }

            for (GJaxbCampaignConfiguration.EmergingOrIntrinsicPotentiality pot : this.campaignConfiguration.getEmergingOrIntrinsicPotentiality()) {
                proba = this.accumulateProbabilityForPotentiality(pot.getPotentialityId(),
                        preventiveFunctionIds(
                                Stream.concat(
                                        pot.getObjectiveThatPreventsPotentiality().stream().map(
                                                o -> o.getPreventiveFunctionsSelected()
                                        ),
                                        pot.getObjectiveThatEnablesPotentiality().stream().map(
                                                o -> o.getEnablingFunctionsSelected()
                                        ))),
                        proba, number2Mult);
            }
        }
        return proba;
    }

    /**
     * Both preventing and enabling selections feed in here. Empty lists are skipped, and only the
     * first selected function of each non-empty list is kept.
     */
    private static List<String> preventiveFunctionIds(Stream<List<GJaxbFunctionSelectedType>> preventiveFunctionsSelectedLists) {
        return preventiveFunctionsSelectedLists
                .filter(list -> !list.isEmpty())
                .map(list -> list.get(0).getFunctionId())
                .toList();
    }

    /**
     * Nodes are looked up through the use-case manager of the first reduced solution's main
     * function, so the plan must hold at least one reduced solution.
     */
    private double accumulateProbabilityForPotentiality(String potentialityId, List<String> preventiveFunctionIds, double proba, List<Float> number2Mult)
            throws Exception {
        Potentiality potentialityModel = (Potentiality) this.orderedAndReducedSolutionForEachProblems.getFirst()
                .getMainFunction().getUcManager().findNodeInstanceById(potentialityId);

        // Checked only when assertions are enabled.
        assert GenericModelHelper.findProperty("probability", potentialityModel.getModel().getProperty()) != null;
        GJaxbIndicatorValueType probabilityValue = IndicatorValueHelper.parseMetricValue(
                GenericModelHelper.findProperty("probability", potentialityModel.getModel().getProperty()).getValue());
        // Calcul de la probabilité du risque et ajustement selon la réduction des impacts des fonctions de procédure
        AbstractIndicatorRangeStrategyPlugin rangeStrategy = new MaxIndicatorRangeStrategyPlugin();
        float probabilityRiskDouble = getSimulatedValue(probabilityValue, rangeStrategy);

        // Ajout du facteur d'impact via la fonction choisie (s'il y en a une)
        float impactPotentialityProbabilityProcedureDouble = 0f;
        // True as soon as any function id is given, even when none of them yields a reduction.
        boolean strategyFound = !preventiveFunctionIds.isEmpty();
        for (String preventiveFunctionId : preventiveFunctionIds) {
            Function prevFunction = (Function) this.orderedAndReducedSolutionForEachProblems.getFirst().getMainFunction().getUcManager()
                    .findNodeInstanceById(preventiveFunctionId);

            GJaxbIndicatorValueType reduceProba = null;
            // The first entry that concerns this potentiality, found while the function is among
            // the linked objective's satisfied functions, supplies the reduction indicator.
            for (Map.Entry<GJaxbIndicatorValueType, Potentiality> entry : potentialityModel.getLinkedObjective().getPotentialitiesConcerned().entrySet()) {
                if (entry.getValue().getId().equals(potentialityId)
                        && UsecaseModelManager.contains(prevFunction, (List) potentialityModel.getLinkedObjective().getSatisfiedFunctions())) {
                    reduceProba = entry.getKey();
                    break;
                }
            }
            if (reduceProba != null) {
                // Reductions from several functions are summed.
                impactPotentialityProbabilityProcedureDouble += getSimulatedValue(reduceProba, rangeStrategy);
            }
        }

        if (strategyFound) {
            // Ajout du facteur d'impact via la fonction choisie (s'il y en a une)
            float probabilityRiskAttenuated = probabilityRiskDouble + impactPotentialityProbabilityProcedureDouble;
            number2Mult.add(1f - probabilityRiskAttenuated);
        } else {
            number2Mult.add(1f - probabilityRiskDouble);
        }

        //2nd Step, we aggregate using mult the proba: the product of all the factors gathered so far
        proba = 1D;
        for (float f : number2Mult) {
            proba = proba * f;
        }
        return proba;
    }

    /**
     * Without a strategy, only a precise value or a single range with min equal to max is
     * accepted; for example, the range [0.4, 0.4] gives 0.4. Anything else throws.
     */
    public static Float getSimulatedValue(GJaxbIndicatorValueType value, AbstractIndicatorRangeStrategyPlugin rangeStrategy) throws Exception {
        Float res = null;
        if (rangeStrategy != null) {
            res = rangeStrategy.findValidTheoricalValue(value);
        } else {
            if (value.getTheoricValue().isSetPrecise()) {
                res = value.getTheoricValue().getPrecise();
            } else if (value.getTheoricValue().isSetRanges() && value.getTheoricValue().getRanges().size() == 1 && value.getTheoricValue().getRanges().get(0).getMin()
                    .equals(value.getTheoricValue().getRanges().get(0).getMax())) {
                res = value.getTheoricValue().getRanges().get(0).getMin();
            } else {
                throw new Exception("Range value and no range strategy defined !!!");
            }
        }
        return res;
    }

    /**
     * First-fit grouping: each solution joins the first reduced solution whose add(…, false)
     * accepts it, or else seeds a new one with add(…, true). The input order therefore affects how
     * solutions are grouped.
     */
    public List<PartialReduceSolutionWithFunctions> reducePlan(List<PartialSolutionWithFunctions> sols) throws Exception {
        List<PartialReduceSolutionWithFunctions> reducedSols = new ArrayList<>();
        for (PartialSolutionWithFunctions solByFunc : sols) {
            boolean added = false;
            for (PartialReduceSolutionWithFunctions reducedSol : reducedSols) {
                added = reducedSol.add(solByFunc, false);
                if (added) {
                    break;
                }
            }
            if (!added) {
                PartialReduceSolutionWithFunctions reducedSol = new PartialReduceSolutionWithFunctions(solByFunc.getMainFunction(), solByFunc.getPlansEdge());
                reducedSol.add(solByFunc, true);
                reducedSols.add(reducedSol);
            }
        }
        return reducedSols;
    }

    /**
     * Gathers objective ids from each reduced solution and from its grouped solutions. It returns
     * true only when every objective of the manager was seen, which includes the case where the
     * manager has no objectives.
     */
    public static boolean treatsAllObjectives(ObjectivesManager objectivesManager, List<PartialSolutionWithTasksAndAssignedActors> partialSolutions) throws Exception {
        Set<String> treated = new HashSet<>();
        for (PartialSolutionWithTasksAndAssignedActors ps : partialSolutions) {
            PartialReduceSolutionWithFunctions reduced = ps.getSolutionWithFunctions();
            treated.add(reduced.getObjective().getId());
            for (PartialSolutionWithFunctions sol : reduced.getSolutionsWithIdenticalMainFunctAndImpactedAssets()) {
                treated.add(sol.getPlansEdge().getObjective().getId());
            }
        }
        for (Objective objective : objectivesManager.getUnorderedObjectives()) {
            if (!treated.contains(objective.getId())) {
                return false;
            }
        }
        return true;
    }

    /**
     * With an empty list, 0.0 / 0 yields NaN; with a null list the result is 0.
     */
    public Pertinence getPertinence() {
        double pertinence = 0D;
        if (orderedAndReducedSolutionForEachProblems != null) {
            for (PartialReduceSolutionWithFunctions reducedSol : orderedAndReducedSolutionForEachProblems) {
                pertinence += reducedSol.getPertinence().getValue();
            }
            // moyenne des pertinences de ce qui est obtenu pour satisfaire un objectif
            pertinence = pertinence / orderedAndReducedSolutionForEachProblems.size();
        }
        return new Pertinence(pertinence);
    }

}
