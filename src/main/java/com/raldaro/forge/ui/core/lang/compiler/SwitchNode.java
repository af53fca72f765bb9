/*
 * Compiles a switch statement node into a Switch statement. The control expression is compiled
 * first, and its type picks one of three shared extractors (integer, string or keyed object); each
 * case label then becomes a key mapped to that case's compiled statement. Label and body errors
 * are gathered across all cases before anything is returned, so each case node is still compiled
 * and its errors logged. The default case is compiled only after the cases succeed, and
 * keyed-object switches without a default get a coverage warning. isReturn reports whether every
 * case and the default end in a return.
 */
package com.raldaro.forge.ui.core.lang.compiler;

import beaver.Symbol;

import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.lang.expressions.Constant;
import com.raldaro.forge.ui.core.lang.expressions.Expression;
import com.raldaro.forge.ui.core.lang.statements.Statement;
import com.raldaro.forge.ui.core.lang.statements.Switch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class SwitchNode extends StatementNode {
    /**
     * The extractors hold no state, so one instance of each is shared by all switch nodes; compile
     * compares the chosen extractor by identity with KEYED_OBJECT_EXTRACTOR to decide on the
     * missing-cases warning.
     */
    private static final ValueExtractor INTEGER_EXTRACTOR = new IntegerExtractor();
    private static final ValueExtractor STRING_EXTRACTOR = new StringExtractor();
    private static final ValueExtractor KEYED_OBJECT_EXTRACTOR = new KeyedObjectExtractor();

    private final Symbol control;
    private final List<Symbol> cases;
    /**
     * Cast in the constructor, so a non-null default symbol that is not a BaseCaseNode throws
     * ClassCastException at construction rather than at compile.
     */
    private final BaseCaseNode defaultCase;

    public SwitchNode(@NotNull Symbol control, @NotNull List<Symbol> cases, @Nullable Symbol defaultCase) {
        this.control = control;
        this.cases = cases;
        this.defaultCase = (BaseCaseNode) defaultCase;
    }

    @Override
    public Statement compile(@NotNull Namespace namespace,
                             @NotNull Scope scope,
                             @NotNull CompilationLog log,
                             @Nullable Symbol typeSymbol,
                             @Nullable TypeArgument expectedInfo,
                             @Nullable StatementReturnInfo returnInfo) {
        // A control symbol that is not an expression node yields null without any log entry.
        if (!(control instanceof ExpressionNode)) return null;

        ExpressionNode controlNode = (ExpressionNode) control;
        Expression controlExpr = controlNode.compile(namespace, scope, log);
        if (controlExpr == null) return null;

        if (controlExpr instanceof Constant) {
            log.error(control, "The control expression can't be a constant");
            return null;
        }

        // Type info is read only after compile, because expression nodes set their typeInfo during
        // compile.
        TypeArgument controlInfo = controlNode.getTypeInfo();
        Type controlType = controlInfo.getType();
        ValueExtractor extractor;

        // Integer and string are matched by identity, so only those exact types qualify; keyed
        // objects are matched with isAssignableFrom, so subtypes of KEYED_OBJECT are accepted too.
        if (controlType == StandardType.INTEGER) {
            extractor = INTEGER_EXTRACTOR;
        } else if (controlType == StandardType.STRING) {
            extractor = STRING_EXTRACTOR;
        } else if (StandardType.KEYED_OBJECT.isAssignableFrom(controlType)) {
            extractor = KEYED_OBJECT_EXTRACTOR;
        } else {
            log.error(control, "The control expression must be either a '" + StandardType.INTEGER +
                    "' or a '" + StandardType.STRING + "' or a '" + StandardType.KEYED_OBJECT + "', found '" + controlInfo + '\'');
            return null;
        }

        // Several labels of one case share one statement. A key repeated in a later case is
        // logged as an error.
        Map<Object, Statement> caseMap = new HashMap<>();
        // Set by any failing label, body or non-case symbol; checked only after the loop, so every
        // case gets its chance to log errors first.
        boolean errors = false;

        for (Symbol caseSymbol : cases) {
            if (caseSymbol instanceof CaseNode) {
                CaseNode caseNode = (CaseNode) caseSymbol;
                List<CaseLabelNode> labels = caseNode.getLabels();
                // Keys are held per case and added to the map only after the case body compiles,
                // so a case with a failed body contributes no keys.
                List<Object> keys = new ArrayList<>(labels.size());

                for (CaseLabelNode label : labels) {
                    Object key = extractor.extract(label, controlType, log);

                    // A bad label marks the switch as failed but does not stop the loop, so every
                    // mismatched label in the case is logged.
                    if (key == null) {
                        errors = true;
                        continue;
                    }

                    keys.add(key);
                }

                // The body is compiled even when a label failed, so its own errors are reported in
                // the same pass.
                Statement statement = caseNode.compile(namespace, scope, log, typeSymbol, expectedInfo, returnInfo);

                if (statement == null) {
                    errors = true;
                    continue;
                }

                // Example: cases "1, 2" then "2, 3" map 1 and 2 to the first statement; in the
                // second case 2 is logged as a duplicate and keeps its first mapping, while 3 is
                // still added.
                for (Object key : keys) {
                    if (caseMap.containsKey(key)) {
                        log.error(caseSymbol, "Duplicate case label '" + key + '\'');
                        errors = true;
                        continue;
                    }

                    caseMap.put(key, statement);
                }
            } else {
                // A case symbol that is not a CaseNode fails the switch without logging anything.
                errors = true;
            }
        }

        // Returning here means the default case is never compiled, so its errors are not logged
        // while any case has failed.
        if (errors) return null;

        Statement statement = null;

        if (defaultCase != null) {
            statement = defaultCase.compile(namespace, scope, log, typeSymbol, expectedInfo, returnInfo);
            if (statement == null) return null;
        }

        // The map holds distinct keys only, so this compares covered constants with the type's
        // static instances; for example, 2 keys against 3 instances gives the warning. It is a
        // warning, not an error, so compilation still succeeds.
        if ((extractor == KEYED_OBJECT_EXTRACTOR) && (defaultCase == null) && (caseMap.size() != controlType.getStaticInstances().size())) {
            log.warn(control, "Missing cases for enumerated type '" + controlType + '\'');
        }

        // The Switch is built from the key map and the default statement, which is null when there
        // is no default case.
        return new Switch(scope.getContainer(), Symbol.getLine(start), controlExpr, caseMap, statement);
    }

    /**
     * True only when a default case exists and every entry in cases is a CaseNode that returns; an
     * empty case list with a returning default also gives true.
     */
    @Override
    public boolean isReturn() {
        for (Symbol caseSymbol : cases) {
            if ((caseSymbol instanceof CaseNode) && ((CaseNode) caseSymbol).isReturn()) continue;

            return false;
        }

        return (defaultCase != null) && defaultCase.isReturn();
    }

    /**
     * Turns one case label into a map key, or logs an error and returns null when the label does
     * not fit the control type.
     */
    private static abstract class ValueExtractor {
        @Nullable
        public abstract Object extract(@NotNull CaseLabelNode node,
                                       @NotNull Type controlType,
                                       @NotNull CompilationLog log);
    }

    private static class IntegerExtractor extends ValueExtractor {
        private IntegerExtractor() {}

        @Nullable
        @Override
        public Object extract(@NotNull CaseLabelNode node,
                              @NotNull Type controlType,
                              @NotNull CompilationLog log) {
            Symbol label = node.getLabel();

            // Only a NUMBER terminal is accepted, and the parser's value for the token is used as
            // the key unchanged.
            if (label.getId() == Parser.Terminals.NUMBER) {
                return label.value;
            } else {
                log.error(label, "Type mismatch, expecting an integer");
                return null;
            }
        }
    }

    private static class StringExtractor extends ValueExtractor {
        private StringExtractor() {}

        @Nullable
        @Override
        public Object extract(@NotNull CaseLabelNode node,
                              @NotNull Type controlType,
                              @NotNull CompilationLog log) {
            Symbol label = node.getLabel();

            // Only a STRING terminal is accepted; its parser value becomes the key, so keys are
            // compared with equals and hashCode in the case map.
            if (label.getId() == Parser.Terminals.STRING) {
                return label.value;
            } else {
                log.error(label, "Type mismatch, expecting a string");
                return null;
            }
        }
    }

    private static class KeyedObjectExtractor extends ValueExtractor {
        private KeyedObjectExtractor() {}

        @Nullable
        @Override
        public Object extract(@NotNull CaseLabelNode node,
                              @NotNull Type controlType,
                              @NotNull CompilationLog log) {
            Symbol label = node.getLabel();

            // The identifier is looked up as a property on controlType.getType(), and the value
            // controlType holds for that property becomes the key.
            if (label.getId() == Parser.Terminals.ID) {
                Object value = label.value;
                Property property = controlType.getType().getProperty((String) value);

                if (property == null) {
                    log.error(label, "Cannot resolve symbol '" + value + '\'');
                    return null;
                } else {
                    return controlType.get(property);
                }
            } else {
                log.error(label, "Type mismatch, expecting an identifier");
                return null;
            }
        }
    }
}
