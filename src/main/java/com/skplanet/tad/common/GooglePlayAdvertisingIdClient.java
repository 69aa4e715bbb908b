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

/**
 * Reads the advertising ID by binding to the Google Play services identifier service directly and
 * speaking its binder protocol, with no client library.
 */
public class GooglePlayAdvertisingIdClient
{


	    public static AdvertisingIdInfo getAdvertisingIdInfo(Context context )
	    {
	        try
	        {
	        	com.skplanet.tad.common.Logger.debug("GooglePlayAdvertisingIdClient getAdvertisingIdInfo()");
	            // The call below blocks until the service connects, so running it on the main
	            // thread could stall the UI; it is refused up front instead.
	            if(Looper.myLooper() == Looper.getMainLooper())
	            {
	                throw new IllegalStateException("Cannot be called from the main thread");
	            }
	            try
	            {
	                 PackageManager pm = context.getPackageManager();
	                 // Throws PackageManager.NameNotFoundException when the Play Store package is
	                 // absent, which ends the lookup before any bind is tried.
	                 pm.getPackageInfo("com.android.vending", 0);
	            }
	            catch(Exception exception)
	            {
	                throw exception;
	            }
	            IdServiceConnection idserviceconnection = new IdServiceConnection();
	            Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
	            intent.setPackage("com.google.android.gms");
	              // Flag 1 is Context.BIND_AUTO_CREATE, so the service is started if it is not
	              // already running.
	              boolean gpbound = context.bindService(intent, idserviceconnection, 1);
	              if(gpbound)
	                try
	                {
		                  // takeBinder blocks with no timeout until onServiceConnected delivers
		                  // the binder.
		                  IdServiceProxy idserviceinterface = new IdServiceProxy(idserviceconnection.takeBinder());
		                  // The second value is the boolean the service returns to transaction 2,
		                  // which is sent with the flag set to true.
		                  return new AdvertisingIdInfo(idserviceinterface.getId(), idserviceinterface.setLimitAdTracking(true));
	                }
	                catch(Exception exception1)
	                {
	                    throw exception1;
	                }
	                finally
	                {
	                   // Runs on success and on failure alike, so the binding never outlives this
	                   // call.
	                   context.unbindService(idserviceconnection);
	                }
	            // Reached only when bindService returned false.
	            throw new IOException("Google Play connection failed");
	        }
	        catch(Throwable throwable)
	        {
	            // Lets checked exceptions escape a method that declares none, without wrapping
	            // them.
	            throw rethrow(throwable);
	        }
	    }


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

		        AdvertisingIdInfo(String s, boolean flag)
		        {
		            advertisingId = s;
		            limitAdTracking = flag;
		        }
	    }

	    @SuppressWarnings("unused")
		private static final class IdServiceConnection
	        implements ServiceConnection
	    {
		        boolean consumed = false;
		        /**
		         * Capacity 1: a single binder is handed over from the connection callback to the
		         * waiting caller.
		         */
		        private final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<IBinder>(1);

			    public IBinder takeBinder()
			        throws InterruptedException
			    {
			        // The binder can be taken only once; a second call throws.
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
		            	binderQueue.put(service);
		            }
		            catch(InterruptedException interruptedexception) { }
		        }


		        @Override
		        public void onServiceDisconnected(ComponentName componentname)
		        {
		        }

	    }
	    @SuppressWarnings("unused")
		private static final class IdServiceProxy
		        implements IInterface
		    {

		        public String getId()
		            throws RemoteException
		        {
		            Parcel parcel = Parcel.obtain();
		            Parcel parcel1 = Parcel.obtain();
		            try
		            {
		                parcel.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
		                // Transaction code 1 returns the ID string; the token written above has to
		                // match the service's descriptor or the call is rejected.
		                remote.transact(1, parcel, parcel1, 0);
		                // Rethrows any exception the service wrote into the reply before the
		                // result is read.
		                parcel1.readException();
		                return parcel1.readString();
		            }
		            finally
		            {
		                parcel1.recycle();
		                parcel.recycle();
		            }
		        }


		        /*
		         * Sends transaction 2 with the given flag and returns the
		         * boolean the service replies with.
		         */
		        public boolean setLimitAdTracking(boolean optout)
			            throws RemoteException
			    {
			            Parcel parcel = Parcel.obtain();
			            Parcel parcel1 = Parcel.obtain();
			            try
			            {
			                parcel.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
			                int limitoptout = 0;
			                if(optout)
			                	limitoptout = 1;
			                parcel.writeInt(limitoptout);

			                remote.transact(2, parcel, parcel1, 0);
			                parcel1.readException();
			                // Any non-zero reply counts as true.
			                return parcel1.readInt() != 0;
			            }
			            finally
			            {
			                parcel1.recycle();
			                parcel.recycle();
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
	     * T is inferred as RuntimeException at the call site, so the checked-exception rule is
	     * skipped; the return type only lets callers write "throw rethrow(...)".
	     */
	    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable)
	        throws T
	    {
	        throw (T) throwable;
	        
	    }

}
