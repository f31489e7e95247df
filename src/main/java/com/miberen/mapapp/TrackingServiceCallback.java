/*
 * Declares the callbacks a tracking service sends over a Binder, together with the stub that
 * receives them. TrackingCallbackStub.onTransact checks the interface token and reads the
 * arguments for the given code in the order the sender wrote them. It then calls the matching
 * abstract method and writes an empty success reply. ParcelHelper reads each object argument
 * behind an int flag, where zero means null.
 */
package com.miberen.mapapp;

import navigation.NavigationState;
import sensors.NetworkInfo2;
import sensors.GeoPoint;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Callback interface as returned by an service's communication binder.
 *
 */
public interface TrackingServiceCallback extends IInterface{
   void onLocation(Location loc, NetworkInfo2 netLoc, boolean inBgModus);
   void onLastLocation(Location loc, NetworkInfo2 netLoc);
   void onSegment(GeoPoint segment);
   void onPoint(NavigationState navPoint);
   void onProgress(int nSegmentPoints, int nSegments);
   void onDuration(long trkDuration);
   
   abstract class TrackingCallbackStub extends Binder implements TrackingServiceCallback {
       /**
        * Interface token that enforceInterface checks and that INTERFACE_TRANSACTION returns. The
        * sender must write this same string, or the call throws.
        */
       private static final String DESCRIPTOR = "com.miberen.mapapp.ITrackingServiceCallback";

       public TrackingCallbackStub() {
           // Registers this object under DESCRIPTOR, so queryLocalInterface with that string in
           // the same process returns it and calls skip parcelling.
           attachInterface(this, DESCRIPTOR);
       }

       public IBinder asBinder() {
           return this;
       }
       
       @Override
       public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {
        // Only codes in the user range carry the token. System codes such as INTERFACE_TRANSACTION
        // do not, so enforcing it for them would misread the parcel.
        if(code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION){
        	data.enforceInterface(DESCRIPTOR);
        }
        switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			// Reads a Location, then a NetworkInfo2, each behind a null flag, then an int where
			// any non-zero value means background mode. The sender must write them in this order.
			case 1:
				Location onLoc = ParcelHelper.readParcelable(data, Location.CREATOR);
				NetworkInfo2 ninfo = ParcelHelper.readParcelable(data, NetworkInfo2.CREATOR);
				boolean inBgModus = data.readInt() != 0;
				this.onLocation(onLoc, ninfo, inBgModus);
				reply.writeNoException();
				return true;
			case 2:
				Location lastLoc = ParcelHelper.readParcelable(data, Location.CREATOR);
				NetworkInfo2 lastNInfo = ParcelHelper.readParcelable(data, NetworkInfo2.CREATOR);
				this.onLastLocation(lastLoc, lastNInfo);
				reply.writeNoException();
				return true;
			case 3:
				GeoPoint onSegment = ParcelHelper.readParcelable(data, GeoPoint.CREATOR);
				this.onSegment(onSegment);
				reply.writeNoException();
				return true;
			case 4:
				NavigationState onPoint = ParcelHelper.readParcelable(data, NavigationState.CREATOR);
				this.onPoint(onPoint);
				reply.writeNoException();
				return true;
			case 5:
				int nSegPts = data.readInt();
				int nSeg = data.readInt();
				this.onProgress(nSegPts, nSeg);
				reply.writeNoException();
				return true;
			case 6:
				long duration = data.readLong();
				this.onDuration(duration);
				reply.writeNoException();
				return true;
		}
        return super.onTransact(code, data, reply, flags);
       }
   }
   
   abstract class ParcelHelper {
       /**
        * Read a {@link Parcelable} of type <code>T</code> from the given parcel.
        */
       static <T extends Parcelable> T readParcelable(Parcel source, Parcelable.Creator<T> creator) {
           return readNullable(source, creator);
       }

       /**
        * @see #readParcelable(Parcel, android.os.Parcelable.Creator)
        */
       private static <T> T readNullable(Parcel source, Parcelable.Creator<T> creator) {
           // A zero flag returns null without reading further; otherwise the creator consumes the
           // object that follows the flag.
           return (source.readInt() != 0) ? creator.createFromParcel(source) : null;
       }
   }
}
