/*
 * Stand-in for a device vendor SDK (ru.sberdevices, not served). This build runs on no such
 * device: it answers "not a Sber device" and sends nothing.
 */
package ru.sberdevices.common.coroutines;

public class CoroutineDispatchers {
    public static final class Default {
    }

    public static final Default Default_2 = new Default();
}
