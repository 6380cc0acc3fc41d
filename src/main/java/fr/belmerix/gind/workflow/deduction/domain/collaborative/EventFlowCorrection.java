package fr.belmerix.gind.workflow.deduction.domain.collaborative;

import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.Actuality;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.SubProcess_Task;

/**
 * This class represents an information about the task that correct an objective, the actuality that triggers it
 * and the name of the potentiality that triggers it
 */
public class EventFlowCorrection {

	private final String correctiveObjectiveId;
	private final SubProcess_Task correction;
	private final Actuality triggerActuality;
	private final String triggerPotentialityName;

	/**
	 * No argument is checked, so any of them may be null and is returned unchanged by the getters.
	 * The fields are final, so the value cannot change after construction.
	 */
	public EventFlowCorrection(String correctiveObjectiveId, SubProcess_Task correction, Actuality triggerActuality, String triggerPotentialityName) {
		this.correctiveObjectiveId = correctiveObjectiveId;
		this.correction = correction;
		this.triggerActuality = triggerActuality;
		this.triggerPotentialityName = triggerPotentialityName;
	}

	public String getCorrectiveObjectiveId() {
		return correctiveObjectiveId;
	}

	public SubProcess_Task getCorrection() {
		return correction;
	}

	public Actuality getTriggerActuality() {
		return triggerActuality;
	}

	public String getTriggerPotentialityName() {
		return triggerPotentialityName;
	}

}
