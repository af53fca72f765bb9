/*
 * Marks a component that can report the Container holding it.
 */
package com.raldaro.wcf.portal;

public interface ChildComponent extends Component {
    Container getContainer();
}
