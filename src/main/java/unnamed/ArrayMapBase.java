/*
 * Subclasses supply index-addressed storage through the abstract methods, and this base turns it
 * into Set and Collection views whose reads and writes go straight back to that storage. The views
 * are created on first request and then reused. Iteration walks indices from 0 up to the size seen
 * when the iterator was made. Each iterator's remove calls removeAt and then steps its own
 * position and bound back by one, which keeps it in step when removal moves later entries down a
 * slot. The static helpers apply key and set logic to any Map or Set.
 */
package unnamed;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Base for index-backed maps: exposes entry, key and value views over storage
 * addressed by index, where column 0 holds keys and column 1 holds values.
 */
public abstract class ArrayMapBase<K, V>
{
    /**
     * Cached views, each null until its accessor first runs; after that every call returns the
     * same view object, which holds no data of its own and reads through to this map.
     */
    ArrayMapBase<K, V>.EntrySetView entrySetView;
    ArrayMapBase<K, V>.KeySetView keySetView;
    ArrayMapBase<K, V>.ValuesView valuesView;
    
    protected ArrayMapBase() {
        super();
    }
    
    public abstract void clear();
    
    public Set<Map.Entry<K, V>> entrySet() {
        if (this.entrySetView == null) {
            this.entrySetView = new EntrySetView();
        }
        return this.entrySetView;
    }
    
    public Set<K> keySet() {
        if (this.keySetView == null) {
            this.keySetView = new KeySetView();
        }
        return this.keySetView;
    }
    
    public Collection<V> values() {
        if (this.valuesView == null) {
            this.valuesView = new ValuesView();
        }
        return this.valuesView;
    }
    
    /**
     * Follows the Collection.toArray(T[]) convention: the given array is filled if it is long
     * enough, otherwise a new one of exactly size slots is made. Example with size 3: a length-5
     * array gets slots 0 to 2 filled, slot 3 set to null and slot 4 untouched; a length-2 array is
     * left alone and a new length-3 array is returned.
     */
    public <T> T[] copyColumn(final T[] array, final int column) {
        final int size = this.size();
        T[] result = array;
        if (array.length < size) {
            // Reflection keeps the caller's runtime component type, so a String[] argument yields
            // a String[] rather than an Object[].
            result = (T[]) Array.newInstance(array.getClass().getComponentType(), size);
        }
        for (int i = 0; i < size; ++i) {
            result[i] = (T)this.valueAt(i, column);
        }
        // The null just past the last element marks where the copied data ends in an oversized
        // array.
        if (result.length > size) {
            result[size] = null;
        }
        return result;
    }
    
    /**
     * Always allocates a fresh array of exactly size elements; column 0 gives keys and column 1
     * values.
     */
    public Object[] columnArray(final int column) {
        final int size = this.size();
        final Object[] array = new Object[size];
        for (int i = 0; i < size; ++i) {
            array[i] = this.valueAt(i, column);
        }
        return array;
    }
    
    /**
     * Stops at the first key the map lacks; an empty collection gives true.
     */
    public static <K, V> boolean containsAllKeys(final Map<K, V> map, final Collection<?> collection) {
        final Iterator<?> iterator = collection.iterator();
        while (iterator.hasNext()) {
            if (!map.containsKey(iterator.next())) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Removes through the key set's iterator, so the map loses each entry whose key the collection
     * lacks; the result is true only if the map's size changed.
     */
    public static <K, V> boolean retainKeys(final Map<K, V> map, final Collection<?> collection) {
        final int size = map.size();
        final Iterator<K> iterator = map.keySet().iterator();
        while (iterator.hasNext()) {
            if (!collection.contains(iterator.next())) {
                iterator.remove();
            }
        }
        return size != map.size();
    }
    
    /**
     * Duplicates in the collection do no harm because a second remove of the same key finds
     * nothing; returns whether the size changed.
     */
    public static <K, V> boolean removeKeys(final Map<K, V> map, final Collection<?> collection) {
        final int size = map.size();
        final Iterator<?> iterator = collection.iterator();
        while (iterator.hasNext()) {
            map.remove(iterator.next());
        }
        return size != map.size();
    }
    
    public abstract int indexOfKey(final Object key);
    
    public abstract int indexOfValue(final Object value);
    
    public abstract void put(final K key, final V value);
    
    public abstract void removeAt(final int index);
    
    /**
     * Two sets are equal when they are the same object, or when o is a Set of equal size that this
     * set fully contains. A NullPointerException or ClassCastException thrown while comparing
     * counts as not equal instead of propagating.
     */
    public static <T> boolean setEquals(final Set<T> set, final Object o) {
        boolean b2;
        // Both flags start true so the same-object case returns true with no further checks.
        boolean b = b2 = true;
        if (set != o) {
            if (!(o instanceof Set)) {
                b2 = (b = false);
            }
            else {
                final Set<Object> other = (Set<Object>)o;
                try {
                    if (set.size() != other.size() || !set.containsAll(other)) {
                        b2 = false;
                    }
                    b = b2;
                }
                catch (NullPointerException ex) {
                    b = false;
                }
                catch (ClassCastException ex2) {
                    b = false;
                }
            }
        }
        return b;
    }
    
    public abstract int size();
    
    public abstract Map<K, V> toMap();
    
    public abstract V setValueAt(final int index, final V value);
    
    public abstract Object valueAt(final int index, final int column);
    
    /**
     * The iterator is itself the Map.Entry handed out by next, so an entry is only a cursor:
     * reading it after a later next gives the later pair, and reading it before the first next or
     * after remove throws IllegalStateException.
     */
    final class EntryIterator implements Iterator, Map.Entry<K, V>
    {
        /**
         * True only between a next and the following remove; every entry accessor checks it.
         */
        boolean hasCurrent;
        /**
         * index begins at -1 so the first advance reaches 0; last is the final index when the
         * iterator was built, so size 3 gives last 2 and hasNext turns false once index reaches 2.
         */
        int index;
        int last;
        
        public EntryIterator() {
            this.hasCurrent = false;
            this.last = ArrayMapBase.this.size() - 1;
            this.index = -1;
        }
        
        /**
         * No bounds check: a next after hasNext turns false moves index to size or beyond, and the
         * accessors then pass that index to valueAt.
         */
        public Map.Entry<K, V> advance() {
            ++this.index;
            this.hasCurrent = true;
            return this;
        }
        
        @Override
        public final boolean equals(final Object o) {
            if (!this.hasCurrent) {
                throw new IllegalStateException("This container does not support retaining Map.Entry objects");
            }
            if (o instanceof Map.Entry) {
                final Map.Entry entry = (Map.Entry)o;
                // Compares the key against column 0 and the value against column 1 at the current
                // index, so the result changes as the cursor moves.
                return ObjectUtil.equal(entry.getKey(), ArrayMapBase.this.valueAt(this.index, 0))
                        && ObjectUtil.equal(entry.getValue(), ArrayMapBase.this.valueAt(this.index, 1));
            }
            return false;
        }
        
        public K getKey() {
            if (!this.hasCurrent) {
                throw new IllegalStateException("This container does not support retaining Map.Entry objects");
            }
            return (K)ArrayMapBase.this.valueAt(this.index, 0);
        }
        
        public V getValue() {
            if (!this.hasCurrent) {
                throw new IllegalStateException("This container does not support retaining Map.Entry objects");
            }
            return (V)ArrayMapBase.this.valueAt(this.index, 1);
        }
        
        /**
         * XOR of key and value hashes with null counted as 0, the formula Map.Entry specifies, so
         * the hash matches other entry implementations holding the same pair.
         */
        @Override
        public final int hashCode() {
            if (!this.hasCurrent) {
                throw new IllegalStateException("This container does not support retaining Map.Entry objects");
            }
            final Object key = ArrayMapBase.this.valueAt(this.index, 0);
            final Object value = ArrayMapBase.this.valueAt(this.index, 1);
            int valueHash = 0;
            int keyHash;
            if (key == null) {
                keyHash = 0;
            }
            else {
                keyHash = key.hashCode();
            }
            if (value != null) {
                valueHash = value.hashCode();
            }
            return valueHash ^ keyHash;
        }
        
        public boolean hasNext() {
            return this.index < this.last;
        }
        
        public Object next() {
            return this.advance();
        }
        
        /**
         * After removeAt, both index and last step back, so the next advance returns to the same
         * index; when removal moves later entries down, that slot holds the entry that followed.
         * Example with size 3: removing at index 1 leaves index 0 and last 1, and the next advance
         * reads index 1. Clearing hasCurrent blocks a second remove.
         */
        public void remove() {
            if (!this.hasCurrent) {
                throw new IllegalStateException();
            }
            ArrayMapBase.this.removeAt(this.index);
            --this.index;
            --this.last;
            this.hasCurrent = false;
        }
        
        /**
         * Writes straight into storage at the current index and returns what setValueAt returns.
         */
        public V setValue(final V v) {
            if (!this.hasCurrent) {
                throw new IllegalStateException("This container does not support retaining Map.Entry objects");
            }
            return ArrayMapBase.this.setValueAt(this.index, v);
        }
        
        @Override
        public final String toString() {
            return this.getKey() + "=" + this.getValue();
        }
    }
    
    /**
     * Supports reads, clear and addAll; add, remove, removeAll, retainAll and both toArray forms
     * throw UnsupportedOperationException, add doing so through addEntry.
     */
    final class EntrySetView implements Set
    {
        public boolean add(final Object o) {
            return this.addEntry((Map.Entry)o);
        }
        
        /**
         * Each pair goes through put, and the result reports only a change in size: replacing the
         * value of a key already present returns false even though the map changed.
         */
        public boolean addAll(final Collection collection) {
            final int size = ArrayMapBase.this.size();
            for (final Map.Entry<K, V> entry : (Collection<Map.Entry<K, V>>) collection) {
                ArrayMapBase.this.put(entry.getKey(), entry.getValue());
            }
            return size != ArrayMapBase.this.size();
        }
        
        public void clear() {
            ArrayMapBase.this.clear();
        }
        
        /**
         * An entry is contained when its key is found and the value stored at that index equals
         * the entry's value; anything that is not a Map.Entry is never contained.
         */
        public boolean contains(final Object o) {
            if (!(o instanceof Map.Entry)) {
                return false;
            }
            final Map.Entry entry = (Map.Entry)o;
            final int indexOfKey = ArrayMapBase.this.indexOfKey(entry.getKey());
            return indexOfKey >= 0 && ObjectUtil.equal(ArrayMapBase.this.valueAt(indexOfKey, 1), entry.getValue());
        }
        
        public boolean containsAll(final Collection collection) {
            final Iterator<Object> iterator = collection.iterator();
            while (iterator.hasNext()) {
                if (!this.contains(iterator.next())) {
                    return false;
                }
            }
            return true;
        }
        
        @Override
        public boolean equals(final Object o) {
            return ArrayMapBase.setEquals(this, o);
        }
        
        /**
         * Sums key hash XOR value hash over all pairs, with nulls counting as 0, which is the Set
         * contract's sum of Map.Entry hashes. Example: pairs with hashes (5, 3) and (null, 7) give
         * 6 + 7 = 13.
         */
        @Override
        public int hashCode() {
            int i = ArrayMapBase.this.size() - 1;
            int hash = 0;
            while (i >= 0) {
                final Object key = ArrayMapBase.this.valueAt(i, 0);
                final Object value = ArrayMapBase.this.valueAt(i, 1);
                int keyHash;
                if (key == null) {
                    keyHash = 0;
                }
                else {
                    keyHash = key.hashCode();
                }
                int valueHash;
                if (value == null) {
                    valueHash = 0;
                }
                else {
                    valueHash = value.hashCode();
                }
                hash += (keyHash ^ valueHash);
                --i;
            }
            return hash;
        }
        
        public boolean isEmpty() {
            return ArrayMapBase.this.size() == 0;
        }
        
        /**
         * Each call returns a new iterator that fixes its end at the current size.
         */
        public Iterator<Map.Entry<K, V>> iterator() {
            return new EntryIterator();
        }
        
        public boolean remove(final Object o) {
            throw new UnsupportedOperationException();
        }
        
        public boolean removeAll(final Collection collection) {
            throw new UnsupportedOperationException();
        }
        
        public boolean retainAll(final Collection collection) {
            throw new UnsupportedOperationException();
        }
        
        public int size() {
            return ArrayMapBase.this.size();
        }
        
        public Object[] toArray() {
            throw new UnsupportedOperationException();
        }
        
        public Object[] toArray(final Object[] array) {
            throw new UnsupportedOperationException();
        }
        
        public boolean addEntry(final Map.Entry<K, V> entry) {
            throw new UnsupportedOperationException();
        }
    }
    
    /**
     * Walks one column from index 0 up to end, the size when it was built; next does not check
     * bounds, so callers rely on hasNext.
     */
    final class IndexIterator<T> implements Iterator<T>
    {
        final int column;
        int end;
        int index;
        boolean canRemove;
        
        IndexIterator(final int column) {
            super();
            this.canRemove = false;
            this.column = column;
            this.end = ArrayMapBase.this.size();
        }
        
        @Override
        public boolean hasNext() {
            return this.index < this.end;
        }
        
        @Override
        public T next() {
            final Object valueAt = ArrayMapBase.this.valueAt(this.index, this.column);
            ++this.index;
            this.canRemove = true;
            return (T)valueAt;
        }
        
        @Override
        public void remove() {
            // Steps index and end back before calling removeAt, so the next call reads the same
            // slot again. Example: with end 3, one next leaves index 1; remove makes index 0 and
            // end 2 and removes entry 0. canRemove stops a second remove before another next.
            if (!this.canRemove) {
                throw new IllegalStateException();
            }
            --this.index;
            --this.end;
            this.canRemove = false;
            ArrayMapBase.this.removeAt(this.index);
        }
    }
    
    /**
     * Key view: add and addAll throw UnsupportedOperationException, while contains and remove work
     * by key index. containsAll, removeAll and retainAll act on the map toMap returns, so whether
     * they change this storage follows from that map.
     */
    final class KeySetView implements Set<K>
    {
        public boolean add(final K k) {
            throw new UnsupportedOperationException();
        }
        
        public boolean addAll(final Collection<? extends K> collection) {
            throw new UnsupportedOperationException();
        }
        
        public void clear() {
            ArrayMapBase.this.clear();
        }
        
        public boolean contains(final Object o) {
            return ArrayMapBase.this.indexOfKey(o) >= 0;
        }
        
        public boolean containsAll(final Collection<?> collection) {
            return ArrayMapBase.containsAllKeys(ArrayMapBase.this.toMap(), collection);
        }
        
        @Override
        public boolean equals(final Object o) {
            return ArrayMapBase.setEquals(this, o);
        }
        
        @Override
        public int hashCode() {
            // Sum of key hashes with null as 0, the value the Set contract requires for a set of
            // these keys.
            int i = ArrayMapBase.this.size() - 1;
            int hash = 0;
            while (i >= 0) {
                final Object key = ArrayMapBase.this.valueAt(i, 0);
                int keyHash;
                if (key == null) {
                    keyHash = 0;
                }
                else {
                    keyHash = key.hashCode();
                }
                hash += keyHash;
                --i;
            }
            return hash;
        }
        
        public boolean isEmpty() {
            return ArrayMapBase.this.size() == 0;
        }
        
        public Iterator<K> iterator() {
            return new IndexIterator<K>(0);
        }
        
        /**
         * Removes the whole entry holding this key; returns false when the key is absent.
         */
        public boolean remove(final Object o) {
            final int indexOfKey = ArrayMapBase.this.indexOfKey(o);
            if (indexOfKey >= 0) {
                ArrayMapBase.this.removeAt(indexOfKey);
                return true;
            }
            return false;
        }
        
        public boolean removeAll(final Collection<?> collection) {
            return ArrayMapBase.removeKeys(ArrayMapBase.this.toMap(), collection);
        }
        
        public boolean retainAll(final Collection<?> collection) {
            return ArrayMapBase.retainKeys(ArrayMapBase.this.toMap(), collection);
        }
        
        public int size() {
            return ArrayMapBase.this.size();
        }
        
        public Object[] toArray() {
            return ArrayMapBase.this.columnArray(0);
        }
        
        public <T> T[] toArray(final T[] array) {
            return ArrayMapBase.this.copyColumn(array, 0);
        }
    }
    
    /**
     * Values view: add and addAll throw UnsupportedOperationException; contains and remove go
     * through indexOfValue, so remove drops a single entry, the one at the index indexOfValue
     * returns.
     */
    final class ValuesView implements Collection<V>
    {
        public boolean add(final V v) {
            throw new UnsupportedOperationException();
        }
        
        public boolean addAll(final Collection<? extends V> collection) {
            throw new UnsupportedOperationException();
        }
        
        public void clear() {
            ArrayMapBase.this.clear();
        }
        
        public boolean contains(final Object o) {
            return ArrayMapBase.this.indexOfValue(o) >= 0;
        }
        
        public boolean containsAll(final Collection<?> collection) {
            final Iterator<?> iterator = collection.iterator();
            while (iterator.hasNext()) {
                if (!this.contains(iterator.next())) {
                    return false;
                }
            }
            return true;
        }
        
        public boolean isEmpty() {
            return ArrayMapBase.this.size() == 0;
        }
        
        @Override
        public Iterator<V> iterator() {
            return new IndexIterator<V>(1);
        }
        
        @Override
        public boolean remove(final Object o) {
            final int indexOfValue = ArrayMapBase.this.indexOfValue(o);
            if (indexOfValue >= 0) {
                ArrayMapBase.this.removeAt(indexOfValue);
                return true;
            }
            return false;
        }
        
        /**
         * Scans by index and, after each removal, steps n back and shrinks size so the same slot
         * is checked again. Example with values a, b, b and collection {b}, when removeAt moves
         * later entries down: slot 0 stays, slot 1 is removed and rechecked, now holds the second
         * b and is removed too, and the loop ends with size 1 and result true.
         */
        public boolean removeAll(final Collection<?> collection) {
            int size = ArrayMapBase.this.size();
            int n = 0;
            boolean b = false;
            while (n < size) {
                int i = n;
                final int j = size;
                if (collection.contains(ArrayMapBase.this.valueAt(n, 1))) {
                    ArrayMapBase.this.removeAt(n);
                    i = n - 1;
                    size = j - 1;
                    b = true;
                }
                n = i + 1;
            }
            return b;
        }
        
        /**
         * Same walk as removeAll with the test inverted: entries whose value the collection lacks
         * are removed, and the result is true if any were.
         */
        public boolean retainAll(final Collection<?> collection) {
            int size = ArrayMapBase.this.size();
            int n = 0;
            boolean b = false;
            while (n < size) {
                int i = n;
                final int j = size;
                if (!collection.contains(ArrayMapBase.this.valueAt(n, 1))) {
                    ArrayMapBase.this.removeAt(n);
                    i = n - 1;
                    size = j - 1;
                    b = true;
                }
                n = i + 1;
            }
            return b;
        }
        
        public int size() {
            return ArrayMapBase.this.size();
        }
        
        @Override
        public Object[] toArray() {
            return ArrayMapBase.this.columnArray(1);
        }
        
        @Override
        public <T> T[] toArray(final T[] array) {
            return ArrayMapBase.this.copyColumn(array, 1);
        }
    }
}
