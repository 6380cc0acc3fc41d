// Stand-in for the platform's KPIL AST class MethodDeclaration: only the members this library calls.
package fr.belmerix.gind.dsl.kpil.parser.function.ast.body;

import java.util.Optional;

import fr.belmerix.gind.dsl.kpil.parser.function.ast.Node;
import fr.belmerix.gind.dsl.kpil.parser.function.ast.stmt.BlockStmt;

/** A KPIL function {@code name(){ … }}: its body (the name, which may hold spaces, is in its text). */
public class MethodDeclaration extends Node {

	private final BlockStmt body;

	public MethodDeclaration(String text, BlockStmt body) {
		super(text);
		this.body = body;
	}

	public Optional<BlockStmt> getBody() {
		return Optional.ofNullable(body);
	}
}
