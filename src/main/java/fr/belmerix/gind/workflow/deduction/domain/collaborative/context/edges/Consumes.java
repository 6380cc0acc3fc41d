/*
 * Models a consuming edge in association mode whose "resources" property holds a table, serialized
 * as a JSON array, describing what is consumed. Every constructor lets the superclass build or
 * wrap the edge, forces association mode, and then calls initializeQuantity. initializeQuantity
 * writes one row only when the table is still empty and a target is set, so an edge that already
 * has resources keeps them. Constructors that take an ordering assign it before that call, because
 * the row embeds it.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.context.edges;

import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbIndicatorValueType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbRelationModeType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbTheoricValue;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.generic_model.IndicatorValueHelper;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.AbstractCollaborativeEdgeModel;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.AbstractCollaborativeNodeModel;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Stock;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.utils.resources.StockItem;

import java.util.Arrays;
import java.util.List;

import javax.xml.namespace.QName;

public class Consumes extends AbstractCollaborativeEdgeModel<Consumes> {

    private static final long serialVersionUID = 1L;

    /**
     * Constructors without an ordering parameter leave this at 0, which becomes the "0" written in
     * the row's ordering cell.
     */
    private Integer ordering = 0;

    public Consumes(GJaxbEdge model, UsecaseModelManager ucm) throws Exception {
	super(model, ucm);
	this.model.setMode(GJaxbRelationModeType.ASSOCIATION);
	// Wrapping an existing edge passes no quantity or type, so any row written here gets the
	// default quantity of 1.
	initializeQuantity(null, null);
    }

    public Consumes(GJaxbEdge model, UsecaseModelManager ucm, AbstractCollaborativeNodeModel<?> source,
	    AbstractCollaborativeNodeModel<?> target, int ordering) throws Exception {
	super(model, ucm, source, target);
	this.model.setMode(GJaxbRelationModeType.ASSOCIATION);
	// Must come before initializeQuantity; reversed, the row would record ordering 0 instead of
	// the given value.
	this.ordering = ordering;
	initializeQuantity(null, null);
    }

    public Consumes(String name, UsecaseModelManager ucm, GJaxbProperty... properties) throws Exception {
	super(name, ucm, properties);
	model.setMode(GJaxbRelationModeType.ASSOCIATION);
	initializeQuantity(null, null);
    }

    public Consumes(String name, UsecaseModelManager ucm, AbstractCollaborativeNodeModel<?> source,
	    AbstractCollaborativeNodeModel<?> target, int ordering, GJaxbIndicatorValueType quantity) throws Exception {
	super(name, ucm, source, target);
	model.setMode(GJaxbRelationModeType.ASSOCIATION);
	this.ordering = ordering;
	// A null quantity here falls back to the default of 1, the same as in the other constructors.
	initializeQuantity(quantity, null);
    }

    public Consumes(String name, UsecaseModelManager ucm, AbstractCollaborativeNodeModel<?> source,
	    AbstractCollaborativeNodeModel<?> target, int ordering, StockItem stockItem) throws Exception {
	super(name, ucm, source, target);
	model.setMode(GJaxbRelationModeType.ASSOCIATION);
	this.ordering = ordering;
	// stockItem is dereferenced, so it must not be null; its resource type is what lets a Stock
	// target receive a row.
	initializeQuantity(stockItem.getQuantity(), stockItem.getResourceType());
    }

    // Fills the "resources" table with a single row when it is still empty and a target is set.
    private void initializeQuantity(GJaxbIndicatorValueType quantity, QName stockItemRscType) throws Exception {
	// Looked up with the flag set, as in the setters, so the result is used below without a null
	// check.
	GJaxbProperty resources = GenericModelHelper.findProperty("resources",
		model.getProperty(), true);
	// "Empty" means null, blank or the literal "[]"; any other value, even a malformed one, is
	// left as it is.
	if ((resources.getValue() == null || resources.getValue().isBlank() || resources.getValue().equals("[]"))
		&& getTarget() != null) {
	    if (quantity == null) {
		// Default quantity: a theoretical value with precise set to 1.0.
		quantity = new GJaxbIndicatorValueType();
		quantity.setTheoricValue(new GJaxbTheoricValue());
		quantity.getTheoricValue().setPrecise((float) 1);
	    }
	    GJaxbProperty orderingProp = GenericModelHelper
		    .createProperty("ordering", ordering.toString());
	    // The whole quantity is stored as one cell holding its canonical metric JSON string.
	    GJaxbProperty quantityProp = GenericModelHelper.createProperty("quantity",
		    IndicatorValueHelper.toCanonicalMetricJSON(quantity));
	    // Stock targets get a third column, stockItemType, between ordering and quantity. With
	    // no stock item type known, a Stock target gets no row.
	    if (getTarget() instanceof Stock) {
		if (stockItemRscType == null) {
		    // Leaves the resources table empty, so nothing records what this edge consumes from
		    // the stock.
		    return;
		}
		GJaxbProperty stockItemTypeProp = GenericModelHelper
			.createProperty("stockItemType", stockItemRscType.toString());
		List<GJaxbProperty> row = Arrays.asList(orderingProp, stockItemTypeProp, quantityProp);
		// Example: ordering 2 to a Stock target gives the single row [ordering "2", stockItemType,
		// quantity].
		List<List<GJaxbProperty>> arrays = Arrays.asList(row);
		GenericModelHelper.findProperty("resources", model.getProperty(), true)
			.setValue(GenericModelHelper.convertTableToJSONArray(arrays).toString());
	    } else {
		// Non-Stock targets get only two columns; for example, ordering 0 with the default
		// quantity gives [ordering "0", quantity for 1.0].
		List<GJaxbProperty> row = Arrays.asList(orderingProp, quantityProp);
		List<List<GJaxbProperty>> arrays = Arrays.asList(row);
		// The value replaces the whole table with this single-row array.
		GenericModelHelper.findProperty("resources", model.getProperty(), true)
			.setValue(GenericModelHelper.convertTableToJSONArray(arrays).toString());
	    }
	}
    }

}
