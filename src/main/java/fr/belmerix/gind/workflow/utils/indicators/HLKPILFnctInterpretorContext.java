/*
 * Carries mutable state through a KPIL function interpretation. This state is made of the
 * collaboration and knowledge space names fixed at construction, an analysis status, a
 * detection-phase flag, the current resource, role and objective, and a symbol table. No setter
 * validates its argument; each one simply replaces the stored value.
 */
package fr.belmerix.gind.workflow.utils.indicators;

import fr.belmerix.gind.dsl.kpil.interpretor.function.KPILFnctSymbolTable;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Resource;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Role;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.Objective;

public class HLKPILFnctInterpretorContext {

	public enum AnalyzisStatus {
		PARTIAL, COMPLETE
	}

	private String collaborationName = null;
	private String knowledgeSpaceName = null;
	/**
	 * Starts as COMPLETE until set to PARTIAL.
	 */
	private AnalyzisStatus analyzisStatus = AnalyzisStatus.COMPLETE;
	private boolean detectionAnalysisPhase = false;
	/**
	 * The current resource, role and objective stay null until a caller sets them.
	 */
	private Resource<?> currentResource = null;
	private Role currentRole = null;
	private Objective currentObjective = null;
	/**
	 * Created once per context. resetSymbolTable calls clear on this same instance instead of
	 * replacing it, so a reference obtained from getSymbolTable still points at the table that was
	 * cleared.
	 */
	private KPILFnctSymbolTable symbolTable = new KPILFnctSymbolTable();

	public HLKPILFnctInterpretorContext(String collaborationName, String knowledgeSpaceName) {
		this.collaborationName = collaborationName;
		this.knowledgeSpaceName = knowledgeSpaceName;
	}

	public KPILFnctSymbolTable getSymbolTable() {
		return symbolTable;
	}

	public String getCollaborationName() {
		return collaborationName;
	}

	public String getKnowledgeSpaceName() {
		return knowledgeSpaceName;
	}

	public AnalyzisStatus getAnalyzisStatus() {
		return analyzisStatus;
	}

	public void setAnalyzisStatus(AnalyzisStatus analyzisStatus) {
		this.analyzisStatus = analyzisStatus;
	}

	public boolean isDetectionAnalysisPhase() {
		return detectionAnalysisPhase;
	}

	public void setDetectionAnalysisPhase(boolean detectionAnalysisPhase) {
		this.detectionAnalysisPhase = detectionAnalysisPhase;
	}

	public void resetSymbolTable() {
		symbolTable.clear();
	}

	public Resource<?> getCurrentResource() {
		return currentResource;
	}

	public void setCurrentResource(Resource<?> currentResource) {
		this.currentResource = currentResource;
	}

	public Role getCurrentRole() {
		return currentRole;
	}

	public void setCurrentRole(Role currentRole) {
		this.currentRole = currentRole;
	}

	public Objective getCurrentObjective() {
		return currentObjective;
	}

	public void setCurrentObjective(Objective currentObjective) {
		this.currentObjective = currentObjective;
	}

}
