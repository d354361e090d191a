/*
 * Joins the SpecElement and SpecNode contracts and exposes a Descriptor and a Builder.
 */
package app.serial;

import model.SpecElement;
import model.SpecNode;

public interface ResourceSpec extends SpecElement, SpecNode {
    
    public Descriptor getDescriptor();

    public Builder getBuilder();
}
