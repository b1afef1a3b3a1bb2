/*
 * Holds ListItem slots with a count, and bases equality, hashing and a readable dump on that count
 * and the slot array. The no-argument constructor sets the capacity to 10.
 */
package con.tube.video.download.mp3.music.fun;

import java.util.Arrays;

public final class ObjectArray implements Marker {
    private int capacity;
    private int size;
    private ListItem[] items;

    public ObjectArray() {
        this(10);
    }

    public ObjectArray(int capacity) {
        this.capacity = capacity;
    }

    public final boolean equals(Object obj) {
        boolean result = true;
        if(obj != this) {
            if(obj == null) {
                result = false;
            } else if(!this.getClass().equals(obj.getClass())) {
                result = false;
            } else {
                ObjectArray other = (ObjectArray)obj;
                // Two instances are equal when their sizes match and their item arrays have the
                // same length and equal elements at each index. Two instances whose arrays are
                // both null also compare equal.
                if(!Equals.areEqual(this.size, other.size) || !Arrays.equals(this.items, other.items)) {
                    result = false;
                }
            }
        }

        return result;
    }

    public final int hashCode() {
        return HashUtils.hash(851 + this.size, this.items);
    }

    public final String toString() {
        String text = this.getClass().getName() + "{";

        // Only the first size slots are printed, for example
        // "con.tube.video.download.mp3.music.fun.ObjectArray{0:a, 1:null}". A size of 0 gives just
        // the class name followed by {} and never reads items.
        for(int i = 0; i < this.size; ++i) {
            if(i > 0) {
                text = text + ", ";
            }

            if(this.items[i] == null) {
                text = text + i + ":null";
            } else {
                text = text + i + ":" + this.items[i].toString();
            }
        }

        return text + "}";
    }
}
