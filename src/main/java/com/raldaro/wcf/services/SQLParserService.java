package com.raldaro.wcf.services;

import com.raldaro.wcf.services.sqlparser.SQLParserProcess;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * startProcess may hand back an existing process rather than start a new one; failures surface as
 * IOException.
 */
public interface SQLParserService {

    /**
     * Gets a process to be used, or starts one up if one isn't already there.
     *
     * @return A process that can be used for the SQL Parser.
     * @throws java.io.IOException Thrown when there is a problem with the SQL parser.
     */
    @NotNull
    SQLParserProcess startProcess() throws IOException;
}
