/*
 * Defines the Binder contract for running JSON-RPC requests and for registering event listeners.
 * Each Proxy call writes the interface token and its argument, makes a synchronous transact and
 * rereads any exception the service side reported. On the service side, Stub.onTransact checks the
 * token, calls the abstract method and writes a no-exception header before any result. The
 * listener methods send the listener's binder, which onTransact turns back into an
 * ILinePrintListener through that interface's Stub.asInterface.
 */
package com.elrono.print.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of LinePrintService: runs a JSON-RPC request and returns the response, and
 * keeps the listeners that receive print events.
 */
public interface ILinePrintService extends IInterface
{
	public static abstract class Stub extends Binder implements ILinePrintService
	{
		private static final String DESCRIPTOR = "com.elrono.print.service.ILinePrintService";
		static final int TRANSACTION_execute = 1;
		static final int TRANSACTION_addLinePrintListener = 2;
		static final int TRANSACTION_removeLinePrintListener = 3;

		public Stub()
		{
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * A binder from this process that already implements the interface is returned as is, so
		 * execute runs directly without parceling. A null binder gives null.
		 */
		public static ILinePrintService asInterface(IBinder obj)
		{
			ILinePrintService result = null;
			if (obj != null)
			{
				IInterface localIInterface = obj.queryLocalInterface(DESCRIPTOR);
				if (localIInterface != null && (localIInterface instanceof ILinePrintService))
					result = (ILinePrintService)localIInterface;
				else
					result = new Proxy(obj);
			}
			return result;
		}

		public IBinder asBinder()
		{
			return this;
		}

		private static class Proxy implements ILinePrintService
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

			public String execute(String jsonRequest)
					throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(jsonRequest);
					mRemote.transact(TRANSACTION_execute, _data, _reply, 0);
					// readException rethrows any exception the service side wrote into the reply.
					// It must come before readString, because that header precedes the response
					// string in the parcel.
					_reply.readException();
					return _reply.readString();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}

			public void addLinePrintListener(ILinePrintListener listener)
					throws RemoteException
			{
				sendListener(TRANSACTION_addLinePrintListener, listener);
			}

			public void removeLinePrintListener(ILinePrintListener listener)
					throws RemoteException
			{
				sendListener(TRANSACTION_removeLinePrintListener, listener);
			}

			private void sendListener(int code, ILinePrintListener listener)
					throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					// A null listener is sent as a null binder. onTransact then gets null back
					// from asInterface and passes that on to add or remove.
					_data.writeStrongBinder(listener != null ? listener.asBinder() : null);
					mRemote.transact(code, _data, _reply, 0);
					_reply.readException();
				}
				finally
				{
					_reply.recycle();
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
				case TRANSACTION_execute: {
					data.enforceInterface(DESCRIPTOR);
					String response = execute(data.readString());
					// The header is written before the response so that the order matches the
					// Proxy, which calls readException and then readString.
					reply.writeNoException();
					reply.writeString(response);
					break;
				}
				case TRANSACTION_addLinePrintListener:
					data.enforceInterface(DESCRIPTOR);
					// For a listener from another process, asInterface builds a new Proxy on each
					// call. Add and remove therefore receive different Proxy objects for the same
					// listener, with the binder behind them reached through asBinder.
					addLinePrintListener(ILinePrintListener.Stub.asInterface(data.readStrongBinder()));
					reply.writeNoException();
					break;
				case TRANSACTION_removeLinePrintListener:
					data.enforceInterface(DESCRIPTOR);
					removeLinePrintListener(ILinePrintListener.Stub.asInterface(data.readStrongBinder()));
					reply.writeNoException();
					break;

				default:
					isHandled = super.onTransact(code, data, reply, flags);
			}

			return isHandled;
		}
	}

	public abstract String execute(String jsonRequest)
			throws RemoteException;

	public abstract void addLinePrintListener(ILinePrintListener listener)
			throws RemoteException;

	public abstract void removeLinePrintListener(ILinePrintListener listener)
			throws RemoteException;
}
