// Stand-in for Google Play services' GoogleApiClient (not served by any registry here): a client that connects on this device without Play services or the network.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * connect() always succeeds: the connection is made on this device, so onConnected reaches every
 * ConnectionCallbacks on the main thread after the calling code has returned, as with the real
 * client. disconnect() drops the connection at once; a connect still pending is then not reported.
 */
public class GoogleApiClient {

    private static final int DISCONNECTED = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;

    private final Context context;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int state = DISCONNECTED;
    /** Bumped by every connect and disconnect, so a stale pending connect is recognised. */
    private int generation;

    private GoogleApiClient(Builder builder) {
        this.context = builder.context;
        this.connectionCallbacks = new ArrayList<>(builder.connectionCallbacks);
    }

    /** The context the client was built with (the sign-in APIs read the local account through it). */
    public Context getContext() {
        return context;
    }

    public void connect() {
        if (state != DISCONNECTED) {
            return;
        }
        state = CONNECTING;
        final int myGeneration = ++generation;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (state != CONNECTING || generation != myGeneration) {
                    return;
                }
                state = CONNECTED;
                for (ConnectionCallbacks callbacks : new ArrayList<>(connectionCallbacks)) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        state = DISCONNECTED;
        generation++;
    }

    public boolean isConnected() {
        return state == CONNECTED;
    }

    public boolean isConnecting() {
        return state == CONNECTING;
    }

    /** Builds a client for the APIs and scopes added to it. */
    public static final class Builder {
        private final Context context;
        private final Set<Api<?>> apis = new LinkedHashSet<>();
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();

        public Builder(Context context) {
            if (context == null) {
                throw new NullPointerException("context must not be null");
            }
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder addApi(Api<? extends Api.ApiOptions> api) {
            apis.add(api);
            return this;
        }

        /** Scopes are granted to the local account as asked. */
        public Builder addScope(Scope scope) {
            if (scope == null) {
                throw new NullPointerException("scope must not be null");
            }
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        /** Accepted; a connection made on this device does not fail, so it is never called. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            if (listener == null) {
                throw new NullPointerException("listener must not be null");
            }
            return this;
        }

        public GoogleApiClient build() {
            if (apis.isEmpty()) {
                throw new IllegalStateException("Must call addApi() to add at least one API");
            }
            return new GoogleApiClient(this);
        }
    }

    /** Told when the client has connected, or lost its connection. */
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    /** Told when a connection attempt fails. */
    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
