/*
 * A task joins its client's pending-task list when built and leaves it in deliver, taking that
 * list's lock each time, while the task's own lock guards only the listener field.
 */
package app.service;

/**
 * A result waiting on the client's handler. It stays in the client's pending tasks until it is
 * delivered; once unregistered it delivers nothing.
 */
abstract class TaskBase {
    private final ServiceClient client;
    private Object listener;

    TaskBase(ServiceClient client, Object listener) {
        this.client = client;
        this.listener = listener;
        synchronized (client.getPendingTasks()) {
            client.getPendingTasks().add(this);
        }
    }

    protected abstract void deliverResult(Object listener);

    /** Hands the result to the listener, if it is still registered, and leaves the pending tasks. */
    final void deliver() {
        Object current;
        // deliverResult runs outside this lock, so unregister never waits on a delivery in
        // progress.
        synchronized (this) {
            current = listener;
        }
        if (current != null) {
            deliverResult(current);
        }
        // Clearing the listener here means a repeated deliver call hands nothing on.
        unregister();
        synchronized (client.getPendingTasks()) {
            client.getPendingTasks().remove(this);
        }
    }

    final void unregister() {
        synchronized (this) {
            listener = null;
        }
    }
}
