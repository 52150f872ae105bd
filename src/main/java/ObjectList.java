/**
 * Growable array list of objects: the first size slots of elements are in use and the rest are
 * null. add grows the array through grow when it is full, either doubling it or adding growth
 * slots. removeAt shifts later elements left and nulls the freed slot. remove and contains build
 * on indexOf, which matches null by identity and anything else by equals. A negative capacity is
 * rejected, and the no-argument list starts with 10 slots and doubles.
 */
public final class ObjectList {

    public Object[] elements;
    public int size;
    /**
     * Slots added per grow; 0 or less means the array doubles instead.
     */
    public int growth;

    public ObjectList(int capacity, int growth) {
        if (capacity < 0) {
            throw new IllegalArgumentException("Illegal Capacity: " + capacity);
        }
        this.elements = new Object[capacity];
        this.growth = growth;
    }

    public ObjectList(int capacity) {
        this(capacity, 0);
    }

    public ObjectList() {
        this(10);
    }

    private final void grow(int minCapacity) {
        Object[] oldElements = this.elements;
        int currentCapacity = oldElements.length;
        // Capacity 10 with growth 0 becomes 20, and with growth 5 becomes 15. An empty array with
        // growth 0 doubles to 0, so minCapacity raises it to 1.
        int newCapacity = this.growth <= 0 ? currentCapacity * 2 : currentCapacity + this.growth;
        if (newCapacity < minCapacity) {
            newCapacity = minCapacity;
        }
        this.elements = new Object[newCapacity];
        // Only the size used slots are copied; the new tail stays null.
        System.arraycopy(oldElements, 0, this.elements, 0, this.size);
    }

    public final boolean contains(Object obj) {
        if (this.indexOf(obj, 0) >= 0) {
            return true;
        }
        return false;
    }

    /**
     * start is not checked; a start at or past size returns -1.
     */
    public final int indexOf(Object obj, int start) {
        int i;
        if (obj == null) {
            for (i = start; i < this.size; ++i) {
                if (this.elements[i] != null) {
                    continue;
                }
                return i;
            }
        } else {
            for (i = start; i < this.size; ++i) {
                if (!obj.equals(this.elements[i])) {
                    continue;
                }
                return i;
            }
        }
        return -1;
    }

    public final Object peekLast() {
        if (this.size == 0) {
            // An empty list prints a message and returns null, the same result as a stored null in
            // the last slot.
            System.out.println("No last element");
            return null;
        }
        return this.elements[this.size - 1];
    }

    public final void removeAt(int index) {
        if (index >= this.size) {
            throw new ArrayIndexOutOfBoundsException(index + " >= " + this.size);
        }
        if (index < 0) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        // Removing index 1 from a list of size 5 shifts the 3 elements after it one place left.
        int shiftCount = this.size - index - 1;
        if (shiftCount > 0) {
            System.arraycopy(this.elements, index + 1, this.elements, index, shiftCount);
        }
        // The vacated last slot is nulled so the list keeps no reference to the removed element.
        this.elements[--this.size] = null;
    }

    public final void add(Object obj) {
        int minCapacity = this.size + 1;
        if (minCapacity > this.elements.length) {
            this.grow(minCapacity);
        }
        this.elements[this.size++] = obj;
    }

    /**
     * Only the first match is removed.
     */
    public final boolean remove(Object obj) {
        int index = this.indexOf(obj, 0);
        if (index >= 0) {
            this.removeAt(index);
            return true;
        }
        return false;
    }

    public final void clear() {
        // Capacity is kept; only the references and size are reset.
        int i = 0;
        while (i < this.size) {
            this.elements[i] = null;
            ++i;
        }
        this.size = 0;
    }
}
