/*
 * Compiles an object-construction expression for a resolved type, with an optional list of
 * property assignments. It first rejects generic, meta and abstract types and any type whose
 * instance class is not Writable. It then compiles each listed property value against that
 * property's declared type. Depending on the instance class, it picks one of three New expression
 * forms. The result is a pair of the new type info and the expression, or null after logging if
 * any single check or property fails.
 */
package com.raldaro.forge.ui.core.lang.compiler;

import beaver.Symbol;

import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.data.Writable;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.lang.expressions.Expression;
import com.raldaro.forge.ui.core.lang.expressions.New;
import com.raldaro.forge.ui.core.serializers.ConstructorRequiresType;
import com.raldaro.forge.ui.core.util.Pair;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class BaseNewNode extends ExpressionNode
{
	@Nullable
	protected static Pair<TypeArgument, ? extends Expression> compileNewObject(
		@NotNull Namespace namespace, @NotNull Scope scope, @NotNull CompilationLog log, @NotNull Symbol type,
		@NotNull Type compiledType, @Nullable List<KeyValue> objectProperties)
	{
		if (compiledType.isGeneric())
		{
			log.error(type, "The type '" + compiledType + "' is generic");
			return null;
		}
		else if (compiledType.getType() == StandardType.METATYPE)
		{
			log.error(type, "The type '" + compiledType + "' is a meta type");
			return null;
		}
		else if (compiledType.get("abstract") == Boolean.TRUE)
		{
			log.error(type, "The type '" + compiledType + "' is abstract");
			return null;
		}
		
		Class<?> instanceClass = compiledType.getInstanceClass();
		// The later asSubclass(Writable.class) narrowing relies on this check, so it must stay
		// ahead of it.
		if (!Writable.class.isAssignableFrom(instanceClass))
		{
			log.error(type.getStart(), type.getEnd(),
				"The instance class of '" + compiledType.getResolvablePath() + "' is not Writable");
			return null;
		}
		
		Map<String, Expression> compiledProperties;
		// With no property list the map is the immutable empty map; it is only written to in the
		// other branch.
		if (objectProperties == null)
			compiledProperties = Collections.emptyMap();
		else
		{
			// Keyed by property name, so if the same property is listed twice, the later compiled
			// value replaces the earlier one.
			compiledProperties = new HashMap<>();
			
			for (KeyValue object_property : objectProperties)
			{
				Symbol propertyName = object_property.getName();
				// The cast relies on the property-name symbol carrying a String value.
				String propertyNameStr = (String) propertyName.value;
				
				Property property = compiledType.getProperty(propertyNameStr);
				if (property == null)
				{
					log.error(propertyName.getStart(), propertyName.getEnd(), "Property '" + propertyNameStr +
						"' not found in type '" + compiledType.getResolvablePath() + '\'');
					return null;
				}
				
				// A null expected type stops the whole construction, not just this property.
				TypeArgument expected = extractPropertyInfo(propertyName, property, log);
				if (expected == null)
					return null;
				
				// Deprecation only warns; the property is still compiled and assigned.
				if (property.get("deprecated") == Boolean.TRUE)
				{
					log.warn(propertyName, "The property '" + property.getName() + "' is deprecated");
				}
				
				Symbol value = object_property.getExpr();
				// A value that is not an ExpressionNode aborts without logging anything here.
				if (!(value instanceof ExpressionNode))
					return null;
				
				ExpressionNode expressionNode = (ExpressionNode) value;
				
				// The expected property type is passed in so that context-dependent values such as
				// closures can be compiled against it; BlockClosureNode only compiles in this way.
				Expression compiledExpression =
					expressionNode.compileForAssignment(namespace, scope, log, propertyName, expected);
				if (compiledExpression == null)
					return null;
				
				// Type info is read after compiling, because compiling is what sets it.
				TypeArgument typeInfo = expressionNode.getTypeInfo();
				if (!isAssignableTo(typeInfo, expected))
				{
					log.error(expressionNode.getStart(), expressionNode.getEnd(), "Type mismatch on property '" +
						propertyNameStr + "', expecting '" + expected + "', found '" + typeInfo + '\'');
					return null;
				}
				// A null literal passed the assignability check above, but a non-nullable property
				// only draws a warning, so construction still succeeds.
				if (!expected.isNullable() && typeInfo == NULL)
				{
					log.warn(expressionNode.getStart(), expressionNode.getEnd(),
						"'null' is assigned to the non-nullable property '" + propertyNameStr + '\'');
				}
				
				compiledProperties.put(propertyNameStr, compiledExpression);
			}
		}
		
		TypeArgument typeInfo = new TypeArgument(compiledType);
		
		Class<? extends Writable> instanceClass_ = instanceClass.asSubclass(Writable.class);
		// The form follows from the instance class: an annotated class needs a public constructor
		// taking a Type; a bare Writable means a PlainObject built from the type; any other class
		// is instantiated directly.
		if (instanceClass_.getAnnotation(ConstructorRequiresType.class) != null)
		{
			// Type argument required
			try
			{
				// getConstructor only finds public constructors, so a non-public Type constructor
				// lands in the error below.
				Constructor<? extends Writable> constructor = instanceClass_.getConstructor(Type.class);
				return Pair.make(typeInfo, new New.TypedConstructor(getTypeExpression(scope, compiledType), constructor, compiledProperties));
			}
			catch (NoSuchMethodException e)
			{
				log.error(type.getStart(), type.getEnd(),
					"The instance class of type '" + compiledType.getResolvablePath() + "' is annotated with " +
					"@ConstructorRequiresType but doesn't have a constructor with the right signature");
				return null;
			}
		}
		else
		{
			if (instanceClass.equals(Writable.class))
			{
				// No instance class specified, using PlainObject
				return Pair.make(typeInfo, new New.PlainObject(getTypeExpression(scope, compiledType), compiledProperties));
			}
			else
			{
				// Instance class specified, using it
				return Pair.make(typeInfo, new New.ClassInstance(instanceClass_, compiledProperties));
			}
		}
	}
}
