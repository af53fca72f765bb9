/*
 * Holds a path string and looks it up in the name registry each time getObject is called. The path
 * is the only property handled by the name-keyed getImpl and setImpl accessors.
 */
package com.raldaro.forge.ui.core.module.base;

import com.raldaro.forge.data.NameRegistry;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.datasupport.util.BaseWritable;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base type for a reference to an object resolved by its path
 */
public class BaseReference<T> extends BaseWritable {

	//  ======================================================================
	//  Instance fields
	//  ======================================================================
	protected String path;


	//  ======================================================================
	//  Constructors
	//  ======================================================================

	public BaseReference(@NotNull Type type) {
		super(type);
	}

	public BaseReference(@NotNull Type type, @NotNull String path) {
		super(type);
		this.path = path;
	}


	//  ======================================================================
	//  Public methods
	//  ======================================================================
	@Nullable
	@SuppressWarnings({"unchecked"})
	public T getObject() {
		// The lookup runs on every call, so the result follows whatever the registry holds for the
		// path at that moment. Because T is erased, this cast checks nothing here; a wrongly typed
		// object fails only where the caller uses it.
		return (T) NameRegistry.getObject(path);
	}

	//  ======================================================================
	//  Protected methods
	//  ======================================================================

	protected Object getImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Locale locale) {
		if ("path".equals(propertyName)) {
			return path;
		} else {
			// Every property name other than path is rejected, so subclasses that add properties
			// must override this and delegate here for path.
			throw new IllegalArgumentException("Unknown property requested: " + propertyName + ", type: " + type.getResolvablePath());
		}
	}

	protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value) {
		if ("path".equals(propertyName)) {
			path = (String) value;
		}
	}
}
