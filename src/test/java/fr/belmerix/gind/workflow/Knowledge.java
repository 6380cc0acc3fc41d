package fr.belmerix.gind.workflow;

import fr.belmerix.gind.gov.core.client.CoreGovClient;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.models.client.ModelsGovClient;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishSyncModel;
import fr.belmerix.gind.gov.models_gov.ModelsGov;
import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Test fixture: the stand-in governance of one address (embedded Neo4j), into which a knowledge
 * model written as generic-model JSON is published.
 */
public final class Knowledge {

	public static final String COLLABORATION = "collab";
	public static final String KNOWLEDGE_SPACE = "ks";

	public final String governanceAddress;
	public final CoreGov core;
	public final ModelsGov models;

	public Knowledge(String name) {
		governanceAddress = "http://localhost/" + name + "/gov";
		core = CoreGovClient.createClient(governanceAddress.replace("/gov", "/GovCore"));
		models = ModelsGovClient.createClient(governanceAddress.replace("/gov", "/GovModels"));
	}

	/** Reads a generic model ({"node":[…],"edge":[…]}) from its JSON text. */
	public static GJaxbGenericModel model(String json) {
		return JSONJAXBContext.getInstance().unmarshall("{ \"model\" : " + json + " }", GJaxbGenericModel.class);
	}

	public static GJaxbGenericModel modelFromFile(String path) throws Exception {
		return model(Files.readString(Path.of(path)));
	}

	/** Publishes the model into the collaboration and knowledge space of the tests. */
	public GJaxbGenericModel publish(GJaxbGenericModel model) throws Exception {
		GJaxbPublishSyncModel request = new GJaxbPublishSyncModel();
		request.setGenericModel(model);
		request.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
		request.getSelectedKnowledgeSpace().setCollaborationName(COLLABORATION);
		request.getSelectedKnowledgeSpace().setKnowledgeName(KNOWLEDGE_SPACE);
		models.publishSyncModel(request);
		return model;
	}
}
