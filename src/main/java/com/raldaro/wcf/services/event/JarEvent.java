/*
 * Carries the jar file and class loader passed to JarListener on a load or unload, both
 * replaceable later through setters.
 */
package com.raldaro.wcf.services.event;

import java.io.File;
import java.util.EventObject;

public class JarEvent extends EventObject {
	private File file;
	private ClassLoader classLoader;

	/**
	 * Leaves file and class loader null until the setters fill them in.
	 */
	public JarEvent(final Object source) {
		super(source);
	}

	public JarEvent(final Object source, final File file, final ClassLoader classLoader) {
		super(source);

		this.file = file;
		this.classLoader = classLoader;
	}

	public File getFile() {
		return this.file;
	}

	public void setFile(final File file) {
		this.file = file;
	}

	public ClassLoader getClassLoader() {
		return this.classLoader;
	}

	public void setClassLoader(final ClassLoader classLoader) {
		this.classLoader = classLoader;
	}
}
