// Stand-in for the platform's CampaignFault (checked fault of the campaign-manager service).
package fr.belmerix.gind.campaign.manager;

public class CampaignFault extends Exception {

	private static final long serialVersionUID = 1L;

	public CampaignFault(String message) {
		super(message);
	}
}
