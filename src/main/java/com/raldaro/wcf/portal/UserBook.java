/*
 * Lets a book gain a tab identified only by its string id.
 */
package com.raldaro.wcf.portal;

public interface UserBook {
    void addTab(String id);
}
