/*
 * Declares indexed read access to elements of type E, with a count.
 */
package com.elnono.nativebridge;

public interface ShpFieldsAdapter<E> {

	public E get(int index);

	public int size();

}
