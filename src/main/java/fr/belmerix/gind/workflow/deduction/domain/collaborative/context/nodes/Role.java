/*
 * Represents a role in the collaboration and finds which actors can fill it and which functions it
 * provides. getPossibleActors asks the graph for the shortest Has/Near paths from active groups,
 * persons and goods to this role, then reduces each path to one actor through
 * findMainActorFromRole. getProvidedFunctions groups the functions reached through Provides edges
 * by the expertise on each edge. Both getters cache their result in a field but query again
 * whenever the cached collection is empty. Both turn any exception into a RuntimeException.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes;

import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.gov.core.client.CoreGovClient;
import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.gov.core.client.util.Neo4JReqConstant;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelManager;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.AbstractCollaborativeNodeModel;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.Expertise;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.edges.Provides;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class Role extends AbstractCollaborativeNodeModel<Role> {

	/**
	 * Starts empty, so the first call always queries the graph; a role with no actors is queried
	 * again on every call.
	 */
	private List<Actor<?>> possibleActors = new ArrayList<Actor<?>>();
	
	/**
	 * Kept in a TreeMap, so the keys are ordered by Expertise's natural ordering.
	 */
	private SortedMap<Expertise, List<Function>> providedFunctions = null;

	protected Role(GJaxbNode model, UsecaseModelManager ucm) throws Exception {
		super(model, ucm);
	}

	public List<Actor<?>> getPossibleActors() {
		if (this.possibleActors == null || this.possibleActors.isEmpty()) {
			this.possibleActors = new ArrayList<Actor<?>>();
			try {
				// Let's find one or more possible actors for this role (we consider
				// possible a group, person or good linked to the role by Has or Near links)
				String query = new String("match p = allShortestPaths((a:ACTIVE)-[:"
						+ Neo4JReqConstant.collab("Has") + "|" + Neo4JReqConstant.core("Near") + "*]-(r { modelNodeId : '"
						+ toCypherStringContent(Neo4JId.createIdUsingCollaboration(getId(), this.getUcManager().getCollaborationName(), this.getUcManager().getKnowledgeSpaceName())) + "'} ))  "
						+ "where (a:" + Neo4JReqConstant.collab("Group") + " or a:" + Neo4JReqConstant.collab("Person") + " or a:" + Neo4JReqConstant.collab("Good") + ") and (r:" + Neo4JReqConstant.collab("Role")
						+ ") and all(x in nodes(p) where x:`${collaboration}`&`${knowledgeSpace}`) return p  ")
						.replace("${collaboration}", RegExpHelper.toRegexFriendlyName(this.getUcManager().getCollaborationName()))
						.replace("${knowledgeSpace}", RegExpHelper.toRegexFriendlyName(this.getUcManager().getKnowledgeSpaceName()));
				// The placeholders have already been replaced by the regex-friendly collaboration
				// and knowledge-space names, so every node on a path must carry both labels. The
				// call returns one generic model per path.
				List<GJaxbGenericModel> pathsModel = CoreGovClient.multipleQuery(this.getUcManager().getCoreClient(), query, this.getUcManager().getCollaborationName(),
						this.getUcManager().getKnowledgeSpaceName());
				for (GJaxbGenericModel path : pathsModel) {
					Actor<?> actor = findMainActorFromRole(path, this.getId(), this.ucManager);
					// contains relies on Actor's equals; deleteDuplicateInstances then prunes the
					// list again by its own rule, through a raw List cast.
					if (actor != null && !this.possibleActors.contains(actor)) {
						this.possibleActors.add(actor);
					}
				}
				UsecaseModelManager.deleteDuplicateInstances((List) this.possibleActors);
			} catch (Exception e) {
				// Wrapped because the getter declares no checked exceptions.
				throw new RuntimeException(e);
			}
		}
		return this.possibleActors;
	}
	
	public SortedMap<Expertise, List<Function>> getProvidedFunctions() {
		if (this.providedFunctions == null || this.providedFunctions.isEmpty()) {
			this.providedFunctions = new TreeMap<Expertise, List<Function>>();
			try {
				String query = new String("match (r:" + Neo4JReqConstant.collab("Role") + " { modelNodeId : '" +
						toCypherStringContent(Neo4JId.createIdUsingCollaboration(getId(), this.getUcManager().getCollaborationName(), this.getUcManager().getKnowledgeSpaceName())) + "'} )-[p:"
						+ Neo4JReqConstant.collab("Provides")  + "]->(f:" + Neo4JReqConstant.collab("Function") + ")  return distinct r, p, f");
						
				GJaxbGenericModel response = CoreGovClient.singleQuery(this.getUcManager().getCoreClient(), query, this.getUcManager().getCollaborationName(),
						this.getUcManager().getKnowledgeSpaceName());
				if (response != null) {
					
					// Wraps the response so that its Provides edges can be selected by type.
					GenericModelManager man = new GenericModelManager(response);
					List<GJaxbEdge> provides = man.getEdgesByType(GenericModelHelper.collab("Provides"));
					for (GJaxbEdge prov : provides) {
						Provides provide = this.ucManager.findEdgeInstanceByIdAndType(prov.getId(), Provides.class);
						Function f = this.ucManager.findInstanceByIdAndType(prov.getTarget().getId(), Function.class);
						// One list per expertise: a function provided under two expertises appears
						// in both lists.
						if (!this.providedFunctions.containsKey(provide.getExpertise())) {
							this.providedFunctions.put(provide.getExpertise(), new ArrayList<Function>());
						}
						this.providedFunctions.get(provide.getExpertise()).add(f);
					}
				}

				
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return this.providedFunctions;
	}

	private static String toCypherStringContent(String value) {
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * Walks the path backwards from the role node, taking input edges first-in first-out. Any edge
	 * that is not Has queues the input edges of its source. The first Has edge stops the search:
	 * if its target is a Role, the source is the actor; otherwise the source's first Has input
	 * edge gives the actor.
	 */
	public static Actor<?> findMainActorFromRole(GJaxbGenericModel path, String roleId, UsecaseModelManager ucManager) throws Exception {
		Actor<?> actor = null;
		GJaxbNode providerActor = null;

		GenericModelManager man = new GenericModelManager(path);

		GJaxbNode mainRole = GenericModelHelper.findNodeById(roleId, path.getNode());

		// let's try to find the main actor associated to the role.
		List<GJaxbEdge> edges = man.findInputEdgesOfNode(mainRole);
		boolean found = false;
		while (!edges.isEmpty() && !found) {
			// Removing from the front makes the list a queue, so edges closer to the role are
			// tried first.
			GJaxbEdge edge = edges.remove(0);
			if (GenericModelHelper.collab("Has").equals(edge.getType())) {
				// we have the actor.
				if (edge.getTarget().getType().equals(GenericModelHelper.collab("Role"))) {
					found = true;
					providerActor = edge.getSource();
				} else {
					// it's a role into role, the target of the link has to be a direct role
					GJaxbNode roleNode = edge.getSource();

					List<GJaxbEdge> inputEdgesRole = man.findInputEdgesOfNode(roleNode);
					for (GJaxbEdge inputEdgeRole : inputEdgesRole) {
						if (GenericModelHelper.collab("Has").equals(inputEdgeRole.getType())) {
							found = true;
							providerActor = inputEdgeRole.getSource();
							break;
						}
					}
				}
			} else {
				edges.addAll(man.findInputEdgesOfNode(edge.getSource()));
			}
		}

		// No Has edge was found on the path, so the role has no main actor.
		if (providerActor == null) {
			return null;
		}

		// If the actor is in futur (FREEZE) as dispo token, positionnement or group
		// place, we prefer to return the actor providing this resource
		if (providerActor.getStatus().contains(GJaxbStatusType.FREEZE)
				|| (!providerActor.getType().equals(GenericModelHelper.collab("Person"))
						&& !providerActor.getType().equals(GenericModelHelper.collab("Good"))
						&& !providerActor.getType().equals(GenericModelHelper.collab("Community")))) {
			GJaxbNode nearActorNode = Function.findFirstPreceedingActiveNearActorNode(providerActor, man);
			if (nearActorNode != null) {
				providerActor = nearActorNode;
			}
		}

		// An instance the manager already holds is reused; otherwise a typed instance is created
		// for Person, Good or Community, and any other type gives null.
		if (ucManager.findNodeInstanceById(providerActor.getId()) != null) {
			actor = (Actor<?>) ucManager.findNodeInstanceById(providerActor.getId());
		}
		else if (providerActor.getType().equals(GenericModelHelper.collab("Person"))) {
			actor = ucManager.<Person>newInstance(Person.class, providerActor);
		} else if (providerActor.getType().equals(GenericModelHelper.collab("Good"))) {
			actor = ucManager.<Good>newInstance(Good.class, providerActor);
		} else if (providerActor.getType().equals(GenericModelHelper.collab("Community"))) {
			actor = ucManager.<Group>newInstance(Group.class, providerActor);
		}
		return actor;
	}

}
