/*
 * Checks the rules of Pool's lease, release and drain, including an item parked in a thread's own
 * slot.
 */
package net.sf.ehcache.xplatform.pool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class PoolTest {

  @Test
  void refusesForeignItemsASecondDrainAndLeasesAfterDrain() {
    Pool<String> pool = new Pool<String>("a");
    // An item the pool never held is refused.
    assertThrows(IllegalArgumentException.class, () -> pool.release("b"));
    List<String> closed = new ArrayList<String>();
    // drain hands each item to the given closer.
    pool.drain(closed::add);
    assertEquals(List.of("a"), closed);
    // A second drain throws, and a lease after draining fails with the drained message.
    assertThrows(IllegalStateException.class, pool::drain);
    assertEquals("Pool was drained!", assertThrows(IllegalStateException.class, pool::lease).getMessage());
  }

  @Test
  void waitingThreadRecallsAnItemParkedByAnother() throws Exception {
    Pool<String> pool = new Pool<String>("only");
    pool.release(pool.lease());
    // Released into this thread's own slot, not the queue.
    assertEquals(0, pool.available());
    ExecutorService other = Executors.newSingleThreadExecutor();
    try {
      // Another thread still gets the parked item, so parking does not hide it from other threads.
      assertEquals("only", other.submit(pool::lease).get(10, TimeUnit.SECONDS));
    } finally {
      other.shutdown();
    }
  }
}
