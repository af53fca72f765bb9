/*
 * Tracks local variables during compilation as a stack of frames that startBlock pushes and
 * endBlock pops. Lookups search the current frame, then each enclosing one, returning the variable
 * with how many frames up it was found, so level 0 means the current frame. The root frame holds
 * "this" at index 0. The container and imports are fixed at construction and only read back.
 */
package com.raldaro.forge.ui.core.lang.compiler;

import com.raldaro.forge.data.Resolvable;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.lang.expressions.CodeContainer;
import com.raldaro.forge.ui.core.util.Pair;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class Scope {

	private FrameInfo infoMap = new FrameInfo(null);

	private final CodeContainer container;
	private final Map<String, ? extends Resolvable> imports;

	public Scope(@NotNull Type type) {
		this(type, Collections.emptyMap());
	}

	public Scope(@NotNull Type type, @NotNull Map<String, ? extends Resolvable> imports) {
		this(type, null, imports);
	}

	public Scope(@NotNull Type type, @Nullable CodeContainer container, @NotNull Map<String, ? extends Resolvable> imports) {
		this.container = container;
		this.imports = imports;
		infoMap.put("this", new VariableInfo(type, false, true, 0));
	}

	@NotNull
	public VariableInfo add(@NotNull String name, @NotNull Type type, boolean nullable, boolean readOnly) {
		// The index is the current frame's entry count before insertion, so the first variable
		// gets 1 both in the root frame, after "this", and in a nested frame, after the "*"
		// placeholder.
		VariableInfo info = new VariableInfo(type, nullable, readOnly, infoMap.size());
		infoMap.put(name, info);
		return info;
	}

	@NotNull
	public Pair<VariableInfo, Integer> getThis() {
		return infoMap.get("this", 0);
	}

	@Nullable
	public Pair<VariableInfo, Integer> get(@NotNull String name) {
		return infoMap.get(name, 0);
	}

	public int size() {
		return infoMap.size();
	}

	@Nullable
	public CodeContainer getContainer() {
		return container;
	}

	@Nullable
	public Resolvable getImport(@NotNull String name) {
		return imports.get(name);
	}

	public void startBlock() {
		infoMap = new FrameInfo(infoMap);
	}

	/**
	 * Each call must pair with an earlier startBlock; on the root frame the current frame becomes
	 * null.
	 */
	public void endBlock() {
		infoMap = infoMap.getParent();
	}

	private static class FrameInfo {

		private final FrameInfo parent;
		private final HashMap<String, VariableInfo> infoMap = new HashMap<>();

		private FrameInfo(@Nullable FrameInfo parent) {
			this.parent = parent;
			if (parent != null) {
				// The null "*" entry takes one slot in nested frames; lookups pass over it because
				// a null value falls through to the parent.
				infoMap.put("*", null);
			}
		}

		@Nullable
		public FrameInfo getParent() {
			return parent;
		}

		public Pair<VariableInfo, Integer> get(@NotNull String key, int level) {
			VariableInfo info = infoMap.get(key);
			return info != null ? Pair.make(info, level) : parent != null ? parent.get(key, level + 1) : null;
		}

		public void put(@NotNull String name, @NotNull VariableInfo info) {
			infoMap.put(name, info);
		}

		public int size() {
			return infoMap.size();
		}
	}
}
