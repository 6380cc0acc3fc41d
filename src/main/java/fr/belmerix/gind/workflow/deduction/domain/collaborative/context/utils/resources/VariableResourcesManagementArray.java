/*
 * Builds, for one function's resources management table, the candidates that could supply each
 * stock item and each role, given a current actor and an objective. All work happens in the
 * constructor, which fills three maps that the getters return as they are. A stock item whose
 * stock the actor does not already hold is matched first against resources consumed by the
 * objective's problems, then against the actor's stocks, then against the actor's resources. Roles
 * are matched against actors among the problems' consumed resources, then against the actor's
 * available actors. Any quantity other than a precise 1 aborts construction with an exception.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.context.utils.resources;

import fr.belmerix.gind.modeler.genericmodel.GJaxbIndicatorValueType;
import fr.belmerix.gind.workflow.deduction.domain.AbstractModel;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Actor;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Resource;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Role;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Stock;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.Objective;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.Problem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VariableResourcesManagementArray {

    Map<Role, List<Actor>> possibleActorsForRole = new HashMap<>();
    Map<StockItem, List<StockItem>> possibleStockItemsForStockItem = new HashMap<>();
    Map<StockItem, List<Resource>> possibleResourcesForOneStockItem = new HashMap<>();


    //TODO gerer le cas ou aucun acteur/stock n'est trouve!!

    public VariableResourcesManagementArray(ResourcesManagementArray functionResourcesManagementArray, Actor<?> currentActor, Objective objective) throws Exception {
        for (StockItem stockItem : functionResourcesManagementArray.getStockItems()) {
            Stock stockFunction = stockItem.getStock();
            // Both lists are created before any check, so an item whose stock the actor already
            // holds keeps empty lists instead of a missing key.
            possibleStockItemsForStockItem.put(stockItem, new ArrayList<>());
            possibleResourcesForOneStockItem.put(stockItem, new ArrayList<>());

            boolean resourceFoundInProblem = false;
            // With a null actor every item is searched; otherwise items whose stock is among the
            // actor's available stocks skip the whole search.
            if (currentActor == null || (currentActor != null && !AbstractModel.contains(stockFunction, (List<AbstractModel>) (List) currentActor.getAvailableStock()))) {
                for (Problem<?> pb : objective.getProblemConcerned()) {
                    for (Resource rsc : pb.getConsumes().resources) {
                        // Matches by resource type across all problems concerned, with no
                        // de-duplication, so a resource consumed by two problems is added twice.
                        if (rsc.getType().equals(stockItem.getResourceType())) {
                            possibleResourcesForOneStockItem.get(stockItem).add(rsc);
                            resourceFoundInProblem = true;
                        }
                    }
                }
                // The actor's stocks are searched only when no problem resource matched, and
                // sameItem decides which stock items fit.
                if (!resourceFoundInProblem && currentActor != null) {
                    for (Stock stock : currentActor.getAvailableStock()) {
                        for (StockItem availableStockItem : stock.getStockItems()) {
                            if (availableStockItem.sameItem(stockItem)) {
                                possibleStockItemsForStockItem.get(stockItem).add(availableStockItem);
                            }
                        }
                    }
                }
                //TODO il fauddrait regarder si le stockItem ne fait pas parti d'un actor associe au role pour eviter d'aller le chercher !!!!
                if (stockItem.getQuantity().getTheoricValue().isSetPrecise() && stockItem.getQuantity().getTheoricValue().getPrecise().floatValue() == 1) {
                    // Reached only for a precise quantity of exactly 1; the actor's own resources
                    // are tried only when no stock item was found.
                    if (possibleStockItemsForStockItem.get(stockItem).isEmpty() && currentActor != null) {
                        for (Resource rsc : currentActor.getAvailableResources()) {
                            // Compares the type of the resource's model here, unlike the problem
                            // search, which uses the resource's own type.
                            if (rsc.getModel().getType().equals(stockItem.getResourceType())) {
                                possibleResourcesForOneStockItem.get(stockItem).add(rsc);
                            }
                        }
                    }
                } else {
                    // A quantity of 2, or one with no precise value set, throws here after the
                    // searches above have already filled its lists.
                    throw new Exception("Too much quantity for stockItem: " + stockItem.getResourceType() + " not implemented for the mmoment !!!");
                }
            }

        }
        // Roles are handled after all stock items, and each role's list is created only once its
        // quantity is confirmed to be 1.
        for (Map.Entry<Role, GJaxbIndicatorValueType> r : functionResourcesManagementArray.getRoles().entrySet()) {
            Role role = r.getKey();
            GJaxbIndicatorValueType quantity = r.getValue();
            if (quantity.getTheoricValue().isSetPrecise() && quantity.getTheoricValue().getPrecise().floatValue() == 1) {
                boolean actorFoundInProblem = false;
                possibleActorsForRole.put(role, new ArrayList<>());

                for (Problem<?> pb : objective.getProblemConcerned()) {
                    for (Resource rsc : pb.getConsumes().resources) {
                        // An actor consumed by a problem qualifies when any of its roles, as
                        // returned by getAllRoles, is the requested role.
                        if (rsc instanceof Actor && AbstractModel.contains(role, ((Actor) rsc).getAllRoles())) {
                            possibleActorsForRole.get(role).add((Actor) rsc);
                            actorFoundInProblem = true;
                        }
                    }
                }
                // The current actor's available actors are a fallback used only when no problem
                // supplied a matching actor.
                if (!actorFoundInProblem && currentActor != null) {
                    for (Actor availableActor : currentActor.getAvailableActors()) {
                        if (AbstractModel.contains(role, availableActor.getAllRoles())) {
                            possibleActorsForRole.get(role).add(availableActor);
                        }
                    }
                }

            } else {
                throw new Exception("Too much quantity for role: " + role.getName() + " not implemented for the mmoment !!!");
            }

        }

    }

    /**
     * Returns the internal map itself, so callers see and can change the same data the constructor
     * built.
     */
    public Map<Role, List<Actor>> getPossibleActorsForRole() {
        return possibleActorsForRole;
    }

    public Map<StockItem, List<StockItem>> getPossibleStockItemsForStockItem() {
        return possibleStockItemsForStockItem;
    }

    public Map<StockItem, List<Resource>> getPossibleResourcesForOneStockItem() {
        return possibleResourcesForOneStockItem;
    }
}
