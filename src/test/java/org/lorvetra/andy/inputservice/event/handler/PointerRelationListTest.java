/*
 * Checks the id bookkeeping of PointerRelationList: getFreeId gives the lowest android id not yet
 * held, add with id -1 gives a relation that id, and indexOf turns an android id into its position
 * in the list.
 */
package org.lorvetra.andy.inputservice.event.handler;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PointerRelationListTest {

    private static PointerRelationList withIds(int... androidIds) {
        PointerRelationList list = new PointerRelationList();
        for (int androidId : androidIds) {
            // Each relation gets source "touch", a name made from its id, and position 0, 0.
            list.add(new Relation("touch", "r" + androidId, androidId, 0, 0));
        }
        return list;
    }

    @Test
    public void freeIdIsTheFirstGap() {
        assertEquals(2, withIds(0, 1, 3).getFreeId());
        assertEquals(3, withIds(0, 1, 2).getFreeId());

        PointerRelationList list = withIds(0, 2);
        // With 0 and 2 held, the -1 relation gets 1, the first gap.
        list.add(new Relation("touch", "new", -1, 0, 0));
        assertEquals(1, list.getLast().androidId);
    }

    @Test
    public void indexOfLooksUpByAndroidId() {
        PointerRelationList list = withIds(0, 2, 5);
        assertEquals(2, list.indexOf(5));
        assertEquals(-1, list.indexOf(1));
    }
}
