package com.google.android.gms.ads.identifier;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.UUID;

/**
 * Stand-in for Google Play services' advertising-id service (action
 * "com.google.android.gms.ads.identifier.service.START"), as GooglePlayAdvertisingIdClient binds to it:
 * transaction 1 answers this install's advertising id, transaction 2 whether ad tracking is limited (no).
 * The tests and the start command register it for bindService.
 */
public class AdvertisingIdBinder extends Binder {
	public static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
	private static final String ID = UUID.randomUUID().toString();

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		if (code != 1 && code != 2) return super.onTransact(code, data, reply, flags);
		data.enforceInterface(DESCRIPTOR);
		reply.writeNoException();
		if (code == 1) {
			reply.writeString(ID);
		} else {
			data.readInt();
			// Always not limited; the real service reports the user's setting.
			reply.writeInt(0);
		}
		return true;
	}
}
