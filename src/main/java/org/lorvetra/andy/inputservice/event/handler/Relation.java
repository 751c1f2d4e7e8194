/*
 * Mutable record tying a source and its pointer id to an Android pointer id and the last position.
 * Ordering by androidId lets the pointer list be sorted.
 */
package org.lorvetra.andy.inputservice.event.handler;

public class Relation implements Comparable<Relation>{
    public String source;
    public String realId;
    public int androidId = -1;
    public double x = -1;
    public double y = -1;

    public Relation(String source, String realId, int androidId, double x, double y) {
        this.source = source;
        this.realId = realId;
        this.androidId = androidId;
        this.x = x;
        this.y = y;
    }

    @Override
    public int compareTo(Relation r) {
        return androidId - r.androidId;
    }
}
