/*
 * Walks the PoiTypeManager type tree by integer index: from the root, whose type code is
 * ALL_TYPES, to its first child, along the sibling chain, back through parent links, and by name
 * lookup. Both the end of a sibling chain and an unknown name give -1.
 */
package com.ellaza.poiquery;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PoiTypeManagerTest {
    @Test
    public void walksTheTypeTree() {
        PoiTypeManager types = PoiTypeManager.getInstance();
        int root = types.getRoot();
        assertEquals(PoiTypeManager.ALL_TYPES, types.getObjectById(root).typeCode);
        int food = types.getFirstChild(root);
        assertEquals("Food", types.getTypeName(food));
        int transport = types.getNextSibling(food);
        assertEquals("Transport", types.getTypeName(transport));
        assertEquals(-1, types.getNextSibling(transport));
        assertEquals(root, types.getParent(transport));
        // Parking is the second child of Transport.
        assertEquals("Parking", types.getTypeName(types.getNextSibling(types.getFirstChild(transport))));
        assertEquals(transport, types.getIndexByName("Transport"));
        assertEquals(-1, types.getIndexByName("Zoo"));
    }
}
