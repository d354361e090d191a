/*
 * Joins the BaseElement and BaseNode contracts and adds access to a Descriptor.
 */
package app.serial;

import model.BaseElement;
import model.BaseNode;

public interface ResourceBase extends BaseElement, BaseNode {

    public Descriptor getDescriptor();
}
