/*
 * Binary min-heap of HeapItems in a growable array, ordered by compareTo. Each item records its
 * heap and its slot, and swap keeps the slot current, so remove reaches an item without searching.
 * size() reads a volatile field through an atomic updater, without locking. poll, remove and
 * peekSynchronized lock on the heap, while add, removeAt and the sift and swap helpers take no
 * lock themselves.
 */
package unnamed;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class PriorityHeap {

    // The updater resolves the size field by its name.
    public static final AtomicIntegerFieldUpdater sizeUpdater = AtomicIntegerFieldUpdater.newUpdater(PriorityHeap.class, "_size$volatile");
    /**
     * The updater needs a volatile int field with exactly this name; renaming it or changing its
     * type breaks class loading.
     */
    private volatile int _size$volatile;
    /**
     * Null until the first add; slots below size() hold the heap, and freed slots are set to null.
     */
    public HeapItem[] items;

    public static final AtomicIntegerFieldUpdater getSizeUpdater() {
        return sizeUpdater;
    }

    /**
     * grow runs before size is bumped, so the slot at the old size exists: with four items in four
     * slots, the array doubles to eight and the new item lands at index 4.
     */
    public final void add(HeapItem item) {
        item.setHeap(this);
        HeapItem[] array = grow();
        int index = size();
        setSize(index + 1);
        array[index] = item;
        item.setIndex(index);
        siftUp(index);
    }

    public final HeapItem peek() {
        HeapItem[] array = this.items;
        // Yields null before any add, and after the last item is removed, since removeAt clears
        // the freed slot.
        return array != null ? array[0] : null;
    }

    public final int size() {
        return getSizeUpdater().get(this);
    }

    public final boolean isEmpty() {
        return size() == 0;
    }

    public final HeapItem peekSynchronized() {
        PriorityHeap priorityHeap = this;
        synchronized (priorityHeap) {
            return priorityHeap.peek();
        }
    }

    public final HeapItem[] grow() {
        HeapItem[] array = this.items;
        if (array == null) {
            array = new HeapItem[4];
            this.items = array;
        } else if (size() >= array.length) {
            Object[] copyOf = Arrays.copyOf(array, size() * 2);
            x91.d(copyOf, "copyOf(...)");
            array = (HeapItem[]) copyOf;
            this.items = array;
        }
        return array;
    }

    public final boolean remove(HeapItem item) {
        PriorityHeap priorityHeap = this;
        synchronized (priorityHeap) {
            // An item with no heap is held nowhere, so nothing is removed.
            if (item.getHeap() == null) {
                return false;
            }
            removeAt(item.getIndex());
            return true;
        }
    }

    /**
     * Shrinks size first so size() names the last slot, swaps the target there, then repairs slot
     * i: sift up if the moved item is smaller than its parent, else sift down. With five items,
     * removing slot 1 swaps it with slot 4, then compares the new slot-1 item with slot 0.
     */
    public final HeapItem removeAt(int i) {
        HeapItem[] array = this.items;
        x91.b(array);
        setSize(size() - 1);
        if (i < size()) {
            int lastItem = size();
            swap(i, lastItem);
            int parent = (i - 1) / 2;
            if (i > 0) {
                HeapItem current = array[i];
                x91.b(current);
                Comparable comparable = (Comparable) current;
                HeapItem parentItem = array[parent];
                x91.b(parentItem);
                if (comparable.compareTo(parentItem) < 0) {
                    swap(i, parent);
                    siftUp(parent);
                } else {
                    siftDown(i);
                }
            } else {
                siftDown(i);
            }
        }
        // Either way, the removed item now sits at the old last slot, which is detached and
        // cleared.
        HeapItem item = array[size()];
        x91.b(item);
        item.setHeap(null);
        item.setIndex(-1);
        array[size()] = null;
        return item;
    }

    public final HeapItem poll() {
        PriorityHeap priorityHeap = this;
        synchronized (priorityHeap) {
            if (size() <= 0) {
                return null;
            }
            return priorityHeap.removeAt(0);
        }
    }

    public final void setSize(int i) {
        getSizeUpdater().set(this, i);
    }

    public final void siftDown(int i) {
        while (true) {
            int child = (2 * i) + 1;
            if (child >= size()) {
                return;
            }
            HeapItem[] array = this.items;
            x91.b(array);
            int maxChild = (2 * i) + 2;
            if (maxChild < size()) {
                HeapItem right = array[maxChild];
                x91.b(right);
                Comparable comparable = (Comparable) right;
                HeapItem left = array[child];
                x91.b(left);
                // maxChild ends up as the index of the smaller child, and of the left one when
                // both compare equal.
                if (comparable.compareTo(left) >= 0) {
                    maxChild = child;
                }
            } else {
                maxChild = child;
            }
            HeapItem current = array[i];
            x91.b(current);
            Comparable currentComparable = (Comparable) current;
            HeapItem childItem = array[maxChild];
            x91.b(childItem);
            // Ties stop the descent, so equal items are not swapped.
            if (currentComparable.compareTo(childItem) <= 0) {
                return;
            }
            swap(i, maxChild);
            i = maxChild;
        }
    }

    public final void siftUp(int i) {
        while (i > 0) {
            HeapItem[] array = this.items;
            x91.b(array);
            int parent = (i - 1) / 2;
            HeapItem parentItem = array[parent];
            x91.b(parentItem);
            Comparable comparable = (Comparable) parentItem;
            HeapItem current = array[i];
            x91.b(current);
            if (comparable.compareTo(current) <= 0) {
                return;
            }
            swap(i, parent);
            i = parent;
        }
    }

    public final void swap(int i, int j) {
        HeapItem[] array = this.items;
        x91.b(array);
        HeapItem tmp2 = array[j];
        x91.b(tmp2);
        HeapItem tmp1 = array[i];
        x91.b(tmp1);
        array[i] = tmp2;
        array[j] = tmp1;
        // Keeping both recorded indices in step with the array is what lets remove find items.
        tmp2.setIndex(i);
        tmp1.setIndex(j);
    }
}
