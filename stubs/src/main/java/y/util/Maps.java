// Stand-in for the graph layout library's y.util.Maps (no registry serves that library): written
// from the topology components' calls. Named in the README.
package y.util;

import java.util.HashMap;
import java.util.Map;

import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeMap;

/**
 * Makes node and edge maps.
 */
public class Maps
{
    private Maps()
    {
    }

    public static NodeMap createHashedNodeMap()
    {
        return new HashedMap(new HashMap<Object, Object>());
    }

    /**
     * A map whose value for a node is the array's entry at the node's index; writes go into the
     * array.
     */
    public static NodeMap createIndexNodeMap(final boolean[] values)
    {
        return new NodeMap()
        {
            public Object get(Object node)
            {
                return Boolean.valueOf(getBool(node));
            }

            public boolean getBool(Object node)
            {
                return values[((Node) node).index()];
            }

            public void set(Object node, Object value)
            {
                setBool(node, Boolean.TRUE.equals(value));
            }

            public void setBool(Object node, boolean value)
            {
                values[((Node) node).index()] = value;
            }
        };
    }

    /**
     * An edge map that reads and writes the given map.
     */
    public static EdgeMap createEdgeMap(Map map)
    {
        return new HashedMap(map);
    }

    private static class HashedMap implements NodeMap, EdgeMap
    {
        private final Map<Object, Object> map;

        HashedMap(Map<Object, Object> map)
        {
            this.map = map;
        }

        public Object get(Object key)
        {
            return map.get(key);
        }

        public boolean getBool(Object key)
        {
            return Boolean.TRUE.equals(map.get(key));
        }

        public void set(Object key, Object value)
        {
            map.put(key, value);
        }

        public void setBool(Object key, boolean value)
        {
            map.put(key, Boolean.valueOf(value));
        }
    }
}
