/*
 * Turns ServiceClient events into state changes and listener calls on the handler's looper. what
 * selects the event. 1 and 7 deliver a TaskBase held in obj. 3, 4 and 5 report a ConnectionResult
 * built from the code in arg2 and a PendingIntent in obj. 6 reports a suspension with cause arg2.
 */
package app.service;

import android.app.PendingIntent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.android.gms.common.ConnectionResult;

/**
 * Runs the messages of one ServiceClient. arg1 is the generation the message was posted for; a
 * message from an older generation is dropped, and the task it carries delivers nothing.
 */
final class ClientHandler extends Handler {
    private final ServiceClient client;

    ClientHandler(ServiceClient client, Looper looper) {
        super(looper);
        this.client = client;
    }

    @Override
    public void handleMessage(Message msg) {
        // arg1 is compared with the client's current generation, and any mismatch counts as stale.
        if (msg.arg1 != client.generation.get()) {
            if (msg.obj instanceof TaskBase) {
                ((TaskBase) msg.obj).unregister();
                ((TaskBase) msg.obj).deliver();
            }
            return;
        }
        switch (msg.what) {
            case 1:
            case 7:
                ((TaskBase) msg.obj).deliver();
                return;
            case 4:
                // A failure outside the fallback tries the fallback binding when it can.
                if (client.canFallback() && client.isFallbackClassPresent()) {
                    client.resetState(3, null);
                    return;
                }
                // fall through
            case 5:
                // Cases 4 and 5 move to state 1 before reporting. For example, what 5 with arg2 of
                // 7 resets the state, then builds ConnectionResult(7, obj), passes it to
                // connectionProgress and records it.
                client.resetState(1, null);
                // fall through
            case 3:
                // Case 3 arrives here with the state unchanged; obj must be null or a
                // PendingIntent, or this cast throws.
                ConnectionResult result = new ConnectionResult(msg.arg2, (PendingIntent) msg.obj);
                client.connectionProgress.onConnectionResult(result);
                client.recordConnectionResult(result);
                return;
            case 6:
                // The state changes before the listener runs, so onConnectionSuspended already
                // sees state 5.
                client.resetState(5, null);
                client.getConnectionCallbacks().onConnectionSuspended(msg.arg2);
                client.recordFailure(msg.arg2);
                return;
            default:
                super.handleMessage(msg);
        }
    }
}
