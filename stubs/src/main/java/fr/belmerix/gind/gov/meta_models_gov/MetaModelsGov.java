// Stand-in for the platform's MetaModelsGov (governance meta-models service interface): this library calls no operation.
package fr.belmerix.gind.gov.meta_models_gov;

public interface MetaModelsGov {
}
