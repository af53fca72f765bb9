// Stand-in for the graph layout library's y.layout.hierarchic.incremental.LayerConstraintFactory
// (no registry serves that library): written from the topology components' calls. Named in the
// README.
package y.layout.hierarchic.incremental;

import y.base.Node;

/**
 * Constraints on the layers of a hierarchic layout; IncrementalHierarchicLayouter makes one.
 */
public interface LayerConstraintFactory
{
    void addPlaceNodeInSameLayerConstraint(Node reference, Node node);

    /**
     * Puts the node in a later layer than the reference node.
     */
    void addPlaceNodeBelowConstraint(Node reference, Node node);
}
