/*
 * Computes the chance that a plan avoids all of its risks, using the potentialities and chosen
 * preventive functions recorded in a GJaxbSimplePotentialitiesManagement. Each potentiality id is
 * resolved to its model through the use-case manager of the first solution in the list. Its
 * probability property is parsed as an indicator value and reduced to one number by
 * getSimulatedValue, and the selected preventive function may shift that number. The complement of
 * each adjusted probability is then multiplied into the result.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative;

import fr.belmerix.gind.campaign.manager.data.model.GJaxbSimplePotentialitiesManagement;
import fr.belmerix.gind.indicators.GJaxbIndicatorValue;
import fr.belmerix.gind.indicators.GJaxbRange;
import fr.belmerix.gind.indicators.Indicator;
import fr.belmerix.gind.indicators.plugin.AbstractIndicatorRangeStrategyPlugin;
import fr.belmerix.gind.indicators.plugin.MaxIndicatorRangeStrategyPlugin;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.Function;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.Potentiality;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Plan {
	
	
 	private GJaxbSimplePotentialitiesManagement simplePotentialitiesManagement = null;

	//Solutions ordonnées pour chaque Risks existant
	List<Solution> orderedSolutionForEachProblems = null;
	
	/**
	 * Both arguments are stored as given; computeProbability needs a non-empty solution list
	 * whenever the management object is non-null, since it reads the first solution's use-case
	 * manager.
	 */
	public Plan(List<Solution> sols, GJaxbSimplePotentialitiesManagement simplePotentialitiesManagement) {
		this.orderedSolutionForEachProblems = sols;
		this.simplePotentialitiesManagement = simplePotentialitiesManagement;
	}
	
	public List<Solution> getOrderedSolutionForEachProblems() {
		return orderedSolutionForEachProblems;
	}

	public void setOrderedSolutionForEachProblems(List<Solution> orderedSolutionForEachProblems) {
		this.orderedSolutionForEachProblems = orderedSolutionForEachProblems;
	}
		
	public GJaxbSimplePotentialitiesManagement getSimplePotentialitiesManagement() {
		return simplePotentialitiesManagement;
	}
	
	/**
	 * Returns 1.0 when there is no management object or when it lists no potentialities. Example:
	 * two potentialities of probability 0.2 and 0.5 with no preventive function give 0.8 × 0.5 =
	 * 0.4.
	 */
	public double computeProbability() throws Exception {

		double proba = 1.0;

		List<Float> number2Mult = new ArrayList<>();
		
		if(this.simplePotentialitiesManagement != null) {
						
			for (GJaxbSimplePotentialitiesManagement.Potentiality pot : this.simplePotentialitiesManagement.getPotentiality()) { // Pour chaque risque du plan simple			

				Potentiality potentialityModel = (Potentiality) this.orderedSolutionForEachProblems.get(0).getMainFunction().getUcManager().findInstance(pot.getPotentialityId());
								
				assert GenericModelHelper.findProperty("probability", potentialityModel.getModel().getProperty()) != null;	

				GJaxbIndicatorValue probabilityValue = Indicator.parseJSONIndicatorValue(GenericModelHelper.findProperty("probability", potentialityModel.getModel().getProperty()).getValue());				

				// Passing the Max strategy makes the plugin resolve ranged values, so the branch
				// of getSimulatedValue that throws on ranges is never reached from here.
				AbstractIndicatorRangeStrategyPlugin rangeStrategy = new MaxIndicatorRangeStrategyPlugin();

				float probabilityRiskDouble = Plan.getSimulatedValue(probabilityValue, rangeStrategy); // probability risque
				
				float impactPotentialityProbabilityProcedureDouble = 0f;
				
				boolean strategyFound = false;	
				
				// Only the first selected preventive function is looked at.
				if(pot.getPreventivesFunctionsSelected().size() > 0) {
					
					strategyFound = true;
					
					Function prevFunction = (Function) this.orderedSolutionForEachProblems.get(0).getMainFunction().getUcManager().findInstance(pot.getPreventivesFunctionsSelected().get(0).getFunctionId());
					
					GJaxbIndicatorValue reduceProba = null;
					
					// The reduction is the key of the first map entry whose potentiality has this
					// id, taken only if the preventive function is among the satisfied functions
					// of the prevented objective; otherwise the adjustment stays 0.
					for (Map.Entry<GJaxbIndicatorValue, Potentiality> entry : potentialityModel.getPreventedObjective().getPotentialitiesConcerned().entrySet()) {

						if(entry.getValue().getId().equals(pot.getPotentialityId())
								&& UsecaseModelManager.contains(prevFunction, (List) potentialityModel.getPreventedObjective().getSatisfiedFunctions())) {

							reduceProba = entry.getKey();

							break;
						}
					}
					
					if(reduceProba != null) {
						
						impactPotentialityProbabilityProcedureDouble = Plan.getSimulatedValue(reduceProba, rangeStrategy);
					}
				}
				
				if(strategyFound) {
					
					// The adjustment is added, so a reduction of -0.1 on a probability of 0.3
					// gives 0.2, and a factor of 0.8 goes into the product.
					float probabilityRiskAttenuated = probabilityRiskDouble + impactPotentialityProbabilityProcedureDouble;
					
					number2Mult.add( 1.0f - probabilityRiskAttenuated );
				}
				else {
					number2Mult.add( 1.0f - probabilityRiskDouble );
				}
			}

			for (float f : number2Mult) {

				proba *= f;
			}
		}		
		return proba;
	}
	
	/**
	 * Turns an indicator value into one number. With a strategy, the plugin chooses it. Without
	 * one, a precise value is returned, or the bound of a single range whose min equals its max;
	 * any other shape throws.
	 */
	public static Float getSimulatedValue(GJaxbIndicatorValue value, AbstractIndicatorRangeStrategyPlugin rangeStrategy) throws Exception {
		Float res = null;
		if (rangeStrategy != null) {
			res = rangeStrategy.findValidTheoricalValue(value);
		} else {
			// we return the value if there is only one.
			if (value.getTheoricValue().isSetPrecise()) {
				res = value.getTheoricValue().getPrecise();
			} else if (value.getTheoricValue().isSetRanges() && value.getTheoricValue().getRanges().size() == 1 && value.getTheoricValue().getRanges().get(0).getMin().equals(value.getTheoricValue().getRanges().get(0).getMax())) {
				res = value.getTheoricValue().getRanges().get(0).getMin();
			} else {
				throw new Exception("Range value and no range strategy defined !!!");
			}
		}
		return res;
	}
}
