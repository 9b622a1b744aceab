/*
 * Pairs an effect with an event; isNull is true unless both are set.
 */
package com.mirino.beans;

public class EEWrapper {
  public Effect effect;
  public Event event;

  public EEWrapper() {
    effect     = null;
    event      = null;
  }

  public boolean isNull() {
    return (null == event || null == effect);
  }
}
