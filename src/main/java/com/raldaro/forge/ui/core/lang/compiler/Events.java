/*
 * Turns the parser's error callbacks into CompilationLog entries: scanner and syntax errors become
 * errors, and inserted or replaced tokens become warnings. Removed tokens and removed error
 * phrases are dropped without logging.
 */
package com.raldaro.forge.ui.core.lang.compiler;

import beaver.Symbol;

import org.jetbrains.annotations.NotNull;

class Events extends beaver.Parser.Events {
   private final CompilationLog log;

   public Events(@NotNull CompilationLog log) {
      this.log = log;
   }

   @Override
   public void scannerError(beaver.Scanner.Exception e) {
      // A scanner exception carries only a line and a column, so one packed position serves as
      // both start and end.
      int pos = Symbol.makePosition(e.line, e.column);
      log.error(pos, pos, e.getMessage());
   }

   @Override
   public void syntaxError(Symbol token) {
      log.error(token.getStart(), token.getEnd(), "Unexpected token '" + toString(token) + '\'');
   }

   @Override
   public void unexpectedTokenRemoved(Symbol token) {
   }

   @Override
   public void missingTokenInserted(Symbol token) {
      log.warn(token.getStart(), token.getEnd(), "Inserted missing token '" + toString(token) + '\'');
   }

   @Override
   public void misspelledTokenReplaced(Symbol token) {
      log.warn(token.getStart(), token.getEnd(), "Replaced unexpected token with '" + toString(token) + '\'');
   }

   @Override
   public void errorPhraseRemoved(Symbol error) {
   }

   @NotNull
   private static String toString(Symbol token) {
      // A token without a value is shown as '#' followed by its numeric id.
      return (token.value != null) ? token.value.toString() : '#' + String.valueOf(token.getId());
   }
}
