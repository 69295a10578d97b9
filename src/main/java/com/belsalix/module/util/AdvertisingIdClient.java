/*
 * Gets the advertising id by binding to Google Play services' advertising-id service and making
 * one raw Binder transaction. getGoogleAdId binds, then waits on a latch that the
 * ServiceConnection counts down when the binder arrives. It then sends the request parcel, reads
 * the id from the reply, and unbinds in a finally block.
 */
package com.belsalix.module.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Reads the Google advertising id from Google Play services' advertising-id service. Blocks until
 * the service answers, so it must not run on the main thread (the connection is reported there).
 */
public class AdvertisingIdClient {

    /**
     * Throws when Google Play services cannot be bound, does not connect within 10 seconds or
     * connects without a binder.
     */
    public static String getGoogleAdId(Context context) throws Exception {
        // A one-element array lets the anonymous connection hand the binder out; the latch's
        // countDown and await make the write visible to the waiting thread.
        final IBinder[] binder = new IBinder[1];
        final CountDownLatch connected = new CountDownLatch(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder[0] = service;
                connected.countDown();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        // bindService returns false when the service cannot be bound, for example where Google
        // Play services is absent.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IOException("Google Play services not available");
        }
        try {
            if (!connected.await(10, TimeUnit.SECONDS) || binder[0] == null) {
                throw new IOException("Advertising id service not connected");
            }
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                // The interface token must come first in the request so the remote side accepts
                // the transaction.
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                // transaction 1: getId()
                binder[0].transact(1, data, reply, 0);
                // readException rethrows any exception the remote side wrote into the reply before
                // the id string is read.
                reply.readException();
                return reply.readString();
            } finally {
                // Both parcels go back to the pool whether or not the transaction threw.
                reply.recycle();
                data.recycle();
            }
        } finally {
            // Unbinds whether the wait timed out, the transaction failed or the id was read, so
            // the connection never outlives the call.
            context.unbindService(connection);
        }
    }
}
