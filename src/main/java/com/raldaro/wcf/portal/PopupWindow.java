/*
 * Container with a parent and a timestamp that wraps one nested AjaxDelegate; RootComponent
 * creates these windows.
 */
package com.raldaro.wcf.portal;

public interface PopupWindow extends Container, ChildComponent, TimestampProvider {

    AjaxDelegate getNestedComponent();
}
