/*
 * Carries one callback across Binder in a single direction. Stub.asInterface wraps a listener
 * binder for the caller. The Proxy writes the interface token and the JSON string into a parcel
 * and sends it with FLAG_ONEWAY. On the receiving side, Stub.onTransact checks the token and
 * passes the string to handleEvent. Because the call is one-way, the sender gets no reply and
 * never sees an exception thrown by the receiver's handleEvent.
 */
package com.elrono.print.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface through which LinePrintService hands a JSON event to a bound client. Its one
 * method is sent one-way.
 */
public interface ILinePrintListener extends IInterface
{
	public static abstract class Stub extends Binder implements ILinePrintListener
	{
		private static final String DESCRIPTOR = "com.elrono.print.service.ILinePrintListener";
		static final int TRANSACTION_handleEvent = 1;

		public Stub()
		{
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns null for a null binder. A binder from this process that already implements the
		 * interface comes back as the object itself, so calls skip parceling; any other binder is
		 * wrapped in a new Proxy.
		 */
		public static ILinePrintListener asInterface(IBinder obj)
		{
			ILinePrintListener result = null;
			if (obj != null)
			{
				IInterface localIInterface = obj.queryLocalInterface(DESCRIPTOR);
				if (localIInterface != null && (localIInterface instanceof ILinePrintListener))
					result = (ILinePrintListener)localIInterface;
				else
					result = new Proxy(obj);
			}
			return result;
		}

		public IBinder asBinder()
		{
			return this;
		}

		private static class Proxy implements ILinePrintListener
		{
			private IBinder mRemote;

			Proxy(IBinder remote)
			{
				mRemote = remote;
			}

			public IBinder asBinder()
			{
				return mRemote;
			}

			public String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}

			public void handleEvent(String jsonEvent)
					throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(jsonEvent);
					// The reply parcel is null because FLAG_ONEWAY makes transact return without
					// waiting for the receiver to run handleEvent.
					mRemote.transact(TRANSACTION_handleEvent, _data, null, IBinder.FLAG_ONEWAY);
				}
				finally
				{
					_data.recycle();
				}
			}
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
		throws RemoteException
		{
			boolean isHandled = true;
			switch (code)
			{
				case IBinder.INTERFACE_TRANSACTION:
					reply.writeString(DESCRIPTOR);
					break;
				case TRANSACTION_handleEvent:
					data.enforceInterface(DESCRIPTOR);
					handleEvent(data.readString());
					break;

				default:
					isHandled = super.onTransact(code, data, reply, flags);
			}

			return isHandled;
		}
	}

	public abstract void handleEvent(String jsonEvent)
			throws RemoteException;
}
