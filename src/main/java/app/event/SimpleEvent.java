/*
 * An Event whose three getters return the code, payload and priority fixed at construction. The
 * constructor checks none of them, so any of the three may be null.
 */
package app.event;

/**
 * An event that holds the values it is given.
 */
public class SimpleEvent extends Event {
    /**
     * Integer rather than int, so an event can have no code (null).
     */
    private final Integer code;
    private final Object payload;
    private final Priority priority;

    public SimpleEvent(Integer code, Object payload, Priority priority) {
        this.code = code;
        this.payload = payload;
        this.priority = priority;
    }

    @Override
    public Integer getCode() {
        return code;
    }

    @Override
    public Object getPayload() {
        return payload;
    }

    @Override
    public Priority getPriority() {
        return priority;
    }
}
