package fr.belmerix.gind.workflow.deduction.domain.collaborative.context.utils.resources;

import java.io.Serializable;
import java.util.Objects;

import javax.xml.namespace.QName;

import fr.belmerix.gind.modeler.genericmodel.GJaxbIndicatorValueType;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Stock;

/**
 * A quantity of an item (a resource type, optionally a given product) taken from a stock.
 * Equality is identity: each instance is a distinct need or holding, used as a HashMap key;
 * {@link #sameItem(StockItem)} tells whether two of them are about the same item.
 */
public class StockItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private QName resourceType;
	private String productId;
	private GJaxbIndicatorValueType quantity;
	/** Read directly by ResourcesManagementArray. */
	Stock stock;

	public QName getResourceType() {
		return resourceType;
	}

	public void setResourceType(QName resourceType) {
		this.resourceType = resourceType;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public GJaxbIndicatorValueType getQuantity() {
		return quantity;
	}

	public void setQuantity(GJaxbIndicatorValueType quantity) {
		this.quantity = quantity;
	}

	public Stock getStock() {
		return stock;
	}

	public void setStock(Stock stock) {
		this.stock = stock;
	}

	/**
	 * True when both stock items are about the same item, whatever their stock and quantity: when
	 * either names a product, the product ids must be equal; otherwise the resource types must be
	 * equal.
	 */
	public boolean sameItem(StockItem other) {
		if (other == null) {
			return false;
		}
		if (productId != null || other.productId != null) {
			return Objects.equals(productId, other.productId);
		}
		return Objects.equals(resourceType, other.resourceType);
	}

}
