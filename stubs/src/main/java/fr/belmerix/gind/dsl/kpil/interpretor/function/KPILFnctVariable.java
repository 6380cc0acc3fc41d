// Stand-in for the platform's KPILFnctVariable (a variable of a KPIL function): only the members this library calls.
package fr.belmerix.gind.dsl.kpil.interpretor.function;

import fr.belmerix.gind.dsl.kpil.parser.function.ast.type.Type;

/** A declared variable: its name and value (its declared type is not kept). */
public class KPILFnctVariable {

	private final String name;
	private final Object value;

	public KPILFnctVariable(String name, Type type, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}
}
