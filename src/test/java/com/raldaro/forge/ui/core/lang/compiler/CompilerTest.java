/*
 * Compiles expressions and statement blocks against a test Point structure and checks both their
 * results and the errors they log. Each test passes a fresh CompilationLog. A compile result of
 * null, or a log with errors, marks a rejected source. The evaluate helper compiles an expression
 * for a target type and runs it on a Point with x 4 and name "p".
 */
package com.raldaro.forge.ui.core.lang.compiler;

import java.util.Arrays;
import java.util.Collections;

import com.raldaro.forge.data.Function;
import com.raldaro.forge.data.Parameter;
import com.raldaro.forge.data.Resolvable;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.data.SimpleNamespace;
import com.raldaro.forge.ui.core.data.SimpleWritable;
import com.raldaro.forge.ui.core.data.StandardProperty;
import com.raldaro.forge.ui.core.data.StandardType;

import org.junit.Test;

import static org.junit.Assert.*;

public class CompilerTest {

    /**
     * Point has an Integer "x" and a String "name"; the expressions below read these as bare
     * identifiers.
     */
    private final SimpleNamespace namespace = new SimpleNamespace("compilertest", StandardType.ROOT, getClass().getClassLoader());
    private final StandardType point = new StandardType("Point", namespace, StandardType.STRUCTURE);

    public CompilerTest() {
        point.addProperty(new StandardProperty("x", StandardType.INTEGER));
        point.addProperty(new StandardProperty("name", StandardType.STRING));
        namespace.addObject(point);
    }

    @Test
    public void evaluatesAnExpressionOverTheStructure() throws Exception {
        CompilationLog log = new CompilationLog();
        // With x 4 and name "p", x * 10 + 2 gives 42, and "p" + ":" + 42 gives "p:42".
        Function f = Compiler.compileExpression("name + \":\" + (x * 10 + 2)", namespace, point,
                new TypeArgument(StandardType.STRING), log, Collections.<String, Resolvable>emptyMap());
        assertTrue(log.getErrors().toString(), f != null && !log.hasErrors());

        SimpleWritable p = new SimpleWritable(point);
        p.set("x", 4);
        p.set("name", "p");
        assertEquals("p:42", f.invoke(p));
    }

    @Test
    public void refusesAnUnknownPropertyAndAWrongResultType() {
        CompilationLog log = new CompilationLog();
        // "y" is not a property of Point, so compilation fails, returns null and logs an error.
        assertNull(Compiler.compileExpression("y + 1", namespace, point,
                new TypeArgument(StandardType.INTEGER), log, Collections.<String, Resolvable>emptyMap()));
        assertTrue(log.hasErrors());

        log = new CompilationLog();
        // "name" is a String, but an Integer result is required, so the type mismatch is rejected.
        assertNull(Compiler.compileExpression("name", namespace, point,
                new TypeArgument(StandardType.INTEGER), log, Collections.<String, Resolvable>emptyMap()));
        assertTrue(log.hasErrors());
    }

    @Test
    public void scansHexLiteralsWithTheHighBitSet() throws Exception {
        // The hex digits are read as a 32-bit pattern, so 0x80000000 becomes Integer.MIN_VALUE
        // instead of overflowing.
        assertEquals(Integer.MIN_VALUE, evaluate("0x80000000", StandardType.INTEGER));
        assertEquals(Long.MIN_VALUE, evaluate("0x8000000000000000L", StandardType.LONG));
        // Sixteen F digits without an L suffix still scan as a 64-bit pattern, which is -1.
        assertEquals(-1L, evaluate("0xFFFFFFFFFFFFFFFF", StandardType.LONG));
    }

    @Test
    public void keepsTheItemsOfATupleLiteralAssignedToTheBareTupleType() throws Exception {
        // Assigned to the bare Tuple type, the literal keeps its items' values, 4 and "p", in
        // order.
        assertEquals(Arrays.asList(4, "p"), evaluate("[x, name]", StandardType.TUPLE));
    }

    @Test
    public void refusesAClosureWhoseIfWithoutElseIsItsOnlyReturn() {
        CompilationLog log = new CompilationLog();
        // When a <= 1 the closure falls off the end of the if without returning, so it is rejected
        // for its missing return.
        assertNull(Compiler.compileStatements("Function<Tuple<Integer>, Integer> f = (a) -> { if (a > 1) { return 1; } }; return f(0);",
                null, namespace, point, Collections.<String, Resolvable>emptyMap(), Collections.<Parameter>emptyList(),
                StandardType.INTEGER, false, log));
        assertTrue(log.getErrors().toString(), log.getErrors().toString().contains("Missing return statement"));
    }

    private Object evaluate(String script, Type type) throws Exception {
        CompilationLog log = new CompilationLog();
        Function f = Compiler.compileExpression(script, namespace, point, new TypeArgument(type), log,
                Collections.<String, Resolvable>emptyMap());
        assertTrue(log.getErrors().toString(), f != null && !log.hasErrors());
        SimpleWritable p = new SimpleWritable(point);
        p.set("x", 4);
        p.set("name", "p");
        return f.invoke(p);
    }
}
