/*
 * Binder contract for registering or unregistering an IJsonRpcServer under a domain string. Both
 * calls are synchronous: the Proxy writes the token, the domain and the server's binder, blocks
 * for the reply, and rethrows any exception the remote side recorded. registerService also returns
 * a server binder from the implementation, which is rebuilt with IJsonRpcServer.Stub.asInterface.
 * onTransact reads the fields in the order the Proxy writes them, so any change to one side must
 * be mirrored on the other.
 */
package com.elrono.webinterface;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface IJsonRpcRegistry extends IInterface
{
	/**
	 * The returned server may be null; a null binder in the reply comes back as null from
	 * asInterface.
	 */
	public abstract IJsonRpcServer registerService(String domain, IJsonRpcServer DomainSvc)
			throws RemoteException;

	public abstract void unregisterService(String domain, IJsonRpcServer DomainSvc)
			throws RemoteException;

	public static abstract class Stub extends Binder implements IJsonRpcRegistry
	{
		private static final String DESCRIPTOR = "com.elrono.webinterface.IJsonRpcRegistry";
		static final int TRANSACTION_registerService = 1;
		static final int TRANSACTION_unregisterService = 2;

		public Stub()
		{
			attachInterface(this, DESCRIPTOR);
		}

		public static IJsonRpcRegistry asInterface(IBinder obj)
		{
			IJsonRpcRegistry result = null;
			if (obj != null)
			{
				IInterface localIInterface = obj.queryLocalInterface(DESCRIPTOR);
				if (localIInterface != null && (localIInterface instanceof IJsonRpcRegistry))
					result = (IJsonRpcRegistry)localIInterface;
				else
					result = new Proxy(obj);
			}
			return result;
		}

		public IBinder asBinder()
		{
			return this;
		}

		private static class Proxy implements IJsonRpcRegistry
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

			public IJsonRpcServer registerService(String domain, IJsonRpcServer DomainSvc)
					throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				IJsonRpcServer _result = null;
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(domain);
					// A null server is sent as a null binder and reaches the implementation as
					// null.
					_data.writeStrongBinder(DomainSvc != null ? DomainSvc.asBinder() : null);
					// Flag 0 makes this a blocking call with a reply, unlike the one-way calls of
					// the other two interfaces.
					mRemote.transact(TRANSACTION_registerService, _data, _reply, 0);
					// Must run before the result is read: it consumes the header written by
					// writeNoException and throws if the remote side reported an exception.
					_reply.readException();
					_result = IJsonRpcServer.Stub.asInterface(_reply.readStrongBinder());
				}
				finally
				{
					// Both parcels are recycled in finally, including when transact or
					// readException throws.
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public void unregisterService(String domain, IJsonRpcServer DomainSvc)
					throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(domain);
					_data.writeStrongBinder(DomainSvc != null ? DomainSvc.asBinder() : null);
					mRemote.transact(TRANSACTION_unregisterService, _data, _reply, 0);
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
				// The braces give each case its own scope, so both cases can declare domain and
				// domainsvc.
				case TRANSACTION_registerService: {
					// enforceInterface throws when the caller's token differs from DESCRIPTOR, so
					// the arguments are never read in that case.
					data.enforceInterface(DESCRIPTOR);
					String domain = data.readString();
					IJsonRpcServer domainsvc = IJsonRpcServer.Stub.asInterface(data.readStrongBinder());
					IJsonRpcServer eventSvc = registerService(domain, domainsvc);
					// The no-exception header is written before the binder because the Proxy reads
					// it first.
					reply.writeNoException();
					reply.writeStrongBinder(eventSvc != null ? eventSvc.asBinder() : null);
					break;
				}
				case TRANSACTION_unregisterService: {
					data.enforceInterface(DESCRIPTOR);
					String domain = data.readString();
					IJsonRpcServer domainsvc = IJsonRpcServer.Stub.asInterface(data.readStrongBinder());
					unregisterService(domain, domainsvc);
					reply.writeNoException();
					break;
				}

				default:
					isHandled = super.onTransact(code, data, reply, flags);
			}

			return isHandled;
		}
	}
}
