/*
 * Lends a fixed set of items to threads and keeps each thread's last released item in a slot of
 * its own, so that thread can lease it again without going to the shared queue. A lease first
 * empties the caller's slot and only then polls the shared fair queue. While that poll times out,
 * it pulls items back from every thread's slot. Draining happens only once and makes later leases
 * fail.
 */
package net.sf.ehcache.xplatform.pool;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class Pool<T> {

  private final Set<T>                                             allItems        = new HashSet<T>();
  private BlockingQueue<T>                                         availableItems;
  private final AtomicBoolean                                      drained         = new AtomicBoolean(false);
  private ConcurrentMap<Recallable, Pool<T>>                       allRecallables  = new ConcurrentHashMap<Recallable, Pool<T>>();
  /**
   * A thread's slot is created on its first lease or release and is registered in allRecallables
   * so that recall() can reach it.
   */
  private ThreadLocal<Recallable> threadLocal = new ThreadLocal<Pool<T>.Recallable>() { @Override protected Recallable initialValue() {
    Recallable recallable = new Recallable();
    allRecallables.put(recallable, Pool.this);
    return recallable;
  }};
  private volatile boolean recall = false;

  public Pool(T... elements) {
    // Duplicates are kept only once, so Pool(a, b, a) holds {a, b} in a queue of capacity 6.
    availableItems = new ArrayBlockingQueue<T>(elements.length * 2, true);
    for (T element : elements) {
      if (allItems.add(element)) {
        availableItems.add(element);
      }
    }
  }

  public T lease() throws InterruptedException {
    if (isDrained()) {
      throw new IllegalStateException("Pool was drained!");
    }
    T t = threadLocal.get().remove();
    if (t == null) {
      // fail over to global accessor
      while((t = availableItems.poll(100, TimeUnit.MILLISECONDS)) == null) {
        recall();
      }
      // The flag is cleared only after a waiting lease succeeds, and from then on releases fill
      // per-thread slots again.
      recall = false;
    }
    return t;
  }

  private void recall() {
    recall = true;
    for (Recallable r : allRecallables.keySet()) {
      T t = r.remove();
      if (t != null) {
        availableItems.add(t);
      }
    }
  }

  public void release(T t) throws InterruptedException {
    // After a drain, released items are ignored and no check is made on them.
    if (!isDrained()) {
      if (!allItems.contains(t)) {
        throw new IllegalArgumentException();
      }
      threadLocal.get().set(t);
    }
  }

  public void drain() {
    drain(null);
  }

  public void drain(CloseFunction<T> closeFn) {
    if (drained.compareAndSet(false, true)) {
      if (closeFn != null) {
        for (T t : allItems) {
          closeFn.close(t);
        }
      }
      allItems.clear();
    } else {
      throw new IllegalStateException("Pool was drained already!");
    }
  }

  public boolean isDrained() {
    return drained.get();
  }

  public int available() {
    return availableItems.size();
  }

  public interface CloseFunction<T> {
    void close(T item);
  }

  private class Recallable {
    private volatile T t;

    private synchronized T remove() {
      T tmp = t;
      t = null;
      return tmp;
    }

    private synchronized void set(T t) throws InterruptedException {
      // While a recall is under way, or when the slot already holds an item, the item goes to the
      // shared queue, so each slot holds at most one item.
      if (recall) {
        availableItems.put(t);
      } else if (this.t != null) {
        availableItems.put(t);
      } else {
        this.t = t;
      }
    }
  }

}
