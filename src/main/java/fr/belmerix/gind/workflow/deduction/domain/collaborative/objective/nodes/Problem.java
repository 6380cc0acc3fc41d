/*
 * Base class for problem nodes of the collaborative objective graph, recording which assets or
 * roles a problem impacts and which resources it consumes. Every constructor lets the parent build
 * the node, then queries the graph for the node's outgoing Impacts edges and turns the indicator
 * values stored on them into GJaxbImpact objects. Last, it creates the consumes array from the
 * configuration of the meta-model's consumes property. The impacts map starts from the graph and
 * can be extended in memory with addResourcesImpactedByProblem. The type parameter T lets each
 * subclass name itself as the node model type.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes;

import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.indicators.Indicator;
import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbImpact;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.meta_model.MetaModelHelper;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.workflow.deduction.domain.AbstractNodeModel;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.AbstractCollaborativeNodeModel;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Asset;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.utils.resources.ResourcesManagementArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Problem<T extends Problem<?>> extends AbstractCollaborativeNodeModel<T> {

	private static final long serialVersionUID = 1L;
	/**
	 * Name of the node property that holds the id of a default impacted asset, read at the end of
	 * findAssetsOrRoleImpactedByProblem.
	 */
	private static final String INDUCED_SOURCE = "induced source";

	/**
	 * Keys are the manager's node instances, resolved by id, so assets read from the graph and
	 * assets added later land on the same entry.
	 */
	protected Map<AbstractNodeModel<?>, List<GJaxbImpact>> assetsOrRolesImpactedByProblem = new HashMap<AbstractNodeModel<?>, List<GJaxbImpact>>();
	protected ResourcesManagementArray consumes = null;

	protected Problem(String name, GJaxbStatusType status, UsecaseModelManager ucm, GJaxbProperty[] properties)
			throws Exception {
		super(name, status, ucm, properties);
		
		// Asset update
		this.assetsOrRolesImpactedByProblem = findAssetsOrRoleImpactedByProblem(this);
		
		// Built after the parent constructor, whose metaModel must already be set for the consumes
		// meta-property lookup.
		consumes = new ResourcesManagementArray(this,
				MetaModelHelper.findMetaProperty("consumes", metaModel.getMetaProperty())
						.getResourceManagementArrayConfig());
	}

	protected Problem(String name, GJaxbStatusType status, UsecaseModelManager ucm) throws Exception {
		super(name, status, ucm);
		
		// Asset update
		this.assetsOrRolesImpactedByProblem = findAssetsOrRoleImpactedByProblem(this);
		
		consumes = new ResourcesManagementArray(this,
				MetaModelHelper.findMetaProperty("consumes", metaModel.getMetaProperty())
						.getResourceManagementArrayConfig());
	}

	protected Problem(GJaxbNode model, UsecaseModelManager ucm) throws Exception {
		super(model, ucm);
		// Asset update
		this.assetsOrRolesImpactedByProblem = findAssetsOrRoleImpactedByProblem(this);
		consumes = new ResourcesManagementArray(this,
				MetaModelHelper.findMetaProperty("consumes", metaModel.getMetaProperty())
						.getResourceManagementArrayConfig());
	}

	public ResourcesManagementArray getConsumes() {
		return consumes;
	}

	public Map<AbstractNodeModel<?>, List<GJaxbImpact>> getAssetsOrRolesImpactedByProblem() {
		return assetsOrRolesImpactedByProblem;
	}

	// Recherche des assets ou roles impacté par ce problême
	protected Map<AbstractNodeModel<?>, List<GJaxbImpact>> findAssetsOrRoleImpactedByProblem(AbstractNodeModel<?> problem) throws Exception {
		// Récupération des rôles impacté par ce problême
		Map<AbstractNodeModel<?>, List<GJaxbImpact>> res = new HashMap<>();
		GJaxbQuery query = new GJaxbQuery();
		// Matches the node by its collaboration-scoped modelNodeId and returns every outgoing
		// Impacts edge together with its target.
		query.setQuery("match (n { modelNodeId : '"
				+ Neo4JId.createIdUsingCollaboration(problem.getId(), getUcManager().getCollaborationName(),
						getUcManager().getKnowledgeSpaceName())
				+ "' })-[i:`" + GenericModelHelper.collab("Impacts") + "`]->(rsc) return distinct n, i, rsc");
		query.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
		query.getSelectedKnowledgeSpace().setCollaborationName(getUcManager().getCollaborationName());
		query.getSelectedKnowledgeSpace().setKnowledgeName(getUcManager().getKnowledgeSpaceName());
		GJaxbQueryResponse queryResponse = getUcManager().getCoreClient().query(query);
		// Edges are read only when the response holds at least one node; with no match the map is
		// filled only by the induced source below.
		if (queryResponse.getSingle() != null && queryResponse.getSingle().getGenericModel() != null
				&& !queryResponse.getSingle().getGenericModel().getNode().isEmpty()) {
			// Parcours des roles
			for (GJaxbEdge impactEdge : queryResponse.getSingle().getGenericModel().getEdge()) {
				AbstractNodeModel<?> rsc = getUcManager().findNodeInstanceById(impactEdge.getTarget().getId());
				// A target the manager cannot find is skipped, as the induced source below is.
				if (rsc == null) {
					continue;
				}
				// A target gets an entry even when none of its edge properties match an indicator,
				// so it still counts as impacted, with an empty list.
				if (!res.containsKey(rsc)) {
					res.put(rsc, new ArrayList<GJaxbImpact>());
				}

				// Conversion of the json value to a gjaxb value
				for (Indicator indicator : getUcManager().getIndicatorManager().getIndicators().values()) {
					if (indicator.getDefinition().getConcept().equals(rsc.getType())) {
						// Récupération du GJaxbImpact (valeur json) à partir de la propriété d'indicator
						GJaxbProperty kpiProp = GenericModelHelper.findProperty(indicator.getDefinition().getName(), impactEdge.getProperty());
						if (kpiProp != null) {
							// The stored value is wrapped as {"impact": value} before it is
							// unmarshalled; for example a "cost" property yields one GJaxbImpact
							// whose propertyName is "cost".
							GJaxbImpact impactedInstance = JSONJAXBContext.getInstance().unmarshall(
									"{ \"impact\" : " + kpiProp.getValue() + " }", GJaxbImpact.class);
							impactedInstance.setPropertyName(indicator.getDefinition().getName());
							res.get(rsc).add(impactedInstance);
						}
					}
				}
			}
		}

		// Recherche de l'asset source par défaut
		GJaxbProperty source = problem.getModel() == null ? null
				: GenericModelHelper.findProperty(INDUCED_SOURCE, problem.getModel().getProperty());
		// A missing, null or blank value means the problem has no default source.
		if (source != null && source.getValue() != null && !source.getValue().isBlank()) {
			// Récupération de l'asset
			AbstractNodeModel<?> asset = getUcManager().findNodeInstanceById(Neo4JId.cleanId((source.getValue())));
			if (asset != null && !res.containsKey(asset)) {
				res.put(asset, new ArrayList<>());
			}
		}
		return res;
	}

	public void addResourcesImpactedByProblem(Asset<?> impactedasset, GJaxbImpact... impacts) throws Exception {
		// Resolves the manager's instance for the given asset, so the key matches the instances
		// that findAssetsOrRoleImpactedByProblem stores.
		Asset<?> rsc = (Asset<?>) getUcManager().findNodeInstanceById(impactedasset.getId());
		if (!assetsOrRolesImpactedByProblem.containsKey(rsc)) {
			assetsOrRolesImpactedByProblem.put(rsc, new ArrayList<GJaxbImpact>());
		}
		// Impacts are appended to any already recorded for the asset; with no impacts given, only
		// the entry is ensured.
		if (impacts != null) {
			assetsOrRolesImpactedByProblem.get(rsc).addAll(Arrays.asList(impacts));
		}
	}
	
	/**
	 * Always returns null in this class.
	 */
	public Objective getObjective() {
		return null;
	}

}
