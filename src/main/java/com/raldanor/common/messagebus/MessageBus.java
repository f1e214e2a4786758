package com.raldanor.common.messagebus;

/**
 * Carries the kernel's messages between its components.
 */
public interface MessageBus {
}
