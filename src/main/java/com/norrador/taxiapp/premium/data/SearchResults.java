/*
 * Collects geocoder Address results for an address search, keeping only those with both a street
 * number and a street name and rebuilding each into a short two-line form. setAddresses filters
 * each result through hasStreetAddr and then passes it through stripExtraInfo. checkAddressMatches
 * then tests whether the single remaining result equals the text the user typed. The two flags and
 * the search distance are plain state for callers; the distance starts at 1.
 */
package com.norrador.taxiapp.premium.data;

import android.location.Address;

import com.norrador.taxiapp.premtest.Common;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SearchResults
{
    private ArrayList<Address> _addresses;
    private boolean _bBoundingSearchUsed;
    private boolean _bServiceNotAvail;
    private int _searchDist;

    public SearchResults()
    {
        try
        {
            _addresses = new ArrayList<>(5);
            _bBoundingSearchUsed = false;
            _bServiceNotAvail = false;
            _searchDist = 1;
        }
        catch (Exception e)
        {
            Common.logError(e, "SearchResults");
        }
    }

    /**
     * True only when exactly one address is held and its first line equals addrText ignoring case;
     * zero or several results give false. A null first line throws inside the try, is logged, and
     * yields false.
     */
    public boolean checkAddressMatches(String addrText)
    {
        boolean bMatches = false;

        try
        {
            if (_addresses.size() == 1)
            {
                if (_addresses.get(0).getAddressLine(0).equalsIgnoreCase(addrText))
                    bMatches = true;
            }
        }
        catch (Exception e)
        {
            Common.logError(e, "SearchResults.checkAddressMatches");
        }

        return bMatches;
    }

    /**
     * Adds the Address as given, without the street-address filter or the stripping that
     * setAddresses applies.
     */
    public void addAddress(Address addr)
    {
        try
        {
            _addresses.add(addr);
        }
        catch (Exception e)
        {
            Common.logError(e, "SearchResults.addAddress");
        }
    }

    /**
     * Both the house number and the street name must be present; no other part of the Address is
     * looked at.
     */
    public boolean hasStreetAddr(Address addr)
    {
        return (addr.getSubThoroughfare() != null && addr.getThoroughfare() != null);
    }

    /**
     * Replaces the current list: it is cleared first, so results that fail the filter simply leave
     * fewer entries, and a null list leaves it empty after the error is logged.
     */
    public void setAddresses(List<Address> addresses)
    {
        try
        {
            _addresses.clear();

            for (Address addr : addresses)
            {
                if (hasStreetAddr(addr))
                {
                    // hasStreetAddr has just confirmed a non-null street number, which
                    // stripExtraInfo dereferences straight away.
                    addr = stripExtraInfo(addr);
                    _addresses.add(addr);
                }
            }
        }
        catch (Exception e)
        {
            Common.logError(e, "SearchResults.setAddresses");
        }
    }

    /**
     * Builds a fresh Address in the device locale holding only the feature name, a street line,
     * one locality line, the postal code and the coordinates. It also changes the passed-in
     * Address's own street number when it trims a range. If anything throws, the partly filled new
     * Address is still returned.
     */
    public Address stripExtraInfo(Address addr)
    {
        Address newAddr = new Address(Locale.getDefault());
        String streetNbr;
        int dashIndex;

        try
        {
            // For a ranged street number (e.g. "100-110"), keep only the digits of the first part
            streetNbr = addr.getSubThoroughfare();
            dashIndex = streetNbr.indexOf('-');
            // Requiring dashIndex > 0 skips a leading dash, so "-5" is left unchanged.
            if (dashIndex > 0)
            {
                streetNbr = streetNbr.substring(0, dashIndex);
                streetNbr = Common.getDigits(streetNbr);
                addr.setSubThoroughfare(streetNbr);
            }

            newAddr.setFeatureName(addr.getFeatureName());
            newAddr.setAddressLine(0, addr.getSubThoroughfare() + " " + addr.getThoroughfare());
            // A one-line address has no locality line to take.
            if (addr.getMaxAddressLineIndex() > 0)
                newAddr.setAddressLine(1, addr.getAddressLine(addr.getMaxAddressLineIndex()-1));
            newAddr.setPostalCode(addr.getPostalCode());

            // Coordinates are copied only when the source has them, so the new Address stays
            // without them rather than holding 0.
            if (addr.hasLatitude())
                newAddr.setLatitude(addr.getLatitude());

            if (addr.hasLongitude())
                newAddr.setLongitude(addr.getLongitude());
        }
        catch (Exception e)
        {
            Common.logError(e, "SearchResults.stripExtraInfo");
        }

        return newAddr;
    }

    /**
     * Returns the live list rather than a copy, so a caller's changes alter this object.
     */
    public ArrayList<Address> getAddresses()
    {
        return this._addresses;
    }

    public int getSearchDist()
    {
        return this._searchDist;
    }

    public int getAddressCount()
    {
        return this._addresses.size();
    }

    public boolean isBoundingSearchUsed()
    {
        return this._bBoundingSearchUsed;
    }

    public boolean isServiceNotAvialable()
    {
        return this._bServiceNotAvail;
    }

    public void setSearchDist(int dist)
    {
        this._searchDist = dist;
    }

    public void setBoundingSearchUsed(boolean used)
    {
        this._bBoundingSearchUsed = used;
    }

    public void setServiceNotAvailable(boolean notAvailable)
    {
        this._bServiceNotAvail = notAvailable;
    }
}
