package de.talvatia.common;

import java.nio.BufferUnderflowException;
import java.util.ArrayList;
import java.util.List;

/**
 * Generic circular buffer implementation to access the head and tail
 * of a buffer at the same time read and write capable.
 * 
 *
 * @param <T>
 */
public class CircularBuffer<T> {

	private T[] buffer;
	private int tail;
	private int head;

	
	/**
	 * Create a new circular buffer of the given size.
	 * 
	 * @param size
	 */
	public CircularBuffer(int size) {
		// One spare slot distinguishes full from empty (head==tail means empty); size 3 gives a
		// 4-slot array holding 3 elements.
		this.buffer= (T[])(new Object[size+1]);
		tail= 0;
		head= 0;
	}

	
	/**
	 * Add an element to the queue, if full the oldest element is overwritten.
	 * 
	 * @param v
	 */
	public void add(T v) {
		buffer[head]= v;
		head=++head % buffer.length;
		// When head catches up with tail, tail moves on and the oldest element is dropped.
		if (head==tail) {
			tail=++tail % buffer.length;
		}
	}
	
	
	/**
	 * @return oldest element, removed from the buffer
	 */
	public T get() {
		
		// When wrapped, tail is shifted below head; an element exists only if the result is below
		// head. With length 4, tail 3 and head 1, hd is -1, so one is available.
		int hd= tail > head ? tail-buffer.length : tail;		
		if (hd<head) {
			T t= buffer[tail];
			tail= ++tail % buffer.length;
			return t;
		}
		throw new BufferUnderflowException();
	}
	
	
	public int size() {
		// With length 4, tail 3 and head 1, size is 1-3+4 = 2.
		return head-tail+(tail>head?buffer.length:0);
	}

	
	/**
	 * @return all elements from oldest to newest, each followed by a newline
	 */
	public String join() {
		String s= "";
		for (int i=0; i<size(); i++) {
			int j= (tail+i) % buffer.length;
			if (j<0) {
				j+= buffer.length;
			}
			s+= buffer[j] + "\n";
		}
		return s;
	}
	
	
	/**
	 * @return all elements from oldest to newest
	 */
	public List<T> getList() {
		List<T> l= new ArrayList<>();
		for (int i=0; i<size(); i++) {
			int j= (tail+i) % buffer.length;
			if (j<0) {
				j+= buffer.length;
			}
			l.add(buffer[j]);
		}
		return l;
	}
	
	
	@Override
	public String toString() {
		return "CircularBuffer(size="+buffer.length+", head="+head+", tail="+tail+")";
	}
}
