/*
 * Stand-in for a device vendor SDK (ru.sberdevices, not served). This build runs on no such
 * device: it answers "not a Sber device" and sends nothing.
 */
package ru.sberdevices.messaging;

/** A JSON text sent with an action. */
public final class Payload {
    private final String data;

    public Payload(String data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return data;
    }
}
