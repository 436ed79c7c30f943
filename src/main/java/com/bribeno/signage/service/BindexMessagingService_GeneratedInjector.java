/*
 * Declares one method that takes a BindexMessagingService instance to inject into.
 */
package com.bribeno.signage.service;

public interface BindexMessagingService_GeneratedInjector {
  void injectBindexMessagingService(BindexMessagingService bindexMessagingService);
}
