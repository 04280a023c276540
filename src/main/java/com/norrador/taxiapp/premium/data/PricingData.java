/*
 * Holds one fleet's rate card, with drop charge, per-mile rate, time rate and a distance/time
 * setting. It is built from a server JSON object by parseData, passed between components as a
 * Parcelable, and sorted by fleet id. getCarType and getRatesText turn the fields into display
 * text. The Parcel constructor and writeToParcel must keep the same field order.
 */
package com.norrador.taxiapp.premium.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.norrador.taxiapp.premtest.Common;

import java.util.Locale;

import org.json.JSONObject;

public class PricingData implements Parcelable, Comparable<PricingData> {

	//region Private Data

	private static final String JSON_FLEET_ID = "FleetId";
	private static final String JSON_DROP_CHARGE = "DropCharge";
	private static final String JSON_MILE_RATE = "MileRate";
	private static final String JSON_TIME_RATE = "TimeRate";
    private static final String JSON_DIST_TIME_SETTING = "DistanceTimeSetting";

	public static final Parcelable.Creator<PricingData> CREATOR = new Parcelable.Creator<PricingData>() {
		public PricingData createFromParcel(Parcel in) {
			return new PricingData(in);
		}

		public PricingData[] newArray(int size) {
			return new PricingData[size];
		}
	};

	public String FleetId;
	public float DropCharge;
	public float MileRate;
	public float TimeRate;
    public int DistanceTimeSetting;

	//endregion Private Data

	//region Setup

	private PricingData(Parcel in) {
		try {
			FleetId = in.readString();
			DropCharge = in.readFloat();
			MileRate = in.readFloat();
			TimeRate = in.readFloat();
            DistanceTimeSetting = in.readInt();
		} catch (Exception e) {
			Common.logError(e, "PricingData(Parcel)");
		}
	}

	private PricingData() {

	}

    /**
     * Returns null when the fleet id is "P", so callers must skip null results. A missing FleetId
     * becomes "" through optString, and missing rates or a missing setting become 0.
     */
    public static PricingData parseData(JSONObject obj) {
		PricingData info = new PricingData();

        info.FleetId = obj.optString(JSON_FLEET_ID);
        if (info.FleetId.equals("P")) {
        	info = null;
        } else {
			info.DropCharge = (float) obj.optDouble(JSON_DROP_CHARGE, 0);
			info.MileRate = (float) obj.optDouble(JSON_MILE_RATE, 0);
			info.TimeRate = (float) obj.optDouble(JSON_TIME_RATE, 0);
			info.DistanceTimeSetting = obj.optInt(JSON_DIST_TIME_SETTING);
		}

        return info;
    }

	//endregion Setup

	//region Parcelable Implentation

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		try {
			dest.writeString(FleetId);
			dest.writeFloat(DropCharge);
			dest.writeFloat(MileRate);
			dest.writeFloat(TimeRate);
            dest.writeInt(DistanceTimeSetting);
		} catch (Exception e) {
			Common.logError(e, "PricingData.writeToParcel");
		}
	}

	//endregion Parcelable Implentation

	//region Comparable Implementation

	@Override
	public int compareTo(PricingData another) {
		// Orders by fleet id ignoring case, so "r" and "R" compare equal.
		return this.FleetId.compareToIgnoreCase(another.FleetId);
	}

	//endregion Comparable Implementation

	//region Getter Functions

	public String getCarType() {
		// Fleet ids not listed here give an empty string.
		String carType = "";

		if ((FleetId.equals("R") || (FleetId.equals("B")))) {
			carType = "Taxi";
		} else if (FleetId.equals("P")) {
			carType = "Sedan";
		} else if (FleetId.equals("K")) {
			carType = "Black";
		}

		return carType;
	}

	public String getRatesText() {
		String rate = "";
		// A setting of 1 joins the two rates with "&", and any other value uses "or". The time
		// rate is divided by 60, so MileRate 2.5 and TimeRate 30 give "$2.50 & $0.50".
		if(DistanceTimeSetting==1){
			rate = String.format(Locale.US, "$%.2f & $%.2f", this.MileRate, this.TimeRate / 60.0f);
		} else {
			rate = String.format(Locale.US, "$%.2f or $%.2f", this.MileRate, this.TimeRate / 60.0f);
		}

		return rate;
	}

	//endregion Getter Functions

}
