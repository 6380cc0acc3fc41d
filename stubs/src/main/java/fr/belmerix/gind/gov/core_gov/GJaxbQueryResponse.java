// Stand-in for the platform's GJaxbQueryResponse (governance core response): the single merged model, or
// one model per row when the query asked for multiple results.
package fr.belmerix.gind.gov.core_gov;

import java.util.ArrayList;
import java.util.List;

import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;

public class GJaxbQueryResponse {

	private GJaxbQueryResponse.Single single;
	private List<GJaxbGenericModel> multiple;

	public GJaxbQueryResponse.Single getSingle() {
		return single;
	}

	public void setSingle(GJaxbQueryResponse.Single single) {
		this.single = single;
	}

	public List<GJaxbGenericModel> getMultiple() {
		if (multiple == null) {
			multiple = new ArrayList<>();
		}
		return multiple;
	}

	public static class Single {

		private GJaxbGenericModel genericModel;

		public GJaxbGenericModel getGenericModel() {
			return genericModel;
		}

		public void setGenericModel(GJaxbGenericModel genericModel) {
			this.genericModel = genericModel;
		}
	}
}
