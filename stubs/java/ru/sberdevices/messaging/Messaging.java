/*
 * Stand-in for a device vendor SDK (ru.sberdevices, not served). This build runs on no such
 * device: it answers "not a Sber device" and sends nothing.
 */
package ru.sberdevices.messaging;

public interface Messaging {
    void sendAction(MessageName name, Payload payload, StateLevel level, ServerActionMode mode);
}
