/*
 * Models a problem that is already happening, tagged Neutral, Benefit or Damage through its "type"
 * property. Each constructor fills the inherited impacted-assets map right after the parent
 * constructor runs. getGenericModel later turns that map into asset nodes joined by Impacts edges.
 * The objectives that treat this actuality are fetched with a graph query against the current
 * collaboration and knowledge space, on first request only, and then cached.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.objective;

import fr.belmerix.gind.gov.core.client.CoreGovClient;
import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.gov.core.client.util.Neo4JReqConstant;
import fr.belmerix.gind.marshaller.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbImpact;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.Asset;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Actuality extends Problem<Actuality> {
	public static enum ActualityType {
		Neutral, Benefit, Damage
	}

	/**
	 * Stays null until getTreatedObjectives first runs. If the query response was null it stays
	 * null, so every later call queries again.
	 */
	private List<Objective> treatedObjectives = null;

	protected Actuality(GJaxbNode model, UsecaseModelManager ucm) throws Exception {
		super(model, ucm);
		// The impacted-asset map is filled here, after the parent constructor has set up the
		// model, so getGenericModel can iterate it.
		this.assetsImpactedByProblem = findAssetsImpactedByProblem(this);
	}

	protected Actuality(String name, GJaxbStatusType status, UsecaseModelManager ucm, GJaxbProperty[] properties)
			throws Exception {
		super(name, status, ucm, properties);
		this.assetsImpactedByProblem = findAssetsImpactedByProblem(this);
	}

	protected Actuality(String name, GJaxbStatusType status, UsecaseModelManager ucm) throws Exception {
		super(name, status, ucm);
		this.assetsImpactedByProblem = findAssetsImpactedByProblem(this);
	}

	public void setActualityType(ActualityType type) {
		// Stores the constant's name, e.g. Damage is stored as "Damage", which is the text
		// getActualityType parses back.
		GenericModelHelper.findProperty("type", this.getModel().getProperty(), true).setValue(type.toString());
	}

	public ActualityType getActualityType() {
		// valueOf is case-sensitive and throws IllegalArgumentException unless the stored text is
		// exactly Neutral, Benefit or Damage.
		return ActualityType.valueOf(
				GenericModelHelper.findProperty("type", this.getModel().getProperty(), true).getValue());
	}

	public List<Objective> getTreatedObjectives() throws Exception {
		if (this.treatedObjectives == null) {
			this.treatedObjectives = findTreatedObjectives();
		}
		return this.treatedObjectives;
	}

	private List<Objective> findTreatedObjectives() throws Exception {
		// Matches Objective nodes with a Treats edge to the Actuality node whose modelNodeId is
		// this node's id scoped to the collaboration and knowledge space. The id is escaped
		// because it sits between single quotes, and distinct returns each objective once.
		String query = "match (o:" + Neo4JReqConstant.collab("Objective") + ")-[c:"
				+ Neo4JReqConstant.collab("Treats") + "]->(ac:" + Neo4JReqConstant.collab("Actuality") + 
						" { modelNodeId: '" + escapeCypherString(Neo4JId.createIdUsingCollaboration(getId(), getUcManager().getCollaborationName(), getUcManager().getKnowledgeSpaceName())) + "'" +
						" }) return distinct o";
		System.out.println("************** query = \n" + query);
		GJaxbGenericModel response = CoreGovClient.singleQuery(this.getUcManager().getCoreClient(), query,
				this.getUcManager().getCollaborationName(), this.getUcManager().getKnowledgeSpaceName());
		if (response != null) {
			List<Objective> objectives = new ArrayList<Objective>();
			for (GJaxbNode p : response.getNode()) {
				// An Objective the manager already holds under this node id is reused; otherwise
				// one is built from the returned node.
				Objective objective = this.getUcManager().findInstance(p.getId());
				if (objective == null) {
					objective = this.getUcManager().newInstance(Objective.class, p);
				}
				// This check relies on Objective's equals, on top of the distinct already in the
				// query.
				if (!objectives.contains(objective)) {
					objectives.add(objective);
				}
			}
			return objectives;
		}
		// A null response yields null rather than an empty list, so callers of
		// getTreatedObjectives must handle null.
		return null;
	}

	private static String escapeCypherString(String value) {
		// Backslashes are doubled first, so the backslashes added before quotes are not doubled
		// again; e.g. a'b\c becomes a\'b\\c.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	@Override
	public GJaxbGenericModel getGenericModel() throws Exception {
		GJaxbGenericModel gmodel = super.getGenericModel();
		// Each impacted asset adds its own node plus one Impacts edge from this actuality to it.
		for (Map.Entry<Asset<?>, List<GJaxbImpact>> impactedAsset : this.assetsImpactedByProblem.entrySet()) {
			Asset<?> asset = impactedAsset.getKey();
			gmodel.getNode().add(asset.getModel());
			// Creating impacts edge
			GJaxbEdge impactsEdge = EffectiveMetaModelPluginManager.getInstance()
					.createEdgeConcept(GenericModelHelper.collab("Impacts"));
			// The edge id joins the source and target ids with "::", e.g. A1 and T7 give A1::T7.
			impactsEdge.setId(this.model.getId() + "::" + asset.getModel().getId());
			GenericModelHelper.findProperty("name", impactsEdge.getProperty(), true).setValue(
					GenericModelHelper.getName(this.model) + " to " + GenericModelHelper.getName(asset.getModel()));
			for (GJaxbImpact impact : impactedAsset.getValue()) {
				// Each impact is marshalled to JSON into an edge property named after the impact's
				// property name, so of two impacts with the same name only the last survives.
				GenericModelHelper.findProperty(impact.getPropertyName(), impactsEdge.getProperty(), true)
						.setValue(JSONJAXBContext.getInstance().marshallAnyElement(impact));
			}
			impactsEdge.setSource(this.model);
			impactsEdge.setTarget(asset.getModel());
			gmodel.getEdge().add(impactsEdge);
		}
		// Nodes and edges are appended without checks, so repeats are pruned once at the end.
		GenericModelHelper.deleteDuplicateNodes(gmodel.getNode());
		GenericModelHelper.deleteDuplicateEdges(gmodel.getEdge());
		return gmodel;
	}

}
