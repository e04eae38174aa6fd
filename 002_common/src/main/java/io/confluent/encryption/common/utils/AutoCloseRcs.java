/*
 * Lazily creates a wrapped resource and releases it after it sits idle longer than keepAlive
 * seconds. On first use, getInstance builds the resource and starts a single-thread scheduler that
 * runs timeoutHandler every keepAlive seconds; every call records the access time. Once the
 * resource is idle, the handler releases it, cancels itself and shuts the scheduler down, so the
 * next getInstance starts a fresh cycle. Subclasses supply creation and release.
 */
package io.confluent.encryption.common.utils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resource that will auto close itself when inactive for a few minutes.
 *
 * @param <T> object type that you want to wrap for auto close.
 */
public abstract class AutoCloseRcs<T> {

  private static final Logger LOGGER = LoggerFactory.getLogger(AutoCloseRcs.class);

  /**
   * Default idle limit in seconds, which is five minutes.
   */
  private static final long KEEP_ALIVE = 300L;

  private T instance;
  private long lastUsed;
  private ScheduledFuture<?> handler;
  private ScheduledExecutorService executor;

  private final long keepAlive;


  public synchronized T getInstance() {
    if (instance == null) {
      synchronized (this) {
        if (instance == null) {
          // get first instance.
          instance = getNewInstance();
          executor = Executors.newSingleThreadScheduledExecutor();
          handler = executor.scheduleAtFixedRate(
            this::timeoutHandler,
            keepAlive, keepAlive,
            TimeUnit.SECONDS);
        }
      }
    }

    lastUsed = System.currentTimeMillis();
    return instance;
  }


  protected AutoCloseRcs() {
    this(KEEP_ALIVE);
  }

  protected AutoCloseRcs(long keepAlive) {
    this.keepAlive = keepAlive;
  }

  private void timeoutHandler() {
    long usage = System.currentTimeMillis() - lastUsed;
    // Idle time is truncated to whole seconds and must strictly exceed keepAlive. With 300 and
    // checks every 300 s, a resource used just after one check survives until the check after
    // next, about 600 s.
    if ((usage / 1000) > keepAlive) {
      synchronized (this) {
        // re-test not to have the problem if another Thread get the instance.
        usage = System.currentTimeMillis() - lastUsed;
        if ((usage / 1000) > keepAlive) {
          if (instance != null) {
            LOGGER.info("Instance not used for more than {} seconds. Closing it now.", keepAlive);
            releaseInstance(instance);
            instance = null;
            handler.cancel(false);
            handler = null;
            executor.shutdown();
            executor = null;
          }
        }
      }
    }
  }

  protected abstract T getNewInstance();

  protected abstract void releaseInstance(T resource);
}
