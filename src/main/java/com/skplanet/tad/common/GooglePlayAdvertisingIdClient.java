/*
 * Reads the advertising identifier and limit-ad-tracking flag by binding to the Google Play
 * services identifier service and calling it over raw Binder transactions. getAdvertisingIdInfo
 * refuses the main thread, checks that the Play Store package is installed and binds to the
 * service. It then blocks in IdServiceConnection.takeBinder until onServiceConnected hands the
 * binder over through a one-slot queue. IdServiceProxy wraps that binder and sends transaction
 * codes 1 and 2, whose replies fill an immutable AdvertisingIdInfo, and the service is unbound in
 * a finally block. Every failure, checked or not, leaves through rethrow.
 */
package com.skplanet.tad.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

public class GooglePlayAdvertisingIdClient
{


	    public static AdvertisingIdInfo getAdvertisingIdInfo(Context context )
	    {
	        try
	        {
	        	com.skplanet.tad.common.Logger.debug("GooglePlayAdvertisingIdClient getAdvertisingIdInfo()");
	            // takeBinder waits for onServiceConnected, which Android delivers on the main
	            // thread, so blocking that thread here would wait forever.
	            if(Looper.myLooper() == Looper.getMainLooper())
	            {
	                throw new IllegalStateException("Cannot be called from the main thread");
	            }
	            try
	            {
	                 PackageManager pm = context.getPackageManager();
	                 // getPackageInfo throws NameNotFoundException when the package is absent; the
	                 // catch passes it on unchanged to the outer handler.
	                 pm.getPackageInfo("com.android.vending", 0);
	            }
	            catch(Exception exception)
	            {
	                throw exception;
	            }
	            IdServiceConnection connection = new IdServiceConnection();
	            Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
	            intent.setPackage("com.google.android.gms");
	              // The service is started if it is not already running.
	              boolean gpbound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
	              // This if governs only the try statement, so a false result from bindService
	              // skips straight to the IOException below, and unbinding happens only after a
	              // successful bind.
	              if(gpbound)
	                try
	                {
		                  IdServiceProxy idService = new IdServiceProxy(connection.takeBinder());
		                  // Both calls use the same binder in order: transaction 1 for the id,
		                  // then transaction 2 with the flag true sent as 1.
		                  return new AdvertisingIdInfo(idService.getId(), idService.isLimitAdTrackingEnabled(true));
	                }
	                catch(Exception exception)
	                {
	                    throw exception;
	                }
	                finally
	                {
	                   context.unbindService(connection);
	                }
	            throw new IOException("Google Play connection failed");
	        }
	        catch(Throwable throwable)
	        {
	            // rethrow always throws, so this throw statement only tells the compiler that the
	            // method cannot fall through.
	            throw rethrow(throwable);
	        }
	    }


		/**
		 * Immutable result holder; its constructor is package-private, so outside code can read
		 * one but not build one.
		 */
		public static final class AdvertisingIdInfo
	    {

		        public String getAdvertisingId()
		        {
		            return advertisingId;
		        }

		        public boolean isLimitAdTracking()
		        {
		            return limitAdTracking;
		        }

		        private final String advertisingId;
		        private final boolean limitAdTracking;

		        AdvertisingIdInfo(String advertisingId, boolean limitAdTracking)
		        {
		            this.advertisingId = advertisingId;
		            this.limitAdTracking = limitAdTracking;
		        }
	    }

	    @SuppressWarnings("unused")
		private static final class IdServiceConnection
	        implements ServiceConnection
	    {
		        /**
		         * Allows one takeBinder call per connection; a second call throws
		         * IllegalStateException instead of blocking on an empty queue.
		         */
		        boolean consumed = false;
		        /**
		         * Capacity 1: take blocks until the service callback puts the binder, which is how
		         * the calling thread waits for the bind to finish.
		         */
		        private final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<IBinder>(1);

			    public IBinder takeBinder()
			        throws InterruptedException
			    {
			        if(consumed)
			        {
			            throw new IllegalStateException();
			        } else
			        {
			        	consumed = true;
			            return binderQueue.take();
			        }
			    }
			    
		        @Override
		        public void onServiceConnected(ComponentName name, IBinder service)
		        {
		            try
		            {
		            	// If a binder is already waiting, put blocks until it is taken; an
		            	// interrupt drops the binder silently.
		            	binderQueue.put(service);
		            }
		            catch(InterruptedException e) { }
		        }


		        @Override
		        public void onServiceDisconnected(ComponentName name)
		        {
		        }

	    }
	    @SuppressWarnings("unused")
		private static final class IdServiceProxy
		        implements IInterface
		    {

		        /**
		         * Writes the service interface token, sends transaction 1 synchronously, lets
		         * readException rethrow any error the service reported, then reads the id string;
		         * both parcels are recycled even on failure.
		         */
		        public String getId()
		            throws RemoteException
		        {
		            Parcel data = Parcel.obtain();
		            Parcel reply = Parcel.obtain();
		            try
		            {
		                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
		                remote.transact(1, data, reply, 0);
		                reply.readException();
		                return reply.readString();
		            }
		            finally
		            {
		                reply.recycle();
		                data.recycle();
		            }
		        }


		        /*
		         * Sends transaction 2 with the given flag and returns the
		         * boolean the service replies with.
		         */
		        public boolean isLimitAdTrackingEnabled(boolean optout)
			            throws RemoteException
			    {
			            Parcel data = Parcel.obtain();
			            Parcel reply = Parcel.obtain();
			            try
			            {
			                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
			                // The flag travels as an int, 1 for true and 0 for false, and the
			                // reply int becomes a boolean by testing for nonzero.
			                int limitoptout = 0;
			                if(optout)
			                	limitoptout = 1;
			                data.writeInt(limitoptout);

			                remote.transact(2, data, reply, 0);
			                reply.readException();
			                return reply.readInt() != 0;
			            }
			            finally
			            {
			                reply.recycle();
			                data.recycle();
			            }
			        }
			
				@Override
				public IBinder asBinder()
				    {
				        return remote;
				    }
				
				
			    private IBinder remote;
			    public IdServiceProxy(IBinder iBinder)
			    {
			        remote = iBinder;
			    }
			    
		    }
	    /**
	     * Because T is erased, the cast is unchecked and the throwable is thrown as is, so checked
	     * exceptions escape methods that do not declare them; the RuntimeException return type
	     * lets callers write throw rethrow(t).
	     */
	    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable)
	        throws T
	    {
	        throw (T) throwable;
	        
	    }

}
