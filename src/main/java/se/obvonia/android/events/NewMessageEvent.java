/*
 * Carries the stored push message's title to EventBus subscribers.
 */
package se.obvonia.android.events;

/**
 * Posted on EventBus when a push message has been stored.
 */
public class NewMessageEvent {

    public final String title;

    public NewMessageEvent(String title) {
        this.title = title;
    }
}
