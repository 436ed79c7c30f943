/*
 * Dagger factory for ContentUpdateNotifier, which takes no dependencies, so one shared factory
 * instance serves every create() call.
 */
package com.bribeno.signage.util;

import dagger.internal.Factory;

public final class ContentUpdateNotifier_Factory implements Factory<ContentUpdateNotifier> {
  @Override
  public ContentUpdateNotifier get() {
    // A fresh notifier is built on each call; only the factory is shared, not the notifier.
    return newInstance();
  }

  public static ContentUpdateNotifier_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ContentUpdateNotifier newInstance() {
    return new ContentUpdateNotifier();
  }

  private static final class InstanceHolder {
    private static final ContentUpdateNotifier_Factory INSTANCE = new ContentUpdateNotifier_Factory();
  }
}
