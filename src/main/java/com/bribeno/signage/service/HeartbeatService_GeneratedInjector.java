/*
 * Declares one method that takes a HeartbeatService instance to inject into.
 */
package com.bribeno.signage.service;

public interface HeartbeatService_GeneratedInjector {
  void injectHeartbeatService(HeartbeatService heartbeatService);
}
