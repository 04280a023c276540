/*
 * Keeps a ride's fare, tip, fee, coupon discount and total, and passes them between components as
 * a Parcelable. Callers set the fare, the tip or a tip percent, the fee and the coupon, then call
 * updateTotal to recompute the discount and total. The getters return what was last computed. The
 * coupon travels in the parcel as JSON text and is rebuilt through CouponData.parseData.
 */
package com.norrador.taxiapp.premium.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.norrador.taxiapp.premtest.Common;

import org.json.JSONObject;

public class PaymentInfo implements Parcelable {

	public static final Parcelable.Creator<PaymentInfo> CREATOR = new Parcelable.Creator<PaymentInfo>() {
		public PaymentInfo createFromParcel(Parcel in) {
	        return new PaymentInfo(in);
	    }

	    public PaymentInfo[] newArray(int size) {
	        return new PaymentInfo[size];
	    }
	};

	//region Private Data

	private double _fare;
	private double _tip;
	private double _fee;
	private double _discount;
	private double _total;
	private CouponData _coupon;

	//endregion Private Data

	//region Setup

	private PaymentInfo(Parcel in) {
		try {
			_fare = in.readDouble();
			_tip = in.readDouble();
			_fee = in.readDouble();
			_discount = in.readDouble();
			_total = in.readDouble();

			// If reading or parsing the coupon throws, the error is logged and the coupon stays
			// null.
			String temp = in.readString();
			if (temp.length() > 0) {
				_coupon = CouponData.parseData(new JSONObject(temp));
			} else {
				_coupon = null;
			}
		} catch (Exception e) {
			Common.logError(e, "PaymentInfo(Parcel)");
	    }
	}

	public PaymentInfo() {
		_fare = 0;
		_tip = 0;
		_fee = 0;
		_discount = 0;
		_total = 0;
		_coupon = null;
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
			dest.writeDouble(_fare);
			dest.writeDouble(_tip);
			dest.writeDouble(_fee);
			dest.writeDouble(_discount);
			dest.writeDouble(_total);
			// an empty string marks a missing coupon
			dest.writeString(_coupon != null ? _coupon.toJSON().toString() : "");
		} catch (Exception e) {
			Common.logError(e, "PaymentInfo.writeToParcel");
		}
	}

	//endregion Parcelable Implentation

	public int getCouponId() {
		// Returns 0 when no coupon is in use.
		if (_coupon != null) {
			return _coupon.getRecId();
		} else {
			return 0;
		}
	}

	//region Tip Functions

	public void setTipPercent(double percent) {
		// The percent is a fraction: a fare of 20.00 at 0.15 gives a tip of 3.00 before rounding.
		// Zero or a negative value leaves the tip unchanged, and the total is not recomputed here.
		if (percent > 0) {
			_tip = _fare * percent;
			_tip = Common.roundMoney(_tip);
		}
	}

	//endregion Tip Functions

	//region Coupon Functions

	public void updateTotal() {

		// A positive fixed amount takes precedence and is capped at fare plus tip. Otherwise the
		// coupon's percent of fare plus tip applies. For example, fare 8 plus tip 1 with a 10.00
		// coupon gives a discount of 9, and a 0.2 coupon gives 1.80.
		if (_coupon == null) {
			_discount = 0;
		} else {
			double subTotal = _fare + _tip;
			if (_coupon.getAmount() > 0) {
				if (subTotal < _coupon.getAmount()) {
					_discount = subTotal;
				} else {
					_discount = _coupon.getAmount();
				}
			} else {
				_discount = subTotal * _coupon.getPercent();
				_discount = Common.roundMoney(_discount);
			}
		}

		// The fee is never discounted, and the total is clamped so that it can never go below
		// zero.
		_total = _fare + _tip + _fee - _discount;
		if (_total < 0) {
			_total = 0;
		}
	}

	/**
	 * Only stores the coupon; the discount and total change only after the next updateTotal call.
	 */
	public void useCoupon(CouponData coupon) {
		_coupon = coupon;
	}

	//endregion Coupon Functions

	//region Getters

	public double getFare() {
		return _fare;
	}

	public double getTip() {
		return _tip;
	}

	public double getFee() {
		return _fee;
	}

	public double getDiscount() {
		return _discount;
	}

	public double getTotal() {
		return _total;
	}

	//endregion Getters

	//region Setters

	public void setFare(double d) {
		_fare = d;
	}

	public void setTip(double d) {
		_tip = d;
	}

	public void setFee(double d) {
		_fee = d;
	}

	//endregion Setters

}
