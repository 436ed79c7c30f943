/*
 * Declares one method that takes a BootReceiver instance to inject into.
 */
package com.bribeno.signage.service;

public interface BootReceiver_GeneratedInjector {
  void injectBootReceiver(BootReceiver bootReceiver);
}
