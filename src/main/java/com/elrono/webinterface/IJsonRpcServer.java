/*
 * Binder contract for delivering a JSON request string together with an IJsonRpcClient handle. The
 * Proxy sends both in one one-way transaction, so sendRequest returns before the server handles
 * the request and nothing comes back in a reply. Any result has to travel in a separate call, such
 * as sendResponse on the passed client. onTransact reads the two fields in the written order,
 * turns the binder back into an IJsonRpcClient and calls the implementation.
 */
package com.elrono.webinterface;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IJsonRpcServer extends IInterface
{
	public static abstract class Stub extends Binder implements IJsonRpcServer
	{
		private static final String DESCRIPTOR = "com.elrono.webinterface.IJsonRpcServer";
		static final int TRANSACTION_sendRequest = 1;

		public Stub()
		{
			attachInterface(this, DESCRIPTOR);
		}

			/**
			 * A null binder gives null; a binder from another process gives a Proxy; a binder in
			 * the same process gives the object itself.
			 */
			public static IJsonRpcServer asInterface(IBinder obj)
			{
				IJsonRpcServer result = null;
				if (obj != null)
				{
					IInterface localIInterface = obj.queryLocalInterface(DESCRIPTOR);
					if (localIInterface != null && (localIInterface instanceof IJsonRpcServer))
						result = (IJsonRpcServer)localIInterface;
					else
						result = new Proxy(obj);
				}
				return result;
			}

		public IBinder asBinder()
		{
			return this;
		}

		private static class Proxy implements IJsonRpcServer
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

			public void sendRequest(String jsonRequest, IJsonRpcClient clientSvc)
					throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(jsonRequest);
					// A null client is sent as a null binder and reaches sendRequest as null, so
					// implementations see null in that case.
					_data.writeStrongBinder(clientSvc != null ? clientSvc.asBinder() : null);
					// One-way call: no reply parcel, nothing is returned, and remote
					// exceptions are not propagated to the caller.
					mRemote.transact(TRANSACTION_sendRequest, _data, null, IBinder.FLAG_ONEWAY);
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
				case TRANSACTION_sendRequest:
					data.enforceInterface(DESCRIPTOR);
					String jsonRequest = data.readString();
					// A client from another process becomes a Proxy here, so calling sendResponse
					// on it goes back across binder.
					IJsonRpcClient clientSvc = IJsonRpcClient.Stub.asInterface(data.readStrongBinder());
					sendRequest(jsonRequest, clientSvc);
					break;

				default:
					isHandled = super.onTransact(code, data, reply, flags);
			}

			return isHandled;
		}
	}

	public abstract void sendRequest(String jsonRequest, IJsonRpcClient clientSvc)
			throws RemoteException;
}
