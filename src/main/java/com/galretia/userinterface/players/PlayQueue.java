package com.galretia.userinterface.players;

import java.util.LinkedList;
import java.util.List;

/**
 * 
 * <b>Description:</b>
 * 
 * <pre>
 * A player play queue: elements are appended to a list and read with a moving pointer.
 * Reading past the ends returns null instead of blocking.
 * </pre>
 * 
 * @param <T>
 *          List of objects used by the queue.
 */
public final class PlayQueue<T> {

  private List<T> playlist;
  /**
   * Points one past the current element. 0 means nothing has been read yet.
   */
  private int index = 0;

  public PlayQueue() {
    super();
    playlist = new LinkedList<T>();
    index = 0;
  }

  /**
   * This method allow to enqueue an element to the play queue
   * 
   * @param o
   *          Element to be added in the play queue
   * @return true if the element was added, false if it is null.
   */
  public boolean enqueue(T o) {
    if (o != null) {
      return playlist.add(o);
    } else {
      return false;
    }
  }

  /**
   * This method moves back to the previous element.
   * 
   * @return Previous element, or null if there is none.
   */
  public T previous() {
    if (index > 1) {
      // Example: index 3 (current at position 2) becomes 2 and returns position 1. Values of 1 or
      // less return null.
      return playlist.get(--index - 1);
    }
    return null;
  }

  /**
   * This method moves on to the next element.
   * 
   * @return Next element, or null if there is none.
   */
  public T next() {
    if (index < playlist.size()) {
      // Returns the element at index, then advances, so that element becomes current.
      return playlist.get(index++);
    } else {
      return null;
    }
  }

  /** This method confirm if there is no more element to read. */
  public boolean isEmpty() {
    if (index >= playlist.size()) {
      return true;
    }
    return false;
  }

  /**
   * This method allow to get the index of the pointer.
   * 
   * @return Index of the current element.
   */
  public int getIndex() {
    // Converts to a 0-based position. Before any read this gives -1.
    return index - 1;
  }

  /**
   * This method allow to set the index of the pointer.
   * 
   * @param i
   *          Index of the current element.
   */
  public void setIndex(int i) {
    // Example: setIndex(2) makes getCurrent() return position 2 and next() return position 3.
    index = i + 1;
  }

  /** This method return the main list linked to the pay queue. */
  public List<T> getPlaylist() {
    return playlist;
  }

  /**
   * This method adds an element to the end of the list and moves the pointer so that next() returns the last element.
   * 
   * @param o
   *          Element to be added.
   */
  public void enqueueAndJumpTo(T o) {
    enqueue(o);
    // Points at the last element so the next next() returns it. A null argument adds nothing and
    // the pointer lands on the previous last element.
    index = playlist.size() - 1;
  }

  /** This method return the size of the play queue. */
  public int size() {
    return playlist.size();
  }

  /**
   * This method allow to remove an element from the play queue.
   * 
   * @param index
   *          Position of the element to remove.
   */
  public void remove(int index) {
    if (index >= 0 && index < playlist.size()) {
      // Removing at or before the current position shifts the pointer back. Removing an earlier
      // element keeps the same current element; removing the current one makes its predecessor
      // current.
      if (index <= this.index - 1) {
        playlist.remove(index);
        --this.index;
      } else {
        if (index > this.index - 1) {
          playlist.remove(index);
        }
      }
    }
  }

  /** This method return the actual element. */
  public T getCurrent() {
    // Empty list or nothing read yet returns null.
    if (index > 0 && index <= playlist.size()) {
      return playlist.get(index - 1);
    }
    return null;
  }

  /**
   * This method return the whanted element.
   * 
   * @param index
   *          Position of the element.
   * @return Element at this position, or null if out of range.
   */
  public T get(int index) {
    if (index >= 0 && index < playlist.size()) {
      return playlist.get(index);
    } else {
      return null;
    }
  }
}
