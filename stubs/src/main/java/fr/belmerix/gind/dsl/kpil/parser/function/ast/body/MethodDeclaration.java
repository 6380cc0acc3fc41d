// Stand-in for the platform's KPIL AST class MethodDeclaration: only the members this library calls.
package fr.belmerix.gind.dsl.kpil.parser.function.ast.body;

import java.util.Optional;

import fr.belmerix.gind.dsl.kpil.parser.function.ast.Node;
import fr.belmerix.gind.dsl.kpil.parser.function.ast.stmt.BlockStmt;

/** A KPIL function {@code name(){ … }}: its name (which may hold spaces) and its body. */
public class MethodDeclaration extends Node {

	private final String name;
	private final BlockStmt body;

	public MethodDeclaration(String text, String name, BlockStmt body) {
		super(text);
		this.name = name;
		this.body = body;
	}

	public String getNameAsString() {
		return name;
	}

	public Optional<BlockStmt> getBody() {
		return Optional.ofNullable(body);
	}
}
