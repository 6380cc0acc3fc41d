// Stand-in for the platform's GJaxbCampaignConfiguration (campaign-manager data class): only the members this library calls.
package fr.belmerix.gind.campaign.manager.data.model;

import java.util.ArrayList;
import java.util.List;

public class GJaxbCampaignConfiguration {

	private List<GJaxbCampaignConfiguration.ImplementationPotentiality> implementationPotentiality;
	private List<GJaxbCampaignConfiguration.EmergingOrIntrinsicPotentiality> emergingOrIntrinsicPotentiality;
	private List<GJaxbCampaignConfiguration.Actuality> actuality;

	public List<GJaxbCampaignConfiguration.ImplementationPotentiality> getImplementationPotentiality() {
		if (implementationPotentiality == null) {
			implementationPotentiality = new ArrayList<GJaxbCampaignConfiguration.ImplementationPotentiality>();
		}
		return implementationPotentiality;
	}

	public List<GJaxbCampaignConfiguration.EmergingOrIntrinsicPotentiality> getEmergingOrIntrinsicPotentiality() {
		if (emergingOrIntrinsicPotentiality == null) {
			emergingOrIntrinsicPotentiality = new ArrayList<GJaxbCampaignConfiguration.EmergingOrIntrinsicPotentiality>();
		}
		return emergingOrIntrinsicPotentiality;
	}

	public List<GJaxbCampaignConfiguration.Actuality> getActuality() {
		if (actuality == null) {
			actuality = new ArrayList<GJaxbCampaignConfiguration.Actuality>();
		}
		return actuality;
	}

	public static class ImplementationPotentiality {

		private String potentialityId;
		private List<GJaxbCampaignConfiguration.ImplementationPotentiality.ObjectiveThatPreventsPotentiality> objectiveThatPreventsPotentiality;
		private List<GJaxbCampaignConfiguration.ImplementationPotentiality.ObjectiveThatEnablesPotentiality> objectiveThatEnablesPotentiality;
		private List<GJaxbCampaignConfiguration.ImplementationPotentiality.ObjectiveThatTreatsActualityGeneratedByPotentiality> objectiveThatTreatsActualityGeneratedByPotentiality;

		/**
		 * There is no setter here, so the potentiality id is always null in this stub. A
		 * JAXB-generated class also has a setter and gets the value from the unmarshalled
		 * configuration.
		 */
		public String getPotentialityId() {
			return potentialityId;
		}

		public List<GJaxbCampaignConfiguration.ImplementationPotentiality.ObjectiveThatPreventsPotentiality> getObjectiveThatPreventsPotentiality() {
			if (objectiveThatPreventsPotentiality == null) {
				objectiveThatPreventsPotentiality = new ArrayList<GJaxbCampaignConfiguration.ImplementationPotentiality.ObjectiveThatPreventsPotentiality>();
			}
			return objectiveThatPreventsPotentiality;
		}

		public List<GJaxbCampaignConfiguration.ImplementationPotentiality.ObjectiveThatEnablesPotentiality> getObjectiveThatEnablesPotentiality() {
			if (objectiveThatEnablesPotentiality == null) {
				objectiveThatEnablesPotentiality = new ArrayList<GJaxbCampaignConfiguration.ImplementationPotentiality.ObjectiveThatEnablesPotentiality>();
			}
			return objectiveThatEnablesPotentiality;
		}

		public List<GJaxbCampaignConfiguration.ImplementationPotentiality.ObjectiveThatTreatsActualityGeneratedByPotentiality> getObjectiveThatTreatsActualityGeneratedByPotentiality() {
			if (objectiveThatTreatsActualityGeneratedByPotentiality == null) {
				objectiveThatTreatsActualityGeneratedByPotentiality = new ArrayList<GJaxbCampaignConfiguration.ImplementationPotentiality.ObjectiveThatTreatsActualityGeneratedByPotentiality>();
			}
			return objectiveThatTreatsActualityGeneratedByPotentiality;
		}

		public static class ObjectiveThatPreventsPotentiality {

			private String preventiveObjectiveId;
			private List<GJaxbFunctionSelectedType> preventiveFunctionsSelected;

			/**
			 * This id is always null in this stub, since it has no setter. Only the function list
			 * can be filled, by adding to the live list the getter returns.
			 */
			public String getPreventiveObjectiveId() {
				return preventiveObjectiveId;
			}

			public List<GJaxbFunctionSelectedType> getPreventiveFunctionsSelected() {
				if (preventiveFunctionsSelected == null) {
					preventiveFunctionsSelected = new ArrayList<GJaxbFunctionSelectedType>();
				}
				return preventiveFunctionsSelected;
			}

			public boolean isSetPreventiveFunctionsSelected() {
				return preventiveFunctionsSelected != null && !preventiveFunctionsSelected.isEmpty();
			}
		}

		public static class ObjectiveThatEnablesPotentiality {

			private String enablingObjectiveId;
			private List<GJaxbFunctionSelectedType> enablingFunctionsSelected;

			/**
			 * Always null here, for want of a setter, unlike a JAXB-generated class.
			 */
			public String getEnablingObjectiveId() {
				return enablingObjectiveId;
			}

			public List<GJaxbFunctionSelectedType> getEnablingFunctionsSelected() {
				if (enablingFunctionsSelected == null) {
					enablingFunctionsSelected = new ArrayList<GJaxbFunctionSelectedType>();
				}
				return enablingFunctionsSelected;
			}

			public boolean isSetEnablingFunctionsSelected() {
				return enablingFunctionsSelected != null && !enablingFunctionsSelected.isEmpty();
			}
		}

		public static class ObjectiveThatTreatsActualityGeneratedByPotentiality {

			private String correctiveObjectiveId;
			private List<GJaxbFunctionSelectedType> correctiveFunctionsSelected;

			/**
			 * Always null here, for want of a setter, unlike a JAXB-generated class.
			 */
			public String getCorrectiveObjectiveId() {
				return correctiveObjectiveId;
			}

			public List<GJaxbFunctionSelectedType> getCorrectiveFunctionsSelected() {
				if (correctiveFunctionsSelected == null) {
					correctiveFunctionsSelected = new ArrayList<GJaxbFunctionSelectedType>();
				}
				return correctiveFunctionsSelected;
			}

			public boolean isSetCorrectiveFunctionsSelected() {
				return correctiveFunctionsSelected != null && !correctiveFunctionsSelected.isEmpty();
			}
		}
	}

	/** Same content as an implementation potentiality. */
	public static class EmergingOrIntrinsicPotentiality extends ImplementationPotentiality {
	}

	public static class Actuality {

		private List<GJaxbCampaignConfiguration.Actuality.ObjectiveThatTreatsActuality> objectiveThatTreatsActuality;

		public List<GJaxbCampaignConfiguration.Actuality.ObjectiveThatTreatsActuality> getObjectiveThatTreatsActuality() {
			if (objectiveThatTreatsActuality == null) {
				objectiveThatTreatsActuality = new ArrayList<GJaxbCampaignConfiguration.Actuality.ObjectiveThatTreatsActuality>();
			}
			return objectiveThatTreatsActuality;
		}

		public static class ObjectiveThatTreatsActuality {

			private String correctiveObjectiveId;
			private List<GJaxbFunctionSelectedType> correctiveFunctionsSelected;

			/**
			 * This is another id with no setter, so it is always null in this stub. Only the
			 * corrective function list can be filled.
			 */
			public String getCorrectiveObjectiveId() {
				return correctiveObjectiveId;
			}

			public List<GJaxbFunctionSelectedType> getCorrectiveFunctionsSelected() {
				if (correctiveFunctionsSelected == null) {
					correctiveFunctionsSelected = new ArrayList<GJaxbFunctionSelectedType>();
				}
				return correctiveFunctionsSelected;
			}

			public boolean isSetCorrectiveFunctionsSelected() {
				return correctiveFunctionsSelected != null && !correctiveFunctionsSelected.isEmpty();
			}
		}
	}
}
