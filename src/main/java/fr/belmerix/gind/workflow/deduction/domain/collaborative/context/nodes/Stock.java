/*
 * Defines an asset that also holds a list of stock items; its constructors only pass their
 * arguments to Asset.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.utils.resources.StockItem;

import java.util.ArrayList;
import java.util.List;

public class Stock extends Asset<Stock> {

    private static final long serialVersionUID = 1L;

    /**
     * Starts empty and is returned by reference, so callers add and remove items directly; nothing
     * here loads items from the model node.
     */
    private List<StockItem> stockItems = new ArrayList<StockItem>();

    protected Stock(GJaxbNode model, UsecaseModelManager ucm) throws Exception {
        super(model, ucm);
    }

    protected Stock(String name, GJaxbStatusType status, UsecaseModelManager ucm) throws Exception {
        super(name, status, ucm);
    }

    public Stock(String name, GJaxbStatusType status, UsecaseModelManager ucm, GJaxbProperty[] properties) throws Exception {
        super(name, status, ucm, properties);
    }

    public List<StockItem> getStockItems() {
        return stockItems;
    }

}
