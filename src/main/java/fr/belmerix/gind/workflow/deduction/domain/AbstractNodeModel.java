/*
 * Wraps a generic-model node together with its concept definition, a cached name and a map of
 * "near" instances grouped by accuracy. Both constructors resolve the concept through getType(),
 * then add a default-valued property for each indicator whose concept the node inherits. They then
 * register the instance with the usecase manager through addAll. getGenericModel merges the node,
 * each near instance's own generic model and one Near edge per pair into a single model with
 * duplicates removed. The point and polygon setters create geolocation views on demand, using
 * styling from the concept's geolocation definition.
 */
package fr.belmerix.gind.workflow.deduction.domain;

import fr.belmerix.gind.dsl.kpil.IndicatorManager;
import fr.belmerix.gind.indicators.Indicator;
import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbIndicatorValueType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbMultiPolygons;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPointType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbRange;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbTheoricValue;
import fr.belmerix.gind.modeler.metamodel.GJaxbConceptType;
import fr.belmerix.gind.modeler.metamodel.GJaxbPointDefinition;
import fr.belmerix.gind.modeler.metamodel.GJaxbPolygonDefinition;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

public abstract class AbstractNodeModel<T extends AbstractNodeModel<?>> extends AbstractModel implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Underlying node that the id, name, property and geolocation accessors read and write; it
	 * stays null when the wrapping constructor receives null.
	 */
	protected GJaxbNode model;

	protected GJaxbConceptType metaModel;

	/**
	 * Cache for the node's "name" property; getName fills it lazily and setName writes both the
	 * cache and the property.
	 */
	private String name = null;

	/**
	 * Near instances keyed by accuracy. addNear appends without checking for duplicates, and
	 * getGenericModel turns every entry into one Near edge.
	 */
	protected Map<Double, List<T>> nearInstances = new HashMap<Double, List<T>>();

	/**
	 * Builds a fresh node of the concept returned by getType(). Because this runs before subclass
	 * fields are initialised, getType must not depend on subclass instance state.
	 */
	protected AbstractNodeModel(String name, GJaxbStatusType status, UsecaseModelManager ucmm, GJaxbProperty... properties)
			throws Exception {
		super(ucmm);

		this.metaModel = EffectiveMetaModelPluginManager.getInstance()
				.getConceptByType(getType());

		// Create the model from the type
		this.model = EffectiveMetaModelPluginManager
				.getInstance().createNodeConcept(getType());

		// Add only indicators that inherits this concept
		addIndicatorsToModel(this.model, this.metaModel);
		// Set the status
		this.model.getStatus().clear();
		// The status list is cleared first so the node carries exactly the one status passed in.
		this.model.getStatus().add(status);

		// Set the properties if any
		if (properties != null) {
			for (GJaxbProperty property : properties) {
				// Only the supplied value is copied onto the node's property of the same name; the
				// supplied property object itself is not added.
				GenericModelHelper.findProperty(property.getName(), this.model.getProperty(), true)
						.setValue(property.getValue());
			}
		}

		// Set the name to ensure it is present in the model
		setName(name);

		// Registration happens last, so the manager receives a node that already has its name,
		// status, properties and indicators.
		this.ucManager.addAll(this);
	}
	
	/**
	 * Returns without change when there is no manager, no indicator manager, or the node or its
	 * type is null. An indicator property is added only when no property with the indicator's id
	 * already exists, so existing indicator values survive re-wrapping.
	 */
	private void addIndicatorsToModel(GJaxbNode model, GJaxbConceptType metaModel) throws Exception {
		// Check indicators can be initialized
		if (getUcManager() != null && getUcManager().getIndicatorManager() != null && model != null && model.getType() != null) {
			// Add only indicators that inherits this concept
			if (getUcManager().getIndicatorManager().getIndicators().isEmpty() == false) {
				for (Map.Entry<String, Indicator> entry : getUcManager().getIndicatorManager().getIndicators().entrySet()) {
					Indicator indicator = entry.getValue();
					if (inheritsConcept(model, indicator.getDefinition().getConcept())) {
						// Retrieve the property if it exist
						GJaxbProperty property = GenericModelHelper.findProperty(IndicatorManager.getId(indicator.getDefinition()),
								model.getProperty(), false);
						// If the property doesn't exist, we create it with default indicator value
						if (property == null) {

							GJaxbIndicatorValueType indicatorValue = createDefaultIndicatorValue(indicator);

							property = new GJaxbProperty();
							property.setName(IndicatorManager.getId(indicator.getDefinition()));
							// The default value is stored as marshalled JSON text in the property
							// value.
							property.setValue(JSONJAXBContext.getInstance().marshallAnyElement(indicatorValue));

							model.getProperty().add(property);
						}
					}
				}
			}
		}

	}

	/**
	 * Checks if a node represents a particular concept or its parents
	 *
	 * @param model
	 * @param concept
	 */
	public static boolean inheritsConcept(GJaxbNode model, QName concept) throws Exception {
		// A null node, type or concept gives false. Otherwise the concept matches if it is listed
		// directly in the node's extends list or if the meta-model reports that the node's type
		// inherits it.
		if (model != null && model.getType() != null && concept != null) {
			return (model.getExtends().contains(concept)
					|| EffectiveMetaModelPluginManager.getInstance().inherit(model.getType(), concept));
		}
		return false;
	}

	/**
	 * The theoretical value depends on the indicator's default uncertainty mode. PRECISE_FIXED
	 * gives precise 0, and RANGES_FIXED gives one range from 0 to 0. FUNCTION gives name + "()" +
	 * expression, so name "cost" with expression "{return 1;}" yields "cost(){return 1;}". Any
	 * other mode leaves an empty theoretical value.
	 */
	public static GJaxbIndicatorValueType createDefaultIndicatorValue(Indicator indicator) {
		GJaxbIndicatorValueType indicatorValue = new GJaxbIndicatorValueType();
		indicatorValue.setTheoricValue(new GJaxbTheoricValue());
		switch (indicator.getDefinition().getDefaultUncertainlyMode().value()) {
		case "PRECISE_FIXED":
			indicatorValue.getTheoricValue().setPrecise(0.0f);
			break;
		case "RANGES_FIXED":
			GJaxbRange range = new GJaxbRange();
			range.setMin(0.0f);
			range.setMax(0.0f);
			indicatorValue.getTheoricValue().getRanges().add(range);
			break;
		case "FUNCTION":
			indicatorValue.getTheoricValue()
					.setFunctionCode(indicator.getDefinition().getName() + "()" + indicator.getDefinition().getExpression());
			break;

		default:
			break;
		}
		return indicatorValue;
	}

	protected AbstractNodeModel(String name, GJaxbStatusType status, UsecaseModelManager ucmm) throws Exception {
		// The null array is skipped by the main constructor's properties check.
		this(name, status, ucmm, (GJaxbProperty[]) null);
	}

	/**
	 * Wraps an existing node and calls getName() eagerly to fill the cache. With a null node
	 * nothing is resolved or registered, and model and metaModel stay null.
	 */
	public AbstractNodeModel(GJaxbNode model, UsecaseModelManager ucmm) throws Exception {
		super(ucmm);
		if (model != null) {
			this.model = model;
			getName();
			metaModel = EffectiveMetaModelPluginManager.getInstance().getConceptByType(getType());
			
			// Add only indicators that inherits this concept
			addIndicatorsToModel(model, metaModel);

			ucManager.addAll(this);
		}
	}

	@Override
	public UsecaseModelManager getUcManager() {
		return ucManager;
	}

	@Override
	public String getId() {
		return model.getId();
	}

	@Override
	public String getName() {
		// Once cached, the name is not re-read, so later direct edits to the node's "name"
		// property are not seen here.
		if (name == null && model != null) {
			name = GenericModelHelper.findProperty("name", model.getProperty(), true).getValue();
		}
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
		// The property is written as well as the cache, so generic-model consumers see the same
		// name.
		GenericModelHelper.findProperty("name", model.getProperty(), true).setValue(this.name);
	}

	public GJaxbNode getModel() {
		return model;
	}

	public GJaxbConceptType getMetaModel() {
		return metaModel;
	}

	
	@Override
	public abstract QName getType();

	/**
	 * Creates the list for an accuracy key on first use; several instances may share one accuracy.
	 */
	public void addNear(Double accuracy, T instanceNear) {
		if (nearInstances.get(accuracy) == null) {
			nearInstances.put(accuracy, new ArrayList<>());
		}
		nearInstances.get(accuracy).add(instanceNear);
	}

	@Override
	public void setUserData(String key, Object value) {
		this.model.setUserData(key, value);
	}

	/**
	 * Each near instance contributes its own generic model, including its own near nodes, and one
	 * Near edge from this node to that instance.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public GJaxbGenericModel getGenericModel() throws Exception {
		GJaxbGenericModel gmodel = new GJaxbGenericModel();

		gmodel.getNode().add(model);

		// / Add near node and edge
		for (Map.Entry<Double, List<T>> entry : nearInstances.entrySet()) {
			Double accuracy = entry.getKey();
			for (T nearInstance : entry.getValue()) {
				gmodel.getNode().addAll(nearInstance.getGenericModel().getNode());

				/// Create the Edge
				GJaxbEdge nearEdge = EffectiveMetaModelPluginManager.getInstance()
						.createEdgeConcept(GenericModelHelper.core("Near"));
				// The edge id joins both node ids, so source "a" and target "b" give "a::b".
				nearEdge.setId(model.getId() + "::" + nearInstance.getModel().getId());

				// Names and location
				GenericModelHelper.findProperty("name", nearEdge.getProperty(), true)
						.setValue(GenericModelHelper.getName(model) + " to "
								+ GenericModelHelper.getName(nearInstance.getModel()));

				// Accuracy
				GenericModelHelper.findProperty("accuracy", nearEdge.getProperty(), true)
						.setValue(accuracy.toString());

				nearEdge.setSource(model);
				nearEdge.setTarget(nearInstance.getModel());

				gmodel.getEdge().add(nearEdge);
			}
		}

		// Deduplication is needed because near instances' models can repeat nodes, including this
		// node itself.
		GenericModelHelper.deleteDuplicateNodes(gmodel.getNode());
		GenericModelHelper.deleteDuplicateEdges(gmodel.getEdge());

		return gmodel;
	}

	@Override
	public String toString() {
		return GenericModelHelper.getName(model) + " (" + model.getType().getLocalPart() + ")";
	}

	/**
	 * Returns null unless the concept defines point geolocation and the node already has item
	 * views; otherwise it returns the first view's point.
	 */
	public GJaxbPointType getPoint() {
		if (metaModel.isSetNodeMetaGeolocation() == false
				|| metaModel.getNodeMetaGeolocation().isSetPointDefinition() == false
				|| model.isSetGeolocation() == false || model.getGeolocation().isSetItemView() == false) {
			return null;
		}
		return model.getGeolocation().getItemView().getFirst().getPoint();
	}

	/**
	 * The geolocation container is created even when the concept has no geolocation, in which case
	 * no view is touched. A concept geolocation without a point definition throws.
	 */
	public void setPoint(double latitude, double longitude, String... image) {
		if (model.isSetGeolocation() == false) {
			model.setGeolocation(new GJaxbNode.Geolocation());
		}
		GJaxbNode.Geolocation.ItemView view = null;
		if (metaModel.isSetNodeMetaGeolocation()) {
			if (metaModel.getNodeMetaGeolocation().isSetPointDefinition() == false) {
				throw new RuntimeException("Not implemented");
			} else {
				// A new view takes its image from the concept's point definition; an existing
				// first view is reused and assumed to hold a point.
				if (model.getGeolocation().getItemView().isEmpty()) {
					view = new GJaxbNode.Geolocation.ItemView();
					view.setPoint(new GJaxbPointType());
					view.getPoint().setPointDefinition(new GJaxbPointDefinition());
					view.getPoint().getPointDefinition()
							.setImage(metaModel.getNodeMetaGeolocation().getPointDefinition().getImage());
					model.getGeolocation().getItemView().add(view);
				} else {
					view = model.getGeolocation().getItemView().getFirst();
				}
				view.getPoint().setLatitude(latitude);
				view.getPoint().setLongitude(longitude);
				// Altitude is always reset to 0, whatever it held before.
				view.getPoint().setAltitude(0.0);
				if (image != null && image.length > 0) {
					// Only the first extra image argument is used, and it overrides the concept's
					// image.
					view.getPoint().getPointDefinition().setImage(image[0]);
				}
			}
		}
	}

	/**
	 * Follows the same pattern as setPoint, but requires a multi-polygon definition on the
	 * concept.
	 */
	public void setMultiPolygons(GJaxbPointType... points) {
		if (model.isSetGeolocation() == false) {
			model.setGeolocation(new GJaxbNode.Geolocation());
		}
		GJaxbNode.Geolocation.ItemView view = null;
		if (metaModel.isSetNodeMetaGeolocation()) {
			if (metaModel.getNodeMetaGeolocation().isSetMultiPolygonsDefinition() == false) {
				throw new RuntimeException("Not implemented");
			} else {
				if (model.getGeolocation().getItemView().isEmpty()) {
					view = new GJaxbNode.Geolocation.ItemView();
					view.setMultiPolygons(new GJaxbMultiPolygons());
					view.getMultiPolygons().getPolygon().add(new GJaxbMultiPolygons.Polygon());
					view.getMultiPolygons().getPolygon().getFirst().setPolygonDefinition(new GJaxbPolygonDefinition());
					// Each style attribute of a new view is copied from the concept's first
					// polygon definition.
					view.getMultiPolygons().getPolygon().getFirst().getPolygonDefinition()
							.setFillColor(metaModel.getNodeMetaGeolocation().getMultiPolygonsDefinition()
									.getPolygonDefinition().getFirst().getFillColor());
					view.getMultiPolygons().getPolygon().getFirst().getPolygonDefinition()
							.setFillOpacity(metaModel.getNodeMetaGeolocation().getMultiPolygonsDefinition()
									.getPolygonDefinition().getFirst().getFillOpacity());
					view.getMultiPolygons().getPolygon().getFirst().getPolygonDefinition()
							.setStrokeColor(metaModel.getNodeMetaGeolocation().getMultiPolygonsDefinition()
									.getPolygonDefinition().getFirst().getStrokeColor());
					view.getMultiPolygons().getPolygon().getFirst().getPolygonDefinition()
							.setStrokeOpacity(metaModel.getNodeMetaGeolocation().getMultiPolygonsDefinition()
									.getPolygonDefinition().getFirst().getStrokeOpacity());
					view.getMultiPolygons().getPolygon().getFirst().getPolygonDefinition()
							.setStrokeWidth(metaModel.getNodeMetaGeolocation().getMultiPolygonsDefinition()
									.getPolygonDefinition().getFirst().getStrokeWidth());
					model.getGeolocation().getItemView().add(view);
				} else {
					view = model.getGeolocation().getItemView().getFirst();
				}
				// Points are appended to the first polygon rather than replacing it, so repeated
				// calls accumulate points.
				view.getMultiPolygons().getPolygon().getFirst().getPoint().addAll(Arrays.asList(points));
			}
		}
	}

}
