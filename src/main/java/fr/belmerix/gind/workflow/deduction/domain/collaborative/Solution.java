/*
 * Builds one candidate answer to a problem from a path model that links its objective to a
 * function. The constructor picks the main function from the path, scores the path into a
 * pertinence, and asks that function which actors can resolve the objective, grouped by expertise.
 * It then narrows those groups to the actors assigned to the objective in the knowledge graph.
 * Functions and actors are looked up by id in the use-case manager and created there only when
 * absent. A static check walks a function's needed, implied and supporting functions to confirm
 * each one has a candidate actor.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative;

import fr.belmerix.gind.gov.core.util.CoreGovDriverConnectorUtil;
import fr.belmerix.gind.gov.core.util.Neo4JReqConstant;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelManager;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.Actor;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.Community;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.Function;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.Person;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.Objective;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class Solution {

	private Pertinence pertinence = null;

	private Function mainFunction = null;
	
	private Problem problem = null;
	
	private GJaxbGenericModel pathObjToFunct = null;

	private UsecaseModelManager usecaseManager = null;	
	
	/**
	 * Candidate actors per expertise, filtered in place by the constructor to those assigned to
	 * the objective.
	 */
	private Map<Expertise, List<Actor<?>>> possibleActorsToResolveProblem = null;

	public Solution(GJaxbGenericModel pathObjToFunct, Problem problem, UsecaseModelManager usecaseManager) throws Exception {

		this.pathObjToFunct = pathObjToFunct;
		
		this.problem = problem;
		
		this.usecaseManager = usecaseManager;
		
		// The main function must be set first, because the actor lookup below and
		// findActorsAssignedToObj both go through it.
		this.mainFunction = findMainFunction(pathObjToFunct);
						
		this.pertinence = new Pertinence(calculatePertinenceIndice(pathObjToFunct));
		
		this.possibleActorsToResolveProblem = mainFunction.findPossibleActorsToResolveObjective(problem.getObjective());
		
		// on cherche la liste des acteur assigné à l'objectif 
		List<Actor<?>> actorsAssigned = findActorsAssignedToObj(problem.getObjective().getModel());
		// When nobody is assigned, every candidate is kept. Otherwise each expertise list keeps
		// only assigned actors, and an expertise whose list becomes empty stays as a key.
		if(actorsAssigned != null && !actorsAssigned.isEmpty() ){
			// on filtre la liste des acteurs qui peuvent résoudre la fonction affecté à l'obj.
			for (Map.Entry<Expertise, List<Actor<?>>> entry : this.possibleActorsToResolveProblem.entrySet()) {
				List<Actor<?>> possibleActors = entry.getValue();
				possibleActors.removeIf(actor -> !actorsAssigned.contains(actor));
			}
		}
	}

	public Map<Expertise, List<Actor<?>>> getPossibleActorsToResolveProblem() {
		return possibleActorsToResolveProblem;
	}
	
	/**
	 * Multiplies in one factor per edge: the coverage percentage when present, else the accuracy
	 * percentage, else nothing. Edges at 80 coverage and 50 accuracy give 0.8 × 0.5 = 0.4, and a
	 * path with no edges scores 1. A non-numeric value throws NumberFormatException.
	 */
	public double calculatePertinenceIndice(GJaxbGenericModel path) {
		double res = 1;
		for (GJaxbEdge edge : path.getEdge()) {
			GJaxbProperty satisfiesProp = GenericModelHelper.findProperty("coverage", edge.getProperty());
			if (satisfiesProp != null && satisfiesProp.getValue() != null) {
				double coverage = Double.parseDouble(satisfiesProp.getValue()) / 100;
				res *= coverage;
			} else {
				GJaxbProperty nearProp = GenericModelHelper.findProperty("accuracy", edge.getProperty());
				if (nearProp != null && nearProp.getValue() != null) {
					double near = Double.parseDouble(nearProp.getValue()) / 100;
					res *= near;
				}
			}
		}
		return res;
	}

	public Pertinence getPertinence() {
		return pertinence;
	}


	public Function getMainFunction() {
		return mainFunction;
	}	
	
	public Problem getProblem() {
		return problem;
	}
	
	/**
	 * The path must hold a Function node with an outgoing Satisfies edge. The first one found in
	 * node order is taken, and the edge's source is that Function node itself.
	 */
	private Function findMainFunction(GJaxbGenericModel path) throws Exception {
		GJaxbNode satisfiesFunction = null;
		// tester s'il corespond à une fonctionnalité.
		GenericModelManager man = new GenericModelManager(path);
		for (GJaxbNode function : man.getNodesByType(GenericModelHelper.collab("Function"))) {
			for (GJaxbEdge edge : man.findOutputEdgesOfNode(function)) {
				if (GenericModelHelper.collab("Satisfies").equals(edge.getType())) {
					satisfiesFunction = edge.getSource();
					break;
				}
			}
			if (satisfiesFunction != null) {
				break;
			}
		}
		
		// A frozen function is replaced by the first active node reached backwards through Near
		// edges, and is kept as it is if none exists.
		if (satisfiesFunction.getStatus().contains(GJaxbStatusType.FREEZE)) {
			GJaxbNode nearSatisfiesFunction = findFirstPreceedingActiveNearNode(satisfiesFunction, man, new HashSet<>());
			if (nearSatisfiesFunction != null) {
				satisfiesFunction = nearSatisfiesFunction;
			}
		}
		
		// An instance already registered under this id is returned; otherwise a new Function is
		// created in the manager from the node.
		if(this.usecaseManager.findInstance(satisfiesFunction.getId()) != null) {

			System.out.println("satisfiesFunction.getId(): " + satisfiesFunction.getId());
			System.out.println("satisfiesFunction.getType(): " + satisfiesFunction.getType());
			
			return (Function) this.usecaseManager.findInstance(satisfiesFunction.getId());
		}
		
		Function mainFunction = this.usecaseManager.newInstance(Function.class, satisfiesFunction);		
		
		mainFunction.getPossibleActorsByExpertise();
		
		return mainFunction;
	}

	/**
	 * Depth-first search backwards along Near edges. It returns the node itself when active, or
	 * null when no active node is found. Each node is walked once, so Near edges looping through
	 * inactive nodes end the walk.
	 */
	private GJaxbNode findFirstPreceedingActiveNearNode(GJaxbNode node, GenericModelManager man, Set<String> visitedIds) {

		if (node.getStatus().contains(GJaxbStatusType.ACTIVE)) {

			return node;
		}

		if (!visitedIds.add(node.getId())) {

			return null;
		}

		for (GJaxbEdge edge : man.findInputEdgesOfNode(node)) {

			// Input edges are tried in order and only Near edges are followed, so the first active
			// node found on any branch is returned.
			if (edge.getType().equals(GenericModelHelper.core("Near"))) {

				GJaxbNode preceedingActiveNode = findFirstPreceedingActiveNearNode(edge.getSource(), man, visitedIds);

				if (preceedingActiveNode != null) {

					return preceedingActiveNode;
				}
			}
		}

		return null;
	}
	
	/**
	 * Returns an empty list for a null objective, or when the query response carries no generic
	 * model.
	 */
	private List<Actor<?>> findActorsAssignedToObj(GJaxbNode obj) throws Exception{
		List<Actor<?>> actors = new ArrayList<Actor<?>>();
		if (obj != null) {
			GJaxbQuery query = new GJaxbQuery();
			// The Cypher query finds the objective node by its collaboration-scoped id, follows
			// Assigned_To edges, and keeps distinct Person or Community nodes.
			query.setQuery("match (o:"+Neo4JReqConstant.collab("Objective")+" { modelNodeId: \""
					+ CoreGovDriverConnectorUtil.createIdUsingCollaboration(obj.getId(), this.usecaseManager.getCollaborationName(), this.usecaseManager.getKnowledgeSpaceName()) + "\"})"
					+ "-[:"+Neo4JReqConstant.collab("Assigned_To")+"]->(p) "
					+ "where p:"+Neo4JReqConstant.collab("Person")+" or p:"+Neo4JReqConstant.collab("Community")+" return distinct p;");

			query.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
			query.getSelectedKnowledgeSpace().setCollaborationName(this.usecaseManager.getCollaborationName());
			query.getSelectedKnowledgeSpace().setKnowledgeName(this.usecaseManager.getKnowledgeSpaceName());
			GJaxbQueryResponse queryResp = this.usecaseManager.getCoreClient().query(query);
			List<GJaxbNode> res = new ArrayList<>();
			if (queryResp.getSingle() != null && queryResp.getSingle().getGenericModel() != null) {
				res = queryResp.getSingle().getGenericModel().getNode();
			}		
			Actor<?> actor ;
			for (GJaxbNode actorNode : res) {
				// Each result node is resolved through the main function's use-case manager. A
				// missing one is created as a Person when its type is Person, and as a Community
				// for any other type.
				actor = (Actor<?>) this.mainFunction.getUcManager().findInstance(actorNode.getId());
				if (actor == null) {
					if (actorNode.getType().equals(GenericModelHelper.collab("Person"))) {
						actor = this.mainFunction.getUcManager().newInstance(Person.class, actorNode);
					}
					else {
						actor = this.mainFunction.getUcManager().newInstance(Community.class, actorNode);
					}
				}
				actors.add(actor);
			}
		}
		
		return actors;
	}

	/**
	 * Depth-first check that returns false as soon as a function has no candidate actor for the
	 * objective. Otherwise the needed, then implied, then supporting functions are checked
	 * recursively, stopping at the first failure; null relation lists are skipped.
	 */
	public static boolean allFunctionsInSolutionAtLeastOneActor(Function function,Objective objective) throws Exception {
		
		List<Actor<?>> allActors = new ArrayList<Actor<?>>();
		TreeMap<Expertise, List<Actor<?>>> mapActors = function.findPossibleActorsToResolveObjective(objective);
			
		mapActors.forEach((k, v) -> allActors.addAll(v));
		if(allActors.isEmpty()) {
			return false;
		}
		
		boolean valid = true;
		
		if(function.getNeedsFunctions() != null) {
			for (Function preFunction : function.getNeedsFunctions()) {
				
				valid = Solution.allFunctionsInSolutionAtLeastOneActor(preFunction, objective);
				if(!valid) {
					break;
				}
			}
		}
		
		if(valid) {
			if(function.getImpliesFunctions() != null) {
			for (Function postFunction : function.getImpliesFunctions()) {
				
				valid = Solution.allFunctionsInSolutionAtLeastOneActor(postFunction, objective);
				if(!valid) {
					break;
				}
			}
			}
		}
		
		if(valid) {
			if(function.getSupportsFunctions() != null) {
			for (Function suppFunction : function.getSupportsFunctions()) {
				
				valid = Solution.allFunctionsInSolutionAtLeastOneActor(suppFunction, objective);
				if(!valid) {
					break;
				}
			}
			}
		}		
		return valid;
	}

	@Override
	public String toString() {
		// Shows the main function, the objective and the pertinence.
		return mainFunction + " for " + problem.getObjective() +  " (" + pertinence + ")";
	}
	
}
