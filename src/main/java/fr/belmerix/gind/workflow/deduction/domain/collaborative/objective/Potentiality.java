/*
 * Models a risk-style problem node that stores its kind (Neutral, Risk or Opportunity) and a
 * probability as properties of its generic-model node, and can find the Objective it prevents.
 * Each constructor fixes the type and then loads the assets this node impacts through the
 * inherited graph query. getPreventedObjective runs a graph query for the Objective and keeps the
 * first match. getGenericModel adds to the parent's export each impacted asset node and one
 * Impacts edge per asset, with that asset's impacts written as edge properties.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.objective;

import fr.belmerix.gind.gov.core.client.CoreGovClient;
import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.gov.core.client.util.Neo4JReqConstant;
import fr.belmerix.gind.marshaller.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbImpact;
import fr.belmerix.gind.modeler.genericmodel.GJaxbIndicatorValue;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.Asset;

import java.util.List;
import java.util.Map;

public class Potentiality extends Problem<Potentiality> {

	public enum PotentialityType {
		Neutral, Risk, Opportunity
	}

	/**
	 * Cached result of findPreventedObjective; while it stays null, every getPreventedObjective
	 * call queries the graph again.
	 */
	private Objective preventedObjective = null;

	protected Potentiality(GJaxbNode model, UsecaseModelManager ucm) throws Exception {
		super(model, ucm);
		// A node without a type is written Neutral, so the "type" property always holds a valid
		// name for getPotentialityType; a stored Risk or Opportunity keeps its type.
		if (GenericModelHelper.findProperty("type", getModel().getProperty(), true).getValue() == null) {
			setPotentialityType(PotentialityType.Neutral);
		}
		this.assetsImpactedByProblem = findAssetsImpactedByProblem(this);
	}

	protected Potentiality(String name, GJaxbStatusType status, UsecaseModelManager ucm) throws Exception {
		super(name, status, ucm);
		// Built from a name alone, so the type always starts Neutral; a caller wanting Risk or
		// Opportunity sets it afterwards.
		setPotentialityType(PotentialityType.Neutral);
		this.assetsImpactedByProblem = findAssetsImpactedByProblem(this);
	}

	protected Potentiality(String name, GJaxbStatusType status, UsecaseModelManager ucm, GJaxbProperty[] properties) throws Exception {
		super(name, status, ucm, properties);
		// The supplied properties may already carry a type, so Neutral is written only when none
		// is set.
		if (GenericModelHelper.findProperty("type", getModel().getProperty(), true).getValue() == null) {
			setPotentialityType(PotentialityType.Neutral);
		}
		this.assetsImpactedByProblem = findAssetsImpactedByProblem(this);
	}

	@SuppressWarnings("unchecked")
	protected Potentiality(String name, GJaxbStatusType status, UsecaseModelManager ucm, Map.Entry<GJaxbIndicatorValue, Objective>... objectives) throws Exception {
		super(name, status, ucm);
		// Starts Neutral like the name-only constructor; the objectives arguments are not read
		// here.
		setPotentialityType(PotentialityType.Neutral);
		this.assetsImpactedByProblem = findAssetsImpactedByProblem(this);
	}

	public void setPotentialityType(PotentialityType type) {
		// Stores the enum constant's exact name, which is the only form getPotentialityType can
		// read back.
		GenericModelHelper.findProperty("type", getModel().getProperty(), true).setValue(type.toString());
	}

	public PotentialityType getPotentialityType() {
		// valueOf needs an exact constant name: "Risk" parses, while "risk" or a null value
		// throws.
		return PotentialityType.valueOf(GenericModelHelper.findProperty("type", getModel().getProperty(), true).getValue());
	}

	public void setProbability(Float probability) {
		// Writes the value as indicator JSON, e.g. 0.3 becomes {"theoricValue":{"precise":0.3}},
		// the shape getProbability parses.
		GenericModelHelper.findProperty("probability", getModel().getProperty(), true).setValue("{\"theoricValue\":{\"precise\":" + probability + "}}");
	}

	public Float getProbability() throws Exception {
		// Stays 0 when the node has no probability property.
		Float probability = 0.0f;
		GJaxbProperty probabilityProp = GenericModelHelper.findProperty("probability", getModel().getProperty());
		if (probabilityProp != null) {
			// The stored JSON is wrapped under an "indicatorValue" key so the JSON context can
			// unmarshal it as a GJaxbIndicatorValue.
			GJaxbIndicatorValue value = (GJaxbIndicatorValue) JSONJAXBContext.getInstance().unmarshall("{ \"indicatorValue\" : " + probabilityProp.getValue() + " }",
					GJaxbIndicatorValue.class);
			probability = value.getTheoricValue().getPrecise();
		}
		return probability;
	}

	public Objective getPreventedObjective() throws Exception {
		if (preventedObjective == null) {
			this.preventedObjective = findPreventedObjective();
		}
		return preventedObjective;
	}

	private Objective findPreventedObjective() throws Exception {
		// Cypher query for Objectives with a Prevents edge to this node, matched by its id scoped
		// to the current collaboration and knowledge space.
		String query = "match (o:" + Neo4JReqConstant.collab("Objective") + ")-[pr:" + Neo4JReqConstant.collab("Prevents") + "]" + "->(po:" + Neo4JReqConstant.collab("Potentiality") + " { modelNodeId: '"
				+ (Neo4JId.createIdUsingCollaboration(getId(), getUcManager().getCollaborationName(), getUcManager().getKnowledgeSpaceName())) + "' }) return distinct o";
		System.out.println("************** query = \n" + query);
		GJaxbGenericModel response = CoreGovClient.singleQuery(getUcManager().getCoreClient(), query, getUcManager().getCollaborationName(), getUcManager().getKnowledgeSpaceName());
		if (response != null && !response.getNode().isEmpty()) {
			// If several Objectives prevent this node, only the first returned one is used.
			GJaxbNode node = response.getNode().get(0);
			// Reuses the manager's existing instance for that node id, so callers share one
			// Objective object, and creates one only when none exists.
			Objective objective = getUcManager().findInstance(node.getId());
			if (objective == null) {
				objective = getUcManager().newInstance(Objective.class, node);
			}
			return objective;
		}
		return null;
	}

	@Override
	public GJaxbGenericModel getGenericModel() throws Exception {
		GJaxbGenericModel gmodel = super.getGenericModel();
		for (Map.Entry<Asset<?>, List<GJaxbImpact>> impactedAsset : assetsImpactedByProblem.entrySet()) {
			Asset<?> asset = impactedAsset.getKey();
			gmodel.getNode().add(asset.getModel());
			GJaxbEdge impactsEdge = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(GenericModelHelper.collab("Impacts"));
			// The edge id joins both node ids, e.g. "p1" and "a7" give "p1::a7".
			impactsEdge.setId(model.getId() + "::" + asset.getModel().getId());
			GenericModelHelper.findProperty("name", impactsEdge.getProperty(), true).setValue(GenericModelHelper.getName(model) + " to " + GenericModelHelper.getName(asset.getModel()));
			for (GJaxbImpact impact : impactedAsset.getValue()) {
				// Each impact is stored as marshalled JSON under its indicator name, the property
				// that findAssetsImpactedByProblem reads back.
				GenericModelHelper.findProperty(impact.getPropertyName(), impactsEdge.getProperty(), true).setValue(JSONJAXBContext.getInstance().marshallAnyElement(impact));
			}
			impactsEdge.setSource(model);
			impactsEdge.setTarget(asset.getModel());
			gmodel.getEdge().add(impactsEdge);
		}
		// Removes duplicate nodes and edges that the added assets and edges may create.
		GenericModelHelper.deleteDuplicateNodes(gmodel.getNode());
		GenericModelHelper.deleteDuplicateEdges(gmodel.getEdge());
		return gmodel;
	}

}
