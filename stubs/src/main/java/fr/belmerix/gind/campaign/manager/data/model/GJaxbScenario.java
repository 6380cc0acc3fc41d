// Stand-in for the platform's GJaxbScenario (campaign-manager data class; only used as a type): only the members this library calls.
package fr.belmerix.gind.campaign.manager.data.model;

public class GJaxbScenario {
}
