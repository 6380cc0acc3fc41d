// Stand-in for the platform's KPILFnctSymbolTable (the variables of a KPIL function run): only the members this library calls.
package fr.belmerix.gind.dsl.kpil.interpretor.function;

import java.util.LinkedHashMap;
import java.util.Map;

/** A flat table of variables by name: a later declaration with the same name replaces the earlier one. */
public class KPILFnctSymbolTable {

	private final Map<String, KPILFnctVariable> variables = new LinkedHashMap<String, KPILFnctVariable>();

	public KPILFnctSymbolTable() {
	}

	/** The variable with that name, or null. */
	public KPILFnctVariable getVariable(String name) {
		return variables.get(name);
	}

	public void addVariable(KPILFnctVariable variable) {
		variables.put(variable.getName(), variable);
	}

	public void clear() {
		variables.clear();
	}
}
