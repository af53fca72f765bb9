package com.raldaro.forge.data;

/**
 * A block of rich text; toString() gives its text.
 */
public interface BlockRichText extends TypedObject {
}
