/*
 * Marker type implemented by the error, progress and scenario result classes.
 */
package fr.belmerix.gind.workflow.deduction.campaign;

public interface CampaignResult {
}
