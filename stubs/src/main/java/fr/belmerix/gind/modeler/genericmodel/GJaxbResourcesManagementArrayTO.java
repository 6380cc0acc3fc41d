// Stand-in for the platform's GJaxbResourcesManagementArrayTO (generic-model data class): only the members this library calls.
package fr.belmerix.gind.modeler.genericmodel;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class GJaxbResourcesManagementArrayTO {

	private List<GJaxbResourcesManagementArrayTO.Resource> resource;

	public List<GJaxbResourcesManagementArrayTO.Resource> getResource() {
		if (resource == null) {
			resource = new ArrayList<>();
		}
		return resource;
	}

	public static class Resource {

		private GJaxbResourceOriginType type;
		private GJaxbResourcesManagementArrayTO.Resource.FromConcept fromConcept;
		private GJaxbResourcesManagementArrayTO.Resource.FromProduct fromProduct;
		private GJaxbResourcesManagementArrayTO.Resource.FromStock fromStock;
		private GJaxbResourcesManagementArrayTO.Resource.FromRole fromRole;
		private GJaxbImpactedInstance fromInstance;
		private String expectedState;
		private GJaxbResourcesManagementArrayTO.Resource.ExpectedPosition expectedPosition;
		private GJaxbResourcesManagementArrayTO.Resource.ExpectedValue expectedValue;

		public GJaxbResourceOriginType getType() {
			return type;
		}

		public void setType(GJaxbResourceOriginType type) {
			this.type = type;
		}

		public GJaxbResourcesManagementArrayTO.Resource.FromConcept getFromConcept() {
			return fromConcept;
		}

		public boolean isSetFromConcept() {
			return fromConcept != null;
		}

		public GJaxbResourcesManagementArrayTO.Resource.FromProduct getFromProduct() {
			return fromProduct;
		}

		public boolean isSetFromProduct() {
			return fromProduct != null;
		}

		public GJaxbResourcesManagementArrayTO.Resource.FromStock getFromStock() {
			return fromStock;
		}

		public void setFromStock(GJaxbResourcesManagementArrayTO.Resource.FromStock fromStock) {
			this.fromStock = fromStock;
		}

		public boolean isSetFromStock() {
			return fromStock != null;
		}

		public GJaxbResourcesManagementArrayTO.Resource.FromRole getFromRole() {
			return fromRole;
		}

		public void setFromRole(GJaxbResourcesManagementArrayTO.Resource.FromRole fromRole) {
			this.fromRole = fromRole;
		}

		public boolean isSetFromRole() {
			return fromRole != null;
		}

		public GJaxbImpactedInstance getFromInstance() {
			return fromInstance;
		}

		public void setFromInstance(GJaxbImpactedInstance fromInstance) {
			this.fromInstance = fromInstance;
		}

		public boolean isSetFromInstance() {
			return fromInstance != null;
		}

		public String getExpectedState() {
			return expectedState;
		}

		public void setExpectedState(String expectedState) {
			this.expectedState = expectedState;
		}

		public GJaxbResourcesManagementArrayTO.Resource.ExpectedPosition getExpectedPosition() {
			return expectedPosition;
		}

		public void setExpectedPosition(GJaxbResourcesManagementArrayTO.Resource.ExpectedPosition expectedPosition) {
			this.expectedPosition = expectedPosition;
		}

		public GJaxbResourcesManagementArrayTO.Resource.ExpectedValue getExpectedValue() {
			return expectedValue;
		}

		public void setExpectedValue(GJaxbResourcesManagementArrayTO.Resource.ExpectedValue expectedValue) {
			this.expectedValue = expectedValue;
		}

		public static class FromConcept {

			private QName conceptType;
			private GJaxbIndicatorValueType quantity;

			public QName getConceptType() {
				return conceptType;
			}

			public GJaxbIndicatorValueType getQuantity() {
				return quantity;
			}
		}

		public static class FromProduct {

			private GJaxbProductType product;

			public GJaxbProductType getProduct() {
				return product;
			}
		}

		public static class FromStock {

			private GJaxbResourcesManagementArrayTO.Resource.FromStock.Stock stock;
			private GJaxbResourcesManagementArrayTO.Resource.FromStock.StockItem stockItem;
			private GJaxbIndicatorValueType quantity;

			public GJaxbResourcesManagementArrayTO.Resource.FromStock.Stock getStock() {
				return stock;
			}

			public void setStock(GJaxbResourcesManagementArrayTO.Resource.FromStock.Stock stock) {
				this.stock = stock;
			}

			public GJaxbResourcesManagementArrayTO.Resource.FromStock.StockItem getStockItem() {
				return stockItem;
			}

			public void setStockItem(GJaxbResourcesManagementArrayTO.Resource.FromStock.StockItem stockItem) {
				this.stockItem = stockItem;
			}

			public GJaxbIndicatorValueType getQuantity() {
				return quantity;
			}

			public void setQuantity(GJaxbIndicatorValueType quantity) {
				this.quantity = quantity;
			}

			public static class Stock {

				private String stockId;
				private String stockName;
				private QName stockType;

				public String getStockId() {
					return stockId;
				}

				public void setStockId(String stockId) {
					this.stockId = stockId;
				}

				public String getStockName() {
					return stockName;
				}

				public void setStockName(String stockName) {
					this.stockName = stockName;
				}

				public void setStockType(QName stockType) {
					this.stockType = stockType;
				}
			}

			public static class StockItem {

				private QName conceptType;
				private GJaxbProductType product;

				public QName getConceptType() {
					return conceptType;
				}

				public void setConceptType(QName conceptType) {
					this.conceptType = conceptType;
				}

				public GJaxbProductType getProduct() {
					return product;
				}
			}
		}

		public static class FromRole {

			private GJaxbImpactedInstance role;
			private GJaxbIndicatorValueType quantity;

			public GJaxbImpactedInstance getRole() {
				return role;
			}

			public void setRole(GJaxbImpactedInstance role) {
				this.role = role;
			}

			public GJaxbIndicatorValueType getQuantity() {
				return quantity;
			}

			public void setQuantity(GJaxbIndicatorValueType quantity) {
				this.quantity = quantity;
			}
		}

		public static class ExpectedPosition {

			private QName conceptType;
			private String relation;
			private String instanceId;
			private String instanceName;

			public QName getConceptType() {
				return conceptType;
			}

			public void setConceptType(QName conceptType) {
				this.conceptType = conceptType;
			}

			public void setRelation(String relation) {
				this.relation = relation;
			}

			public void setInstanceId(String instanceId) {
				this.instanceId = instanceId;
			}

			public void setInstanceName(String instanceName) {
				this.instanceName = instanceName;
			}
		}

		public static class ExpectedValue {

			private String sensorNature;
			private String change;
			private double value;

			public void setSensorNature(String sensorNature) {
				this.sensorNature = sensorNature;
			}

			public void setChange(String change) {
				this.change = change;
			}

			public void setValue(double value) {
				this.value = value;
			}
		}
	}
}
