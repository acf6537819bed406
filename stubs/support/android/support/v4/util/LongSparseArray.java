// Stand-in for the support library's LongSparseArray: the framework's own, under the support name.
package android.support.v4.util;

public class LongSparseArray<E> extends android.util.LongSparseArray<E> {
}
