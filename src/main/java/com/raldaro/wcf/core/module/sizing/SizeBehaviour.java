/*
 * Size behaviours held by SizingOptions; the constant names double as XML attribute values and
 * message-key suffixes.
 */
package com.raldaro.wcf.core.module.sizing;

public enum SizeBehaviour {

    natural,

    specified,

    stretchable;

}
