// Stand-in for the platform's GJaxbStatusType (campaign status enum): only the members this library calls.
package fr.belmerix.gind.campaign.manager.data.model;

public enum GJaxbStatusType {

	RUNNING;
}
