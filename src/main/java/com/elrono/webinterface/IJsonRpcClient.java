/*
 * Binder plumbing for a single one-way call that carries a JSON response string. Stub.asInterface
 * gives callers either the implementing object itself, when it lives in the same process, or a
 * Proxy that writes the string into a parcel and transacts. On the receiving side, onTransact
 * checks the interface token, reads the string back and calls the subclass's sendResponse.
 */
package com.elrono.webinterface;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IJsonRpcClient extends IInterface
{
	public static abstract class Stub extends Binder implements IJsonRpcClient
	{
		private static final String DESCRIPTOR = "com.elrono.webinterface.IJsonRpcClient";
		/**
		 * Proxy and onTransact must use the same code value for the call to be dispatched.
		 */
		static final int TRANSACTION_sendResponse = 1;

		public Stub()
		{
			// Registering under DESCRIPTOR makes queryLocalInterface return this object, so
			// asInterface skips the Proxy in-process.
			attachInterface(this, DESCRIPTOR);
		}

		public static IJsonRpcClient asInterface(IBinder obj)
		{
			IJsonRpcClient result = null;
			if (obj != null)
			{
				IInterface localIInterface = obj.queryLocalInterface(DESCRIPTOR);
				// A remote binder yields null from queryLocalInterface and is wrapped in a Proxy;
				// a null binder returns null from asInterface.
				if (localIInterface != null && (localIInterface instanceof IJsonRpcClient))
					result = (IJsonRpcClient)localIInterface;
				else
					result = new IJsonRpcClient.Stub.Proxy(obj);
			}
			return result;
		}

		public IBinder asBinder()
		{
			return this;
		}

		private static class Proxy implements IJsonRpcClient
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

			public void sendResponse(String jsonResponse)
					throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try
				{
					// The token goes first because onTransact calls enforceInterface before it
					// reads the string.
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(jsonResponse);
					// FLAG_ONEWAY: the call returns without waiting, and exceptions thrown by the
					// receiver never reach the caller.
					mRemote.transact(TRANSACTION_sendResponse, _data, null, IBinder.FLAG_ONEWAY);
				}
				finally
				{
					// Recycling in finally returns the parcel to the pool even when transact
					// throws.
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
				case TRANSACTION_sendResponse:
					data.enforceInterface(DESCRIPTOR);
					String jsonResponse = data.readString();
					sendResponse(jsonResponse);

					break;

				default:
					// Codes not handled here go to Binder, which deals with framework codes and
					// returns false otherwise.
					isHandled = super.onTransact(code, data, reply, flags);
			}

			return isHandled;
		}
	}

	/**
	 * The string may be null, since writeString and readString carry null through.
	 */
	public abstract void sendResponse(String jsonResponse)
			throws RemoteException;
}
