/*
 * Static helpers that relate runtime values to Type objects. They map an object to its type, find
 * a common super type of two types or of a list of structures, walk super type chains to collect
 * the arguments a sub type passes to a generic base, and print or extract type arguments.
 * getCommonType and collectTypeArguments both use replaceParameters, which rewrites arguments
 * written in terms of a super type's parameters into the concrete arguments gathered so far.
 * Built-in types for plain Java objects come from a class-name map that is built once, on first
 * use, from the LANG namespace.
 */
package com.raldaro.forge.ui.core.data;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Resolvable;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.data.TypedObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeUtils {

    private static final TypeParameterComparator COMPARATOR = new TypeUtils.TypeParameterComparator();

    /**
     * Volatile so the double-checked initialisation in getClassToTypeMap publishes a fully built
     * map.
     */
    private static volatile Map<String, Type> classToTypeMap;

    private TypeUtils() {
    }

    @NotNull
    public static Type getType(@Nullable Object object) {
        // TypedObject is tested before Set and Map, so an object that is both reports its own
        // type. Other objects match only by exact class name, so a subclass of a mapped class
        // yields UNKNOWN.
        Type type = null;
        if (object == null)
            type = StandardType.NULL;
        else if (object instanceof TypedObject)
            type = ((TypedObject)object).getType();
        else if (object instanceof Set)
            type = StandardType.SET;
        else if (object instanceof Map)
            type = StandardType.MAP;
        else
            type = getClassToTypeMap().get(object.getClass().getName());
        return type != null? type : StandardType.UNKNOWN;
    }

    @NotNull
    public static Boolean isMetaType(@NotNull Type type) {
        return StandardType.METATYPE == type.getType();
    }

    @NotNull
    public static Boolean isAssignableFrom(@Nullable Type superType, @Nullable Type subType) {
        // A null on either side yields false instead of failing.
        return superType != null && subType != null && superType.isAssignableFrom(subType);
    }

    @NotNull
    public static Type getCommonType(@NotNull Type a, @NotNull Type b) {
        if ( a.equals(b) ) return a;
        List<? extends Type> params = null;
        List<TypeArgument> args = null;
        // Walks a's super type chain, and the first ancestor that accepts b is returned, so the
        // nearest shared ancestor wins.
        for (Type currentType = a; currentType != null; ) {

            if ( currentType.isAssignableFrom(b) ) return currentType;

            Type superType = currentType.getSuperType();
            // For a generic ancestor, a's arguments are re-expressed in terms of that ancestor. If
            // b also reaches it (say a extends G<P> and b extends G<Q>), the result is G built
            // with the common type of P and Q at each position.
            if ( superType != null && superType.isGeneric() ) {

                args = TypeUtils.replaceParameters(params, args, currentType.getTypeArguments());
                params = superType.getTypeParameters();

                List<TypeArgument> bArgs = collectTypeArguments(superType, b);
                if (bArgs != null) return constructType(superType, args, bArgs);
            }

            currentType = superType;

        }
        // No ancestor of a accepts b and no shared generic base was found.
        return StandardType.OBJECT;
    }

    @NotNull
    public static Type getCommonType(@NotNull List<?> list) {
        if (list.isEmpty()) return StandardType.OBJECT;

        Type commonType = null;
        for (Object object : list) {

            // Nulls are skipped, and any other non-Structure value gives up with OBJECT; so [s1,
            // null, s2] folds s1 and s2, while [s1, "x"] gives OBJECT.
            if (object instanceof Structure) {

                Structure dataObject = (Structure)object;

                if (commonType == null)
                    commonType = dataObject.getType();
                else
                    commonType = getCommonType(commonType, dataObject.getType());

            }
            else if (object != null) {
                commonType = null;
                break;
            }

        }
        return commonType != null? commonType : StandardType.OBJECT;
    }

    @NotNull
    private static Map<String, Type> getClassToTypeMap() {

        // Double-checked locking: the unsynchronised read keeps later calls lock-free, and the
        // second check stops two threads from both building the map.
        if (classToTypeMap == null) {
            synchronized (TypeUtils.class) {
                if (classToTypeMap == null) {

                    // Create the mapping from the class name to the built-in types.
                    String dataObjectClass = Structure.class.getName();
                    Collection<Resolvable> objects = StandardType.LANG.getObjects();
                    // The map is filled locally and assigned only when complete, so readers
                    // outside the lock never see a partly built map.
                    Map<String, Type> map = new HashMap<String, Type>();
                    for (Resolvable object : objects) {
                        if (object instanceof StandardType) {
                            StandardType type = (StandardType)object;
                            String className = type.getInstanceClassName();
                            // The Structure class name is not mapped.
                            if (className != null && !dataObjectClass.equals(className))
                                map.put(className, type);
                        }
                    }

                    // Save the map.
                    classToTypeMap = map;

                }

            }
        }

        return classToTypeMap;

    }

    public static boolean canUseShortName(@NotNull Type type, @NotNull Namespace ref, @Nullable Map<String,?> imports) {
        String typeName = type.getName();
        Namespace namespace = type.getNamespace();
        // A short name is allowed in four cases: the type lives in ref or in ROOT, the imports map
        // its name to this very type, or it is a LANG type whose name ref does not shadow.
        return namespace == ref || namespace == StandardType.ROOT || imports != null && imports.get(typeName) == type || namespace == StandardType.LANG && ref.getObject(typeName) == null;
    }

    /**
     * Writes arguments as 'A, B*', the same comma and '*' syntax TypeParser reads, with names made
     * relative to ref and imports.
     */
    public static void appendArguments(@NotNull StringBuilder sb, @NotNull List<TypeArgument> arguments, @NotNull Namespace ref, @Nullable Map<String,?> imports) {
        boolean first = true;
        for (TypeArgument a : arguments) {
            if (first) first = false;
            else sb.append(", ");
            sb.append(a.getType().getRelativeName(ref, imports));
            if (a.isNullable()) sb.append('*');
        }
    }

    @NotNull
    public static List<LocalTypeParameter> extractTypeParameters(@NotNull Type type) {
        // A set drops duplicates when one parameter appears several times, e.g. both arguments of
        // 'P<T, T>'.
        Set<LocalTypeParameter> typeParameterSet = new HashSet<LocalTypeParameter>();
        extractTypeParameters(type, typeParameterSet);
        List<LocalTypeParameter> typeParameters = new ArrayList<LocalTypeParameter>(typeParameterSet);
        // Sort the list of parameters by name.
        Collections.sort(typeParameters, COMPARATOR);
        return typeParameters;
    }

    @NotNull
    public static Map<Type, TypeArgument> extractTypeArguments(@NotNull Type query, @NotNull Type actual) {
        HashMap<Type, TypeArgument> args = new HashMap<Type, TypeArgument>();
        // Only a ReplaceableType query fills the map; any other query returns it empty.
        if (query instanceof ReplaceableType) ((ReplaceableType)query).extractTypeArguments(actual, args);
        return args;
    }

    /**
     * Walks the super type chain of {@code subType} and returns the type arguments given to {@code baseType},
     * with parameters replaced by the arguments of the sub types.
     *
     * @param baseType The base type.
     * @param subType The sub type.
     * @return A list of type arguments, or null if {@code baseType} is not reached.
     */
    @Nullable
    public static List<TypeArgument> collectTypeArguments(@NotNull Type baseType, @NotNull Type subType) {

        List<? extends Type> params = null;
        List<TypeArgument> args = null;

        // At each constructed type, its arguments are rewritten using the parameters and arguments
        // from the previous step. params then becomes its super type's parameters, ready for the
        // next rewrite.
        for (Type t = subType; t != null; ) {

            Type superType = t.getSuperType();

            // Non-constructed types pass through and leave args unchanged.
            if (t instanceof ConstructedType) {
                assert superType != null: "The super type should not be null";
                args = TypeUtils.replaceParameters(params, args, t.getTypeArguments());
                params = superType.getTypeParameters();
                // Success is detected only when baseType appears as a super type, so passing
                // baseType itself as subType returns null.
                if ( baseType.equals(superType) ) return args;
            }

            t = superType;

        }

        return null;

    }

    @NotNull
    private static List<TypeArgument> replaceParameters(@Nullable List<? extends Type> params, @Nullable List<TypeArgument> args, @NotNull List<TypeArgument> newArgs) {

        // Without a list of parameters yet, there is nothing to replace.
        if (params == null) return newArgs;

        // Callers set params and args together, so args is present whenever params is.
        assert args != null;

        // Declares an intermediary type arguments list.
        int size = newArgs.size();
        List<TypeArgument> tmp = new ArrayList<TypeArgument>(size);

        for (TypeArgument a : newArgs) {
            Type type = a.getType();
            if (type instanceof ReplaceableType) {
                // The parameter-to-argument substitution is applied, and a new TypeArgument is
                // made only when the type changed, keeping the nullable flag.
                Type replaced = ((ReplaceableType)type).replace(params, args);
                if (replaced != type) a = new TypeArgument(replaced, a.isNullable());
            }
            tmp.add(a);
        }

        return tmp;

    }

    @NotNull
    private static Type constructType(@NotNull Type type, @NotNull List<TypeArgument> aArgs, @NotNull List<TypeArgument> bArgs) {
        // aArgs and bArgs must each hold at least as many entries as the type has parameters; each
        // result argument is the recursive common type of the pair.
        DataList<? extends Type> parameters = type.getTypeParameters();
        int size = parameters.size();
        TypeArgument[] arguments = new TypeArgument[size];
        for (int i = 0; i < size; i++) {
            Type a = aArgs.get(i).getType();
            Type b = bArgs.get(i).getType();
            arguments[i] = new TypeArgument( getCommonType(a, b) );
        }
        return new ConstructedType(type, arguments);
    }

    private static void extractTypeParameters(@NotNull Type type, @NotNull Set<LocalTypeParameter> typeParameters) {
        // The walk descends only through type arguments, collecting LocalTypeParameter leaves.
        if (type instanceof LocalTypeParameter) {
            typeParameters.add((LocalTypeParameter)type);
        }
        else {
            for (TypeArgument argument : type.getTypeArguments())
                extractTypeParameters(argument.getType(), typeParameters);
        }
    }

    /**
     * Orders by String.compareTo on names, so uppercase names sort before lowercase ones.
     */
    private static class TypeParameterComparator implements Comparator<TypeParameter> {
        @Override
        public int compare(TypeParameter p1, TypeParameter p2) {
            return p1.getName().compareTo(p2.getName());
        }
    }

}
