package se.obvonia.android.events;

/**
 * Posted on EventBus when new program info has changed the validity of the server's resources.
 */
public class ResourceValidityUpdatedEvent {
}
