/*
 * Models a risk or opportunity node of the collaborative objective graph, adding to Problem a
 * probability, a lazily found linked objective and a list of corrective procedures. Questions
 * about the graph are answered by Cypher queries sent through CoreGovClient: whether two
 * potentialities are joined by Near edges, whether a function prevents or enables this one, and
 * which objective points at it. Every node id in these queries is first scoped with Neo4JId to the
 * manager's collaboration and knowledge space. getGenericModel exports the node with its impacted
 * assets and its procedures as edges.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes;

import fr.belmerix.gind.gov.core.client.CoreGovClient;
import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.gov.core.client.util.Neo4JReqConstant;
import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbImpact;
import fr.belmerix.gind.modeler.genericmodel.GJaxbIndicatorValueType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.generic_model.IndicatorValueHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.workflow.deduction.domain.AbstractNodeModel;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Asset;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Function;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Abstract, so instances are always of a subclass such as Risk, whose constructors only forward to
 * these.
 */
public abstract class Potentiality extends Problem<Potentiality> {

	/**
	 * Cache filled by the first getLinkedObjective call that finds an objective; it stays null for
	 * as long as no objective is found.
	 */
	private Objective linkedObjective = null;
	/**
	 * Read in this class only by getGenericModel, which turns each entry into a Treated_By edge.
	 */
	private List<Function> correctivesProcedures = new ArrayList<>();

	/**
	 * Each constructor rebuilds the impacted assets and roles map from the graph once the Problem
	 * constructor has finished, so the map reflects the graph as it is at construction.
	 */
	protected Potentiality(GJaxbNode model, UsecaseModelManager ucm) throws Exception {
		super(model, ucm);
		// Asset update
		this.assetsOrRolesImpactedByProblem = findAssetsOrRoleImpactedByProblem(this);

	}

	protected Potentiality(String name, GJaxbStatusType status, UsecaseModelManager ucm) throws Exception {
		super(name, status, ucm);

		// Asset update
		this.assetsOrRolesImpactedByProblem = findAssetsOrRoleImpactedByProblem(this);
	}

	protected Potentiality(String name, GJaxbStatusType status, UsecaseModelManager ucm, GJaxbProperty[] properties)
			throws Exception {
		super(name, status, ucm, properties);
		// Asset update
		this.assetsOrRolesImpactedByProblem = findAssetsOrRoleImpactedByProblem(this);

	}

	protected Potentiality(String name, GJaxbStatusType status, UsecaseModelManager ucm,
			Map.Entry<GJaxbIndicatorValueType, Objective>... objectives) throws Exception {
		super(name, status, ucm);

		// Asset update
		this.assetsOrRolesImpactedByProblem = findAssetsOrRoleImpactedByProblem(this);
	}

	/**
	 * Stores the number as a JSON indicator value in PRECISE_FIXED mode, so 0.25f is written as
	 * {"mode":"PRECISE_FIXED","precise":0.25}; a null argument is concatenated as "precise":null.
	 */
	public void setProbability(Float probability) {
		GenericModelHelper.findProperty("probability", getModel().getProperty(), true)
				.setValue("{\"mode\":\"PRECISE_FIXED\",\"precise\":" + probability + "}");
	}

	/**
	 * Returns 0 when the node has no probability property; otherwise the stored JSON is parsed and
	 * its theoretical precise value is returned.
	 */
	public Float getProbability() throws Exception {
		Float probability = 0f;
		GJaxbProperty probabilityProp = GenericModelHelper
				.findProperty("probability", getModel().getProperty());
		if (probabilityProp != null) {
			GJaxbIndicatorValueType value = IndicatorValueHelper.parseMetricValue(probabilityProp.getValue());
			probability = value.getTheoricValue().getPrecise();
		}
		return probability;
	}

	/**
	 * A null result is not cached, so while no objective points at this node every call sends the
	 * query again.
	 */
	public Objective getLinkedObjective() throws Exception {
		if (linkedObjective == null) {
			linkedObjective = findLinkedObjective();
		}
		return linkedObjective;
	}

	/**
	 * Each procedure is exported as a Treated_By edge from this node, the edge that
	 * Function.findCorrectivesProcedures reads.
	 */
	public void addCorrectivesProcedures(Function... procedures) {
		// The same Function added twice stays twice in the list; getGenericModel then builds its
		// node and edge twice and relies on its final duplicate removal.
		this.correctivesProcedures.addAll(Arrays.asList(procedures));
	}

	/**
	 * Equal ids give true without a query; a null argument gives false.
	 */
	public boolean isSameOrNear(Potentiality other) throws Exception {
		if (other == null) {
			return false;
		}
		if (getId().equals(other.getId())) {
			return true;
		}
		// Both endpoints must carry the Risk or Opportunity label and be joined by a path of one
		// or more Near edges, taken in either direction; the id check above already covers the
		// zero-hop case.
		String query = "match (p1) where (p1:" + Neo4JReqConstant.collab("Risk") + " or p1:"
				+ Neo4JReqConstant.collab("Opportunity") + ") and p1.modelNodeId = '"
				+ Neo4JId.createIdUsingCollaboration(this.getId(), getUcManager().getCollaborationName(),
						getUcManager().getKnowledgeSpaceName())
				+ "' match (p1)-[:" + Neo4JReqConstant.core("Near") + "*]-(p2) where (p2:"
				+ Neo4JReqConstant.collab("Risk") + " or p2:" + Neo4JReqConstant.collab("Opportunity")
				+ ") and p2.modelNodeId = '"
				+ Neo4JId.createIdUsingCollaboration(other.getId(), getUcManager().getCollaborationName(),
						getUcManager().getKnowledgeSpaceName())
				+ "' return distinct p1";
		GJaxbGenericModel response = CoreGovClient.singleQuery(getUcManager().getCoreClient(), query,
				getUcManager().getCollaborationName(), getUcManager().getKnowledgeSpaceName());
		// Any returned node means such a path exists; an empty or missing response means it does
		// not.
		return response != null && response.getNode() != null && !response.getNode().isEmpty();
	}

	public boolean isPreventedOrEnabledByFunction(Function function) throws Exception {
		// The function must satisfy an objective that, either itself or through any number of Near
		// hops (zero included), prevents or enables a risk or opportunity that is this node or
		// reaches it through Near edges.
		String query = "match (f:" + Neo4JReqConstant.collab("Function") + " { modelNodeId: '"
				+ Neo4JId.createIdUsingCollaboration(function.getId(), getUcManager().getCollaborationName(),
						getUcManager().getKnowledgeSpaceName())
				+ "' })-[:" + Neo4JReqConstant.collab("Satisfies") + "]->(o:" + Neo4JReqConstant.collab("Objective")
				+ ")-[:" + Neo4JReqConstant.core("Near") + "*0..]-(o2:" + Neo4JReqConstant.collab("Objective")
				+ ")-[:" + Neo4JReqConstant.collab("Prevents") + "|" + Neo4JReqConstant.collab("Enables") + "]->(p) where (p:"
				+ Neo4JReqConstant.collab("Risk") + " or p:" + Neo4JReqConstant.collab("Opportunity") + ") match (p)-[:"
				+ Neo4JReqConstant.core("Near") + "*0..]-(target) where (target:" + Neo4JReqConstant.collab("Risk") + " or target:"
				+ Neo4JReqConstant.collab("Opportunity") + ") and target.modelNodeId = '"
				+ Neo4JId.createIdUsingCollaboration(this.getId(), getUcManager().getCollaborationName(),
						getUcManager().getKnowledgeSpaceName())
				+ "' return distinct f";
		GJaxbGenericModel response = CoreGovClient.singleQuery(getUcManager().getCoreClient(), query,
				getUcManager().getCollaborationName(), getUcManager().getKnowledgeSpaceName());
		return response != null && response.getNode() != null && !response.getNode().isEmpty();
	}

	/**
	 * Looks for an objective with a direct Prevents or Enables edge to this node, without
	 * following Near edges.
	 */
	private Objective findLinkedObjective() throws Exception {
		String query = "match (o:" + Neo4JReqConstant.collab("Objective") + ")-[pr:"
				+ Neo4JReqConstant.collab("Prevents") + "|" + Neo4JReqConstant.collab("Enables") + "]->(po) where (po:"
				+ Neo4JReqConstant.collab("Risk") + " or po:" + Neo4JReqConstant.collab("Opportunity")
				+ ") and po.modelNodeId = '"
				+ Neo4JId.createIdUsingCollaboration(this.getId(), getUcManager().getCollaborationName(),
						getUcManager().getKnowledgeSpaceName())
				+ "' return distinct o";
		GJaxbGenericModel response = CoreGovClient.singleQuery(getUcManager().getCoreClient(), query,
				getUcManager().getCollaborationName(), getUcManager().getKnowledgeSpaceName());
		// When several objectives match, the first node of the response is taken, and the query
		// imposes no ordering on the results.
		if (response != null && !response.getNode().isEmpty()) {
			GJaxbNode node = response.getNode().get(0);
			// The manager's existing instance is reused so that every caller shares one object per
			// node; a new Objective is built from the returned node only when the manager has
			// none.
			Objective objective = (Objective) getUcManager().findNodeInstanceById(node.getId());
			if (objective == null) {
				objective = getUcManager().newInstance(Objective.class, node);
			}
			return objective;
		} else {
			return null;
		}
	}

	@Override
	public GJaxbGenericModel getGenericModel() throws Exception {
		// The parent model is extended with one node and one Impacts edge per impacted asset or
		// role, then one node and one Treated_By edge per corrective procedure.
		GJaxbGenericModel gmodel = super.getGenericModel();
		// Ajout des assets impacté par le problème
		for (Map.Entry<AbstractNodeModel<?>, List<GJaxbImpact>> impactedAsset : this.assetsOrRolesImpactedByProblem
				.entrySet()) {
			AbstractNodeModel<?> asset = (Asset<?>) impactedAsset.getKey();

			gmodel.getNode().add(asset.getModel());

			// Creation edge between problem & asset / role
			GJaxbEdge impactsEdge = EffectiveMetaModelPluginManager.getInstance()
					.createEdgeConcept(GenericModelHelper.collab("Impacts"));
			// Edge ids join the two node ids, so the problem "p1" and the asset "a7" give
			// "p1::a7"; the edge name is built the same way from the two names, joined by " to ".
			impactsEdge.setId(model.getId() + "::" + asset.getModel().getId());
			GenericModelHelper.findProperty("name", impactsEdge.getProperty(), true)
					.setValue(GenericModelHelper.getName(model) + " to " + GenericModelHelper.getName(asset.getModel()));
			// Each impact becomes an edge property named after its indicator, holding the impact
			// marshalled to JSON; an asset with an empty impact list gets an edge that has only
			// its name.
			for (GJaxbImpact impact : impactedAsset.getValue()) {
				GenericModelHelper.findProperty(impact.getPropertyName(), impactsEdge.getProperty(), true)
						.setValue(JSONJAXBContext.getInstance().marshallAnyElement(impact));
			}

			// Source & Target mgt
			impactsEdge.setSource(model);
			impactsEdge.setTarget(asset.getModel());

			gmodel.getEdge().add(impactsEdge);
		}
		for (Function procedure : this.correctivesProcedures) {
			gmodel.getNode().add(procedure.getModel());
			GJaxbEdge treatedByEdge = EffectiveMetaModelPluginManager.getInstance()
					.createEdgeConcept(GenericModelHelper.collab("Treated_By"));
			treatedByEdge.setId(model.getId() + "::" + procedure.getModel().getId());
			GenericModelHelper.findProperty("name", treatedByEdge.getProperty(), true)
					.setValue(GenericModelHelper.getName(model) + " to " + GenericModelHelper.getName(procedure.getModel()));
			treatedByEdge.setSource(model);
			treatedByEdge.setTarget(procedure.getModel());
			gmodel.getEdge().add(treatedByEdge);
		}
		// Suppression des duplications
		GenericModelHelper.deleteDuplicateNodes(gmodel.getNode());
		GenericModelHelper.deleteDuplicateEdges(gmodel.getEdge());
		return gmodel;
	}

}
