package com.raldaro.wcf.components.input.bean;

/**
 * The options for update policies of Inputs.
 */
public enum UpdatePolicy {

    /**
     * The lower-case names are the constants' name() strings, and renaming them changes those
     * strings.
     */
    batch,
    immediate
}
