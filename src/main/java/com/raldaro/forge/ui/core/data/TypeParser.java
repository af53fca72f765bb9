/*
 * Parses a textual type expression, or a comma-separated list of type parameter declarations, into
 * Type objects. The nested Scanner produces tokens on demand. The parser keeps one lookahead token
 * in the token field, and each recursive-descent method inspects it and advances past what it
 * accepts. A plain name is looked up in custom single-letter parameters, then the supplied type
 * parameters, then imports, then the given namespace, and finally the language namespace; a dotted
 * name is resolved from the root namespace down. Syntax and lookup errors are raised as
 * ParseException, with the scanner's 1-based start of the offending token as the offset.
 */
package com.raldaro.forge.ui.core.data;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Resolvable;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeParser {

    private final Namespace namespace;

    private final List<? extends Type> typeParameters;

    private final Map<String, ?> imports;

    /**
     * When false, parseSpec rejects a generic type that is written without '<...>' arguments.
     */
    private final boolean allowGeneric;

    private final Scanner scanner;

    /**
     * Null unless custom type parameters are allowed. Otherwise it maps each single uppercase
     * letter seen so far to the LocalTypeParameter created for it, so repeated uses of one letter
     * give the same instance.
     */
    private final Map<String, LocalTypeParameter> customTypeParameters;

    /**
     * The current lookahead token. The constructor primes it, so every parse method can read it
     * before asking the scanner for more.
     */
    private TypeParser.Token token;

    private TypeParser(@NotNull String input, @NotNull Namespace namespace, @Nullable List<? extends Type> typeParameters,
            @Nullable Map<String,?> imports, boolean allowGeneric, boolean allowCustomTypeParameters) {
        this.namespace = namespace;
        this.typeParameters = typeParameters;
        this.imports = imports;
        this.allowGeneric = allowGeneric;
        this.scanner = new Scanner(input);
        this.customTypeParameters = allowCustomTypeParameters? new HashMap<String, LocalTypeParameter>() : null;
        this.token = scanner.next();
    }

    @NotNull
    public static DataList<TypeParameter> parseParameters(@NotNull String input, @NotNull Namespace namespace, @Nullable Map<String,?> imports) throws ParseException {
        // Parameter lists are parsed with no type parameters in scope and with generics
        // disallowed, so each constraint must give arguments to any generic type it names.
        return new TypeParser(input, namespace, null, imports, false, false).parseParametersGoal();
    }

    @NotNull
    public static Type parse(@NotNull String input, @NotNull Namespace namespace, @Nullable List<? extends Type> typeParameters, @Nullable Map<String,?> imports) throws ParseException {
        return parse(input, namespace, typeParameters, imports, false, false);
    }

    /**
     * allowGeneric accepts a generic type written without arguments; allowCustomTypeParameters
     * lets an unknown single uppercase letter stand as a new local type parameter.
     */
    @NotNull
    public static Type parse(@NotNull String input, @NotNull Namespace namespace, @Nullable List<? extends Type> typeParameters, @Nullable Map<String,?> imports, boolean allowGeneric, boolean allowCustomTypeParameters) throws ParseException {
        return new TypeParser(input, namespace, typeParameters, imports, allowGeneric, allowCustomTypeParameters).parseSpecGoal();
    }

    @NotNull
    private DataList<TypeParameter> parseParametersGoal() throws ParseException {
        DataList<TypeParameter> parameters = parseParameters();
        // The list must use the whole input; for 'T, U V' the leftover V is reported at its own
        // start.
        if (token.getType() != TypeParser.TokenType.END)
            throw new ParseException("Unexpected token '" + token.getValue() + '\'', scanner.getStart());
        return parameters;
    }

    @NotNull
    private Type parseSpecGoal() throws ParseException {
        Type type = parseSpec();
        // A spec must also use the whole input, so for 'A B' the leftover B is reported.
        if (token.getType() != TypeParser.TokenType.END)
            throw new ParseException("Unexpected token '" + token.getValue() + '\'', scanner.getStart());
        return type;
    }

    @NotNull
    private DataList<TypeParameter> parseParameters() throws ParseException {
        // Grammar: param (',' param)*, with at least one parameter, so empty input fails in
        // parseParameter.
        DataList<TypeParameter> parameters = new ArrayDataList<TypeParameter>(StandardType.TYPE_LIST);
        parameters.add(parseParameter());
        while (token.getType() == TypeParser.TokenType.COMMA) {
            token = scanner.next();
            parameters.add(parseParameter());
        }
        return parameters;
    }

    @NotNull
    private TypeParameter parseParameter() throws ParseException {
        int start = scanner.getStart();
        if (token.getType() != TypeParser.TokenType.NAME) throw new ParseException("Unexpected token '" + token.getValue() + '\'', start);
        String name = token.getValue();
        token = scanner.next();
        boolean contravariant = false;
        if (token.getType() == TypeParser.TokenType.DASH) {
            contravariant = true;
            token = scanner.next();
        }
        Type constraint = StandardType.OBJECT;
        if (token.getType() == TypeParser.TokenType.COLON) {
            token = scanner.next();
            constraint = parseSpec();
        }
        return new TypeParameter(name, constraint, contravariant);
    }

    @NotNull
    private Type parseSpec() throws ParseException {
        // The start is captured before the name is consumed, so the errors below point at the
        // beginning of the type name rather than at the '<' or '>'.
        int start = scanner.getStart();
        Type type = parseName();
        if (token.getType() != TypeParser.TokenType.LT) {
            if (!this.allowGeneric && type.isGeneric()) throw new ParseException("The type '" + type.getName() + "' is generic", start);
            return type;
        }
        // TUPLE is the one type accepted with arguments even though it is not generic.
        if (type != StandardType.TUPLE && !type.isGeneric()) throw new ParseException("The type '" + type.getName() + "' is not generic", start);
        token = scanner.next();
        TypeArgument[] arguments = parseArguments(type);
        if (token.getType() != TypeParser.TokenType.GT) throw new ParseException("Unexpected token '" + token.getValue() + "'", scanner.getStart());
        token = scanner.next();
        // Tuples take any number of arguments; other types must match their parameter count
        // exactly.
        if (type == StandardType.TUPLE) return new TupleType(arguments);
        int size = type.getTypeParameters().size();
        // For example, a type with two parameters written with one argument fails with ": 1,
        // expecting: 2".
        if (size != arguments.length) throw new ParseException("Wrong number of arguments for type '" + type.getName() + "': " + arguments.length + ", expecting: " + size, start);
        return new ConstructedType(type, arguments);
    }

    @NotNull
    private Type parseName() throws ParseException {
        int start = scanner.getStart();
        if (token.getType() != TypeParser.TokenType.NAME) throw new ParseException("Unexpected token '" + token.getValue() + '\'', start);
        String name = token.getValue();
        token = scanner.next();
        if (token.getType() != TypeParser.TokenType.DOT) {
            Type type = getType(name);
            if (type == null) {
                // An unknown name becomes a new local parameter only when custom parameters are
                // enabled and the name is exactly one uppercase letter; 'T' qualifies, while 'TT'
                // and 't' do not.
                if (customTypeParameters == null || name.length() != 1 || !Character.isUpperCase(name.charAt(0))) throw new ParseException(getTypeNotFoundMessage(name), start);
                LocalTypeParameter p = new LocalTypeParameter(name);
                // Recording the letter lets later occurrences resolve through the first check in
                // getType to this same instance.
                customTypeParameters.put(name, p);
                type = p;
            }
            return type;
        }
        else {
            // Qualified names ignore imports and the current namespace; resolution always starts
            // at ROOT.
            Namespace ns = StandardType.ROOT;
            while (token.getType() == TypeParser.TokenType.DOT) {
                Object object = ns.getObject(name);
                if (object == null) {
                    // The message shows the path resolved so far plus the failing segment, without
                    // a ROOT prefix.
                    String nsName = ns != StandardType.ROOT? ns.getResolvablePath() + '.' + name : name;
                    throw new ParseException("Namespace '" + nsName + "' not found", start);
                }
                else if (!(object instanceof Namespace)) {
                    String nsName = ns != StandardType.ROOT? ns.getResolvablePath() + '.' + name : name;
                    throw new ParseException('\'' + nsName + "' is not a namespace", start);
                }
                else {
                    ns = (Namespace)object;
                    token = scanner.next();
                    if (token.getType() != TypeParser.TokenType.NAME) throw new ParseException("Unexpected token '" + token.getValue() + '\'', scanner.getStart());
                    name = token.getValue();
                    // Moving start to the latest segment makes a final "not found" error point at
                    // the last name rather than the first.
                    start = scanner.getStart();
                    token = scanner.next();
                }
            }
            // The last segment is searched only in the namespace reached, with the Meta rule but
            // without falling back to LANG.
            Type type = getType(name, ns);
            if (type != null) return type;
            throw new ParseException(getTypeNotFoundMessage(name), start);
        }
    }

    private String getTypeNotFoundMessage(String name) {
        String input = scanner.getInput();
        // With input 'Foo', the message is "Type 'Foo' not found". With input 'L<Foo>', it names
        // Foo within 'L<Foo>'.
        return name.equals(input)? "Type '" + input + "' not found" : "Type '" + name + "' within '" + input + "' cannot be resolved";
    }

    @NotNull
    private TypeArgument[] parseArguments(@NotNull Type type) throws ParseException {
        List<TypeArgument> arguments = new ArrayList<TypeArgument>();
        addArgument(type, arguments);
        while (token.getType() == TypeParser.TokenType.COMMA) {
            token = scanner.next();
            addArgument(type, arguments);
        }
        return arguments.toArray(new TypeArgument[arguments.size()]);
    }

    private void addArgument(@NotNull Type type, @NotNull List<TypeArgument> arguments) throws ParseException {
        // The argument is checked against the constraint of the type parameter at the same
        // position. Positions past the declared parameters are not checked here, which covers
        // tuples and leaves surplus arguments to the count check in parseSpec.
        int start = scanner.getStart();
        Type arg = parseSpec();
        int i = arguments.size();
        List<? extends Type> parameters = type.getTypeParameters();
        if (i < parameters.size()) {
            TypeParameter param = (TypeParameter)parameters.get(i);
            Type constraint = param.getConstraint();
            if (!constraint.isAssignableFrom(arg)) throw new ParseException("Type mismatch in parameter '" + param.getName() + "' of type '" + type.getName() + "', found '" + arg.getName() + "' expecting '" + constraint.getName() + '\'', start);
        }
        boolean nullable = false;
        // A '*' after an argument, as in 'L<X*>', marks that argument nullable.
        if (token.getType() == TypeParser.TokenType.STAR) {
            nullable = true;
            token = scanner.next();
        }
        arguments.add(new TypeArgument(arg, nullable));
    }

    @Nullable
    private Type getType(@NotNull String name) {
        if (customTypeParameters != null) {
            Type type = customTypeParameters.get(name);
            if (type != null) return type;
        }
        if (typeParameters != null && !typeParameters.isEmpty()) {
            for (Type type : typeParameters) {
                if (name.equals(type.getName())) return type;
            }
        }
        if (imports != null) {
            Object object = imports.get(name);
            // Import values that are not Types are skipped, and the search continues.
            if (object instanceof Type) return (Type)object;
        }
        Type type = getType(name, namespace);
        if (type != null)
            return type;
        else
            return getType(name, StandardType.LANG);
    }

    @Nullable
    private static Type getType(@NotNull String name, @NotNull Namespace ns) {

        Object object = ns.getObject(name);
        if (object instanceof Type) return (Type)object;

        // When no object is stored under a name starting with 'Meta', the remainder is looked up
        // ('MetaFoo' looks up 'Foo'). If that is a Type, its getType() result is returned.
        if (object == null && name.startsWith("Meta")) {
            Resolvable tmp = (Resolvable)ns.getObject(name.substring(4));
            if (tmp instanceof Type) {
                return tmp.getType();
            }
        }

        return null;
    }

    /**
     * Immutable kind/text pair; tokens for fixed symbols are shared constants held by Scanner.
     */
    private static class Token {

        private final TypeParser.TokenType type;

        private final String value;

        private Token(@NotNull TypeParser.TokenType type, @NotNull String value) {
            this.type = type;
            this.value = value;
        }

        @NotNull
        public TypeParser.TokenType getType() {
            return type;
        }

        @NotNull
        public String getValue() {
            return value;
        }
    }

    /**
     * Reads the input lazily. c holds one pending character already read, with 0 meaning none, and
     * index is the position just after the last character read.
     */
    private static class Scanner {

        private final static TypeParser.Token DOT = new TypeParser.Token(TypeParser.TokenType.DOT, ".");

        private final static TypeParser.Token COMMA = new TypeParser.Token(TypeParser.TokenType.COMMA, ",");

        private final static TypeParser.Token DASH = new TypeParser.Token(TypeParser.TokenType.DASH, "-");

        private final static TypeParser.Token COLON = new TypeParser.Token(TypeParser.TokenType.COLON, ":");

        private final static TypeParser.Token STAR = new TypeParser.Token(TypeParser.TokenType.STAR, "*");

        private final static TypeParser.Token LT = new TypeParser.Token(TypeParser.TokenType.LT, "<");

        private final static TypeParser.Token GT = new TypeParser.Token(TypeParser.TokenType.GT, ">");

        /**
         * Its value is what messages show when input ends early, e.g. "Unexpected token 'end of
         * string'".
         */
        private final static TypeParser.Token END = new TypeParser.Token(TypeParser.TokenType.END,"end of string");

        private final String input;

        private final int length;

        private int index;

        /**
         * 1-based position of the current token's first character, and length + 1 once the input
         * is exhausted.
         */
        private int start;

        private char c;

        public Scanner(@NotNull String input) {
            this.input = input;
            this.length = input.length();
            this.index = 0;
        }

        public int getStart() {
            return start;
        }

        @NotNull
        public String getInput() {
            return input;
        }

        @NotNull
        public TypeParser.Token next() {
            // A pending character left over from a name is reused instead of reading a new one.
            if (c == 0) {
                if (index == length) {
                    start = index + 1;
                    return END;
                }
                else {
                    c = input.charAt(index++);
                }
            }
            // Only spaces are skipped; a tab or other whitespace falls through to an ERROR token.
            while (c == ' ') {
                if (index == length) {
                    start = index + 1;
                    return END;
                }
                else {
                    c = input.charAt(index++);
                }
            }

            // index is already past c, so start equals c's 0-based index plus one.
            start = index;
            if (c == '.') {
                // Single-character tokens consume c by clearing it, so the next call reads a fresh
                // character.
                c = 0;
                return DOT;
            }
            else if (c == ',') {
                c = 0;
                return COMMA;
            }
            else if (c == '-') {
                c = 0;
                return DASH;
            }
            else if (c == ':') {
                c = 0;
                return COLON;
            }
            else if (c == '*') {
                c = 0;
                return STAR;
            }
            else if (c == '<') {
                c = 0;
                return LT;
            }
            else if (c == '>') {
                c = 0;
                return GT;
            }
            else if (c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z') {
                return parseName();
            }
            else {
                // Any other character becomes an ERROR token carrying it, and since no parse rule
                // accepts ERROR it ends up reported as an unexpected token.
                return new TypeParser.Token(TypeParser.TokenType.ERROR, String.valueOf(c));
            }
        }

        @NotNull
        private TypeParser.Token parseName() {
            // Trace for 'L2<': start is 1, the loop reads '2' then '<' and stops with end 2, so
            // the token is 'L2' and '<' stays pending in c for the next call.
            int end;
            do {
                end = index;
                c = index < length? input.charAt(index++) : 0;

            } while ( c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' );

            // Now `c` is the first char after the name and `input.substring(start - 1, end)` is the name token.
            return new TypeParser.Token(TypeParser.TokenType.NAME, input.substring(start - 1, end));
        }

    }

    private enum TokenType {
        NAME,
        DOT,
        COMMA,
        DASH,
        COLON,
        STAR,
        LT,
        GT,
        ERROR,
        END
    }

}
