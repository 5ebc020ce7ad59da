/*
 * Stand-in for the SDTP client library's message type, written from its callers in this project:
 * the access output config (DispatchEntity) names the type of the messages that the SDTP output
 * sends.
 */
package com.jalrorio.sdtp.entity;

/**
 * The type of an SDTP data message.
 */
public enum MessageType {
}
