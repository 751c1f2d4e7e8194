/*
 * Keeps the active pointers as relations linking a source and its own pointer id to an Android
 * pointer id. Lookups scan linearly by source and id. add hands out the lowest free Android id,
 * which assumes the list is in ascending id order. TouchMuxer keeps that order by sorting the list
 * each time it builds an event, and removals keep it.
 */
package org.lorvetra.andy.inputservice.event.handler;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.lorvetra.andy.protobuf.Input;

public class PointerRelationList extends LinkedList<Relation> {

    public List<Relation> getRelationsForSource(String source) {
        List<Relation> relationsForSource = new LinkedList<Relation>();
        for (Relation relation: this) {
            if (relation.source.equals(source)) {
                relationsForSource.add(relation);
            }
        }
        return relationsForSource;
    }

    /**
     * Returns the first relation matching both source and id, or null when none does.
     */
    public Relation getRelation(String source, String realId) {
        Iterator<Relation> relationIterator = this.iterator();
        while (relationIterator.hasNext()) {
            Relation relation = relationIterator.next();
            if (relation.source.equals(source) && relation.realId.equals(realId)) {
                return relation;
            }
        }
        return null;
    }

    /**
     * Builds a relation that is not yet in the list, with androidId -1 so that add assigns a free
     * id. It copies the pointer's position.
     */
    public Relation createRelation(String source, Input.TouchEvent.Pointer pointer) {
        return new Relation(source, pointer.getId(), -1, pointer.getX(), pointer.getY());
    }

    @Override
    public boolean add(Relation relation) {
        // -1 marks an unassigned id. An id that is already set is kept, and duplicate ids are not
        // checked.
        if (relation.androidId == -1) {
            relation.androidId = getFreeId();
        }
        return super.add(relation);
    }

    public boolean contains(String source, String realId) {
        boolean result = false;
        for (Relation relation: this) {
            if (relation.source.equals(source) && relation.realId.equals(realId)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Counts up from 0 and stops at the first gap, assuming ascending order: ids 0,1,3 give 2, ids
     * 1,2 give 0, and an empty list gives 0.
     */
    public int getFreeId() {
        int id = 0;
        for (Relation relation: this) {
            if (id != relation.androidId) {
                break;
            }
            ++id;
        }
        return id;
    }

    /**
     * Returns the list position of the relation with this Android id, or -1. The inner
     * indexOf(Object) matches by identity, since Relation does not override equals.
     */
    public int indexOf(int androidId) {
        int result = -1;
        for (Relation relation: this) {
            if (relation.androidId == androidId) {
                result = indexOf(relation);
                break;
            }

        }
        return result;
    }

}
