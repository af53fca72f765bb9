/*
 * Double-dispatch visitor over the reaction interfaces. Each reaction's accept calls visit(this),
 * and Java overload resolution picks the method for that reaction's static type, as
 * ActivityManagerReactionImpl.accept does. Any visit may throw IOException, which accept passes on
 * to its own caller. A new reaction interface needs its own overload here, and every implementing
 * visitor must then handle it.
 */
package com.raldaro.wcf.core.module.flow;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public interface ReactionVisitor {

  void visit(ChooseTypeReaction reaction) throws IOException;

  void visit(ChooseValueReaction reaction) throws IOException;

  void visit(CreateViewReaction reaction) throws IOException;

  void visit(DwellReaction reaction) throws IOException;

  void visit(ExternalUrlReaction reaction) throws IOException;

  void visit(InvokeTaskReaction reaction) throws IOException;

  void visit(NextPageReaction reaction) throws IOException;

  void visit(NewWindowReaction reaction) throws IOException;

  void visit(NOPReaction reaction) throws IOException;

  void visit(PopupReaction reaction) throws IOException;

  void visit(PreviousReaction reaction) throws IOException;

  void visit(SelectTaggedViewReaction reaction) throws IOException;

  void visit(SelectTypeFlowReaction reaction) throws IOException;

  void visit(SequenceReaction reaction) throws IOException;

  void visit(ShowHelpReaction reaction) throws IOException;

  void visit(UpdateReaction reaction) throws IOException;

  void visit(@NotNull ActivityManagerReaction reaction) throws IOException;
}
