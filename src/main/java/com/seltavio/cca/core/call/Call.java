package com.seltavio.cca.core.call;

import android.os.Parcel;
import android.os.Parcelable;

import com.seltavio.cca.core.input.TelephoneNumber;

import unnamed.AppContext;


/**
 * A call as the blocking and caller-ID code sees it, whichever way the phone reported it. It
 * travels in intents, so it keeps the number as text. The id is the in-call service's GsmCall id,
 * or empty when the call came from a phone-state broadcast.
 */
public class Call implements Parcelable {

	public final String id;
	public final String number;
	public final boolean incoming;
	public final long timestamp;

	public Call(String id, String number, boolean incoming) {
		this(id, number, incoming, System.currentTimeMillis());
	}

	private Call(String id, String number, boolean incoming, long timestamp) {
		this.id = id == null ? "" : id;
		this.number = number == null ? "" : number;
		this.incoming = incoming;
		this.timestamp = timestamp;
	}

	public TelephoneNumber getNumber() {
		return AppContext.numberParser.parse(number);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(number);
		dest.writeInt(incoming ? 1 : 0);
		dest.writeLong(timestamp);
	}

	public static final Creator<Call> CREATOR = new Creator<Call>() {
		@Override
		public Call createFromParcel(Parcel source) {
			return new Call(source.readString(), source.readString(), source.readInt() != 0, source.readLong());
		}

		@Override
		public Call[] newArray(int size) {
			return new Call[size];
		}
	};
}
