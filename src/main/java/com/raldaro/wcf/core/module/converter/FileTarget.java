/*
 * Reads and writes a module's XML and strings files on disk for the converters. Script files go
 * into a "scripts" folder beside the XML file and are named after the function id plus the default
 * script type's file extension. The module id is not available from this target.
 */
package com.raldaro.wcf.core.module.converter;

import com.raldaro.wcf.services.Registry;
import com.raldaro.wcf.services.ScriptService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Conversion target backed by files on disk.
 */
public class FileTarget implements ConversionTarget {
	private static final ScriptService SCRIPT_SERVICE = Registry.getInstance(ScriptService.class);
	/**
	 * Fixed at class load, so every script file gets the default type's extension whatever the
	 * function's type.
	 */
	private static final String FILE_EXTENSION = SCRIPT_SERVICE.getDefaultType().getFileExtension();

	private final File xmlFile;
	private final File stringsFile;

	public FileTarget(File xmlFile, File stringsFile) {
		this.xmlFile = xmlFile;
		this.stringsFile = stringsFile;
	}

	@Override
	public String getModuleId() {
		// Callers using this target must not ask for a module id.
		throw new UnsupportedOperationException();
	}

	@Override
	public OutputStream getScriptFileOutputStream(String functionId) throws IOException {
		File scriptsFolder = new File(xmlFile.getParentFile(), "scripts/");
		// mkdir creates only the last folder and does nothing if it exists, so the XML file's
		// directory must exist.
		scriptsFolder.mkdir();
		// A function id f gives scripts/f followed by a dot and the extension.
		File scriptFile = new File(scriptsFolder, functionId+'.'+FILE_EXTENSION);
		// Creates or overwrites the script file; the caller closes the stream.
		return new FileOutputStream(scriptFile);
	}

	@Override
	public InputStream getXmlInputStream() throws IOException {
		return new FileInputStream(xmlFile);
	}

	@Override
	public OutputStream getXmlOutputStream() throws IOException {
		// Opening truncates the XML file, so the input must be read completely before this is
		// called.
		return new FileOutputStream(xmlFile);
	}

	@Override
	public InputStream getStringsInputStream() throws IOException {
		if (stringsFile != null) {
			return new FileInputStream(stringsFile);
		} else {
			// Without a strings file, callers get null rather than a stream.
			return null;
		}
	}

	@Override
	public OutputStream getStringsOutputStream() throws IOException {
		return new FileOutputStream(stringsFile);
	}
}
