package com.raldaro.forge.ui.views.functions;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.data.TypeUtils;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Type functions
 *
 */
public class TypeFunctions
{
	private TypeFunctions()
	{
	}

	/**
	 * Use the method {@link TypeUtils#collectTypeArguments(Type, Type)} to collect any type arguments
	 * related to two types.
	 *
	 * @param base the first type passed to {@link TypeUtils#collectTypeArguments(Type, Type)}
	 * @param supertype the second type passed to {@link TypeUtils#collectTypeArguments(Type, Type)}
	 * @return the list of the types of the collected type arguments, or null if no type arguments
	 * could be collected.
	 */
	@Nullable
	public static DataList<Type> collectTypeArguments(@NotNull final Type base, @NotNull final Type supertype)
	{
		// Only a null list maps to a null result. An empty list yields an empty DataList, so
		// callers can tell the two apart.
		final List<TypeArgument> typeArguments = TypeUtils.collectTypeArguments(base, supertype);
		if (typeArguments == null)
			return null;

		// The result is presized to the argument count. It keeps the argument order but holds only
		// each argument's type.
		final DataList<Type> results = new ArrayDataList<Type>(StandardType.TYPE_LIST, typeArguments.size());
		for (final TypeArgument typeArgument : typeArguments)
		{
			results.add(typeArgument.getType());
		}

		return results;
	}
}
