/*
 * Wraps a generic-model node for a corrective or preventive procedure that is linked to an
 * objective and to a potentiality in the knowledge graph. Three constructors resolve both links by
 * querying the graph through the use-case manager's core client, while the fourth receives them
 * directly. The procedure type is read lazily from the "type" property and cached, and the impact
 * probability is kept as a JSON indicator value in a property. getGenericModel combines the
 * procedure node with both linked nodes and their edges, so both links must be set before it runs.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.objective;

import fr.belmerix.gind.gov.core.util.CoreGovDriverConnectorUtil;
import fr.belmerix.gind.gov.core.util.Neo4JReqConstant;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.indicators.GJaxbIndicatorValue;
import fr.belmerix.gind.marshaller.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.workflow.deduction.domain.AbstractModel;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;

public class CorrectiveProcedure extends AbstractModel<CorrectiveProcedure> {

	/**
	 * Each constant carries the exact label stored in the "type" property, and getProcedureType
	 * compares the stored value against these labels.
	 */
	public enum ProcedureType {
		PREVENTIVE("Preventive"), CORRECTIVE("Corrective");

		final String name;

		ProcedureType(String n) {
			this.name = n;
		}

		public String toString() {
			return this.name;
		}
	}

	/**
	 * Cached type; it stays null until getProcedureType finds a known label or setProcedureType is
	 * called.
	 */
	private ProcedureType procedureType = null;
	private Objective concernedObjective = null;
	private Potentiality treatsPotentiality = null;

	/**
	 * The links are queried right after the superclass has set up the node and manager, because
	 * the queries need the instance id and the manager's collaboration and knowledge space names;
	 * a link that is not found leaves its field null.
	 */
	protected CorrectiveProcedure(GJaxbNode model, UsecaseModelManager ucm) throws Exception {
		super(model, ucm);
		this.concernedObjective = findConcernedObjective(this);
		this.treatsPotentiality = findTreatsPotentiality(this);
	}

	protected CorrectiveProcedure(String name, GJaxbStatusType status, UsecaseModelManager ucm,
			GJaxbProperty[] properties) throws Exception {
		super(name, status, ucm, properties);
		this.concernedObjective = findConcernedObjective(this);
		this.treatsPotentiality = findTreatsPotentiality(this);
	}

	protected CorrectiveProcedure(String name, GJaxbStatusType status, UsecaseModelManager ucm) throws Exception {
		super(name, status, ucm);
		this.concernedObjective = findConcernedObjective(this);
		this.treatsPotentiality = findTreatsPotentiality(this);
	}

	/**
	 * Takes both links as given and runs no graph query.
	 */
	protected CorrectiveProcedure(String name, GJaxbStatusType status, UsecaseModelManager ucm,
			Potentiality treatsPotentiality, Objective concernedObjective) throws Exception {
		super(name, status, ucm);
		setConcernedObjective(concernedObjective);
		setTreatsPotentiality(treatsPotentiality);
	}

	public ProcedureType getProcedureType() {
		if (procedureType == null) {
			// If the stored value matches neither label, the cache stays null, and the property is
			// read again on the next call.
			String procedureTypeValue = GenericModelHelper.findProperty("type", model.getProperty(), true).getValue();
			if (procedureTypeValue.equals(ProcedureType.CORRECTIVE.toString())) {
				procedureType = ProcedureType.CORRECTIVE;
			} else if (procedureTypeValue.equals(ProcedureType.PREVENTIVE.toString())) {
				procedureType = ProcedureType.PREVENTIVE;
			}
		}
		return procedureType;
	}

	public void setProcedureType(ProcedureType procedureType) {
		this.procedureType = procedureType;
		// Updates the cache and the stored property together, so later reads and the exported
		// model agree.
		GenericModelHelper.findProperty("type", model.getProperty(), true).setValue(procedureType.toString());
	}

	public void setImpactPotentialityProbability(Float probability) {
		// Set the theoric value
		GenericModelHelper
				.findProperty("impact_potentiality_probability", getModel().getProperty(), true)
				.setValue("{" + "\"theoricValue\":" + "{" + "\"precise\":" + probability + "}" + "}");
	}

	/**
	 * Returns 0 when the property is absent; otherwise it wraps the stored JSON as
	 * {"indicatorValue": ...} so that JSONJAXBContext can unmarshal it into an indicator value and
	 * read its precise theoretical value.
	 */
	public Float getImpactPotentialityProbability() throws Exception {
		Float probability = (float) 0;
		GJaxbProperty probabilityProp = GenericModelHelper
				.findProperty("impact_potentiality_probability", getModel().getProperty());
		if (probabilityProp != null) {
			GJaxbIndicatorValue value = (GJaxbIndicatorValue) JSONJAXBContext.getInstance().unmarshall(
					"{ \"indicatorValue\" : " + probabilityProp.getValue() + " }", GJaxbIndicatorValue.class);
			probability = value.getTheoricValue().getPrecise();
		}
		return probability;
	}

	public void setConcernedObjective(Objective obj) {
		this.concernedObjective = obj;
	}

	public Objective getConcernedObjective() {
		return concernedObjective;
	}

	protected Objective findConcernedObjective(AbstractModel<?> instance) throws Exception {
		Objective res = null;
		GJaxbQuery query = new GJaxbQuery();
		// The Cypher query matches the node whose modelNodeId is this instance's id, qualified by
		// collaboration and knowledge space, and follows outgoing Concerns edges to Objective
		// nodes.
		query.setQuery("match (proc { modelNodeId : '"
				+ CoreGovDriverConnectorUtil.createIdUsingCollaboration(instance.getId(),
						getUcManager().getCollaborationName(), getUcManager().getKnowledgeSpaceName())
				+ "' })-[:`" + GenericModelHelper.collab("Concerns") + "`]->(o:" + Neo4JReqConstant.collab("Objective")
				+ ") return distinct o");
		// Scopes the query to the same collaboration and knowledge space that were used to build
		// the node id.
		query.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
		query.getSelectedKnowledgeSpace().setCollaborationName(getUcManager().getCollaborationName());
		query.getSelectedKnowledgeSpace().setKnowledgeName(getUcManager().getKnowledgeSpaceName());
		GJaxbQueryResponse queryResponse = getUcManager().getCoreClient().query(query);
		// Only the first returned node is used; an empty or missing result gives null.
		if (queryResponse.getSingle() != null && queryResponse.getSingle().getGenericModel() != null
				&& !queryResponse.getSingle().getGenericModel().getNode().isEmpty()) {
			GJaxbNode node = queryResponse.getSingle().getGenericModel().getNode().get(0);
			// The cast assumes the manager maps this node id to an Objective instance.
			res = (Objective) getUcManager().findInstance(node.getId());
		}
		return res;
	}

	public Potentiality getTreatsPotentiality() {
		return treatsPotentiality;
	}

	public void setTreatsPotentiality(Potentiality treatsPotentiality) {
		this.treatsPotentiality = treatsPotentiality;
	}

	protected Potentiality findTreatsPotentiality(AbstractModel<?> instance) throws Exception {
		Potentiality res = null;
		GJaxbQuery query = new GJaxbQuery();
		// The direction is reversed here: a Potentiality points to the procedure through an
		// incoming Treated_By edge.
		query.setQuery("match (proc { modelNodeId : '"
				+ CoreGovDriverConnectorUtil.createIdUsingCollaboration(instance.getId(),
						getUcManager().getCollaborationName(), getUcManager().getKnowledgeSpaceName())
				+ "' })<-[:`" + GenericModelHelper.collab("Treated_By") + "`]-(o:"
				+ Neo4JReqConstant.collab("Potentiality") + ") return distinct o");
		query.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
		query.getSelectedKnowledgeSpace().setCollaborationName(getUcManager().getCollaborationName());
		query.getSelectedKnowledgeSpace().setKnowledgeName(getUcManager().getKnowledgeSpaceName());
		GJaxbQueryResponse queryResponse = getUcManager().getCoreClient().query(query);
		if (queryResponse.getSingle() != null && queryResponse.getSingle().getGenericModel() != null
				&& !queryResponse.getSingle().getGenericModel().getNode().isEmpty()) {
			GJaxbNode node = queryResponse.getSingle().getGenericModel().getNode().get(0);
			res = (Potentiality) getUcManager().findInstance(node.getId());
		}
		return res;
	}

	@Override
	public GJaxbGenericModel getGenericModel() throws Exception {
		GJaxbGenericModel gmodel = super.getGenericModel();
		// Both concernedObjective and treatsPotentiality must be non-null here, otherwise this
		// method throws a NullPointerException.
		gmodel.getNode().add(concernedObjective.getModel());
		GJaxbEdge concernsEdge = EffectiveMetaModelPluginManager.getInstance()
				.createEdgeConcept(GenericModelHelper.collab("Concerns"));
		// The edge id joins the source and target ids with "::", for example proc1::obj1.
		concernsEdge.setId(model.getId() + "::" + concernedObjective.getModel().getId());
		GenericModelHelper.findProperty("name", concernsEdge.getProperty(), true)
				.setValue(GenericModelHelper.getName(model) + " to "
						+ GenericModelHelper.getName(concernedObjective.getModel()));
		concernsEdge.setSource(model);
		concernsEdge.setTarget(concernedObjective.getModel());
		gmodel.getEdge().add(concernsEdge);

		gmodel.getNode().add(treatsPotentiality.getModel());
		GJaxbEdge treatedByEdge = EffectiveMetaModelPluginManager.getInstance()
				.createEdgeConcept(GenericModelHelper.collab("Treated_By"));
		// The id puts the potentiality first, matching this edge's direction from potentiality to
		// procedure.
		treatedByEdge.setId(treatsPotentiality.getModel().getId() + "::" + model.getId());
		GenericModelHelper.findProperty("name", treatedByEdge.getProperty(), true)
				.setValue(GenericModelHelper.getName(treatsPotentiality.getModel()) + " to "
						+ GenericModelHelper.getName(model));
		treatedByEdge.setSource(treatsPotentiality.getModel());
		treatedByEdge.setTarget(model);
		gmodel.getEdge().add(treatedByEdge);

		// Removes duplicate nodes and edges, in case the base model already holds any of the ones
		// just added.
		GenericModelHelper.deleteDuplicateNodes(gmodel.getNode());
		GenericModelHelper.deleteDuplicateEdges(gmodel.getEdge());
		return gmodel;
	}
}
