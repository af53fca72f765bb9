/*
 * Supplies a non-null Calendar timestamp; AjaxDelegate, PopupWindow and RootComponent extend it.
 */
package com.raldaro.wcf.portal;

import java.util.Calendar;

import org.jetbrains.annotations.NotNull;

public interface TimestampProvider {
    @NotNull
    Calendar getTimestamp();
}
