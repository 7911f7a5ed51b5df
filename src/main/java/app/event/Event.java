/*
 * Abstract event with code, payload and priority; of wraps a payload at VERY_LOW priority.
 */
package app.event;

public abstract class Event {
    public static Event of(Object payload) {
        return new SimpleEvent(null, payload, Priority.VERY_LOW);
    }

    public abstract Integer getCode();

    public abstract Object getPayload();

    public abstract Priority getPriority();
}
