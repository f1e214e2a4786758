package com.raldanor.common.messagebus;

/**
 * The message bus of one server.
 */
public class DefaultMessageBus implements MessageBus {
}
