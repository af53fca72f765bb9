/*
 * Visitor with one visit overload for each of eleven runtime value kinds. Values reach it through
 * RuntimeValue.accept, and AbstractRuntimeValueVisitor gives each overload a hook-then-children
 * walk.
 */
package com.raldaro.wcf.core.module.runtimevalue;

public interface RuntimeValueVisitor
{
	void visit(ContextRuntimeValue runtimeValue);

	void visit(CreateDataObjectRuntimeValue runtimeValue);

	void visit(DataObjectRuntimeValue runtimeValue);

	void visit(EmbeddedQueryRuntimeValue runtimeValue);

	void visit(FunctionRuntimeValue runtimeValue);

	void visit(I18nRuntimeValue runtimeValue);

	void visit(IconRuntimeValue runtimeValue);

	void visit(ListRuntimeValue runtimeValue);

	void visit(QuerySelectionRuntimeValue runtimeValue);

	void visit(StringRuntimeValue runtimeValue);

	void visit(ThemeRuntimeValue runtimeValue);
}
