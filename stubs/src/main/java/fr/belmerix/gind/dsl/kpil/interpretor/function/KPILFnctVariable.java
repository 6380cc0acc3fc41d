// Stand-in for the platform's KPILFnctVariable (a variable of a KPIL function): only the members this library calls.
package fr.belmerix.gind.dsl.kpil.interpretor.function;

import fr.belmerix.gind.dsl.kpil.parser.function.ast.type.Type;

/** A declared variable: its name, declared type (never checked) and value. */
public class KPILFnctVariable {

	private final String name;
	private final Type type;
	private final Object value;

	public KPILFnctVariable(String name, Type type, Object value) {
		this.name = name;
		this.type = type;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return type + " " + name + " = " + value;
	}
}
