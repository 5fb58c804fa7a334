/*
 * Holds two values of any type as a serializable pair with final fields; getLeft and getRight are
 * aliases for getFirst and getSecond. Equality compares both members with null-safe equality.
 * hashCode is the first member's hash times 31 plus the second's, using 0 for null, so equal pairs
 * hash alike. toString renders the pair as (first, second).
 */
package unnamed;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class NodePair implements Serializable {
    public final Object first;
    public final Object second;

    public NodePair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    public final Object getFirst() {
        return this.first;
    }

    public final Object getSecond() {
        return this.second;
    }

    public final Object getLeft() {
        return this.first;
    }

    public final Object getRight() {
        return this.second;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NodePair)) {
            return false;
        }
        NodePair other = (NodePair) obj;
        if (!Intrinsics.areEqual(this.first, other.first)) {
            return false;
        }
        return Intrinsics.areEqual(this.second, other.second);
    }

    @Override
    public int hashCode() {
        int result = this.first == null ? 0 : this.first.hashCode();
        return (result * 31) + (this.second != null ? this.second.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "(" + this.first + ", " + this.second + ")";
    }
}
