/*
 * Builds and fills error-report repair records listing functions with no actor, goods impacted
 * together with their function, and objectives with no function. newRepair creates a repair whose
 * three sub-containers all exist, and isEmpty, merge and the two add methods then reach into those
 * containers directly. The add methods scan the existing entries by node id before appending, so
 * calling them repeatedly keeps each function, or each good-and-function pair, only once. All
 * methods are static and share no state; every change is made on the repair passed in.
 */
package fr.belmerix.gind.workflow.utils;

import fr.belmerix.gind.workflow.deduction.domain.AbstractNodeModel;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Function;
import fr.belmerix.gind.workflow.report.GJaxbErrorReport;

public class RepairHelper {

    /**
     * @return a generated new Repair
     */
    public static GJaxbErrorReport.Repair newRepair() {
        // The three sub-containers are created up front so later calls can read and extend their
        // lists straight away.
        GJaxbErrorReport.Repair repair = new GJaxbErrorReport.Repair();
        repair.setNoneActorForFunction(new GJaxbErrorReport.Repair.NoneActorForFunction());
        repair.setNoneActorAuthorizedToActOnTheGoodImpactedByTheObjective(new GJaxbErrorReport.Repair.NoneActorAuthorizedToActOnTheGoodImpactedByTheObjective());
        repair.setNoneFunctionForObjective(new GJaxbErrorReport.Repair.NoneFunctionForObjective());
        return repair;
    }

    /**
     * Test if the Repair instance is empty
     * 
     * @param repair
     * @return
     */
    public static boolean isEmpty(GJaxbErrorReport.Repair repair) {
        // True only when all three lists are empty; a single function entry is enough to make the
        // repair non-empty.
        return repair.getNoneActorForFunction().getFunction().isEmpty()
                && repair.getNoneActorAuthorizedToActOnTheGoodImpactedByTheObjective().getImpactedGood().isEmpty()
                && repair.getNoneFunctionForObjective().getObjective().isEmpty();
    }

    /**
     * @param repair1
     * @param repair2
     */
    public static void merge(GJaxbErrorReport.Repair repair1, GJaxbErrorReport.Repair repair2) {
        // Appends the entries of repair2 to those of repair1 in order and removes no duplicates,
        // so a function listed in both ends up twice in repair1; repair2 keeps its own entries.
        repair1.getNoneActorForFunction().getFunction().addAll(repair2.getNoneActorForFunction().getFunction());
        repair1.getNoneActorAuthorizedToActOnTheGoodImpactedByTheObjective().getImpactedGood()
                .addAll(repair2.getNoneActorAuthorizedToActOnTheGoodImpactedByTheObjective().getImpactedGood());
        repair1.getNoneFunctionForObjective().getObjective().addAll(repair2.getNoneFunctionForObjective().getObjective());
    }

    /**
     * @param repair
     * @param function
     */
    public static void addFunction(GJaxbErrorReport.Repair repair, Function function) {
        // Linear scan over the existing entries, comparing node ids with the id of the given
        // function.
        boolean alreadyExist = false;
        for (GJaxbErrorReport.Repair.NoneActorForFunction.Function fnct : repair.getNoneActorForFunction().getFunction()) {
            if (fnct.getNode().getId().equals(function.getId())) {
                alreadyExist = true;
                break;
            }
        }
        if (!alreadyExist) {
            // The entry stores the function's underlying model, whose id is what later duplicate
            // checks compare against.
            GJaxbErrorReport.Repair.NoneActorForFunction.Function fnct = new GJaxbErrorReport.Repair.NoneActorForFunction.Function();
            fnct.setNode(function.getModel());
            repair.getNoneActorForFunction().getFunction().add(fnct);
        }
    }

    /**
     * @param repair
     * @param asset
     * @param function
     */
    public static void addImpactedAssetFunction(GJaxbErrorReport.Repair repair, AbstractNodeModel<?> asset, Function function) {
        boolean alreadyExist = false;
        for (GJaxbErrorReport.Repair.NoneActorAuthorizedToActOnTheGoodImpactedByTheObjective.ImpactedGood imptAsset : repair
                .getNoneActorAuthorizedToActOnTheGoodImpactedByTheObjective().getImpactedGood()) {
            // The duplicate check needs both ids to match, so the same asset paired with a
            // different function still gets its own entry.
            if (imptAsset.getGood().getNode().getId().equals(asset.getId()) && imptAsset.getFunction().getNode().getId().equals(function.getId())) {
                alreadyExist = true;
                break;
            }
        }
        if (!alreadyExist) {
            // The function and good wrappers are created first, so that their nodes can be set on
            // them.
            GJaxbErrorReport.Repair.NoneActorAuthorizedToActOnTheGoodImpactedByTheObjective.ImpactedGood imptAsset = new GJaxbErrorReport.Repair.NoneActorAuthorizedToActOnTheGoodImpactedByTheObjective.ImpactedGood();
            imptAsset.setFunction(new GJaxbErrorReport.Repair.NoneActorAuthorizedToActOnTheGoodImpactedByTheObjective.ImpactedGood.Function());
            imptAsset.getFunction().setNode(function.getModel());
            imptAsset.setGood(new GJaxbErrorReport.Repair.NoneActorAuthorizedToActOnTheGoodImpactedByTheObjective.ImpactedGood.Good());
            imptAsset.getGood().setNode(asset.getModel());
            repair.getNoneActorAuthorizedToActOnTheGoodImpactedByTheObjective().getImpactedGood().add(imptAsset);
        }
    }

}
