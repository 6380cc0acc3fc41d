/*
 * Declares the two hooks a campaign analyzer supplies: one adds its own sheets for a list of
 * scenarios to an Excel project, and the other produces analysis for a single scenario through a
 * generic model manager.
 */
package fr.belmerix.gind.workflow.campaign;

import fr.belmerix.gind.campaign.manager.data.model.GJaxbCampaign;
import fr.belmerix.gind.campaign.manager.data.model.GJaxbScenario;
import fr.belmerix.gind.commons.utils.excel.ExcelProjectManager;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelManager;

import java.util.List;

public abstract class AbstractCampaignAnalyzer {

    public abstract void createSpecificSheetScenarios(ExcelProjectManager epm, GJaxbCampaign campaign,
                                                      List<GJaxbScenario> scenarios) throws Exception;

    public abstract void generateSpecificAnalysis(GenericModelManager gmm, GJaxbCampaign campaign,
                                                  GJaxbScenario scenario) throws Exception;

}
