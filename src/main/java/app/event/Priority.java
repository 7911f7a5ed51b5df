/*
 * Event priority levels; the enum has one level, VERY_LOW.
 */
package app.event;

public enum Priority {
    VERY_LOW
}
