/*
 * Holds a place read from JSON and turns it into display text and a maps link.
 * getFormattedDescription builds up to three lines from the non-empty parts. isValid accepts a
 * place with either coordinates or some text, and getGoogleMapsUri prefers the coordinates over
 * the text for the destination.
 */
package com.lanmetra.thechurchapp.handlers.location;

import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.lanmetra.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A place: a name and postal address, and a position when latitude and longitude are given.
 */
public class Location {
    @Expose public String name;
    @Expose public String address;
    @Expose public String city;
    @Expose public String state;
    @Expose public String zip;
    @Expose public Double latitude;
    @Expose public Double longitude;

    public Location() {
    }

    /**
     * A location can be shown when it has a position or an address to search for.
     */
    public boolean isValid() {
        return hasPosition() || getFormattedDescription() != null;
    }

    public boolean hasPosition() {
        return latitude != null && longitude != null;
    }

    public double getLatitude() {
        // Returns 0 for a missing coordinate; check hasPosition first, since 0 is also a real
        // latitude.
        return latitude != null ? latitude : 0;
    }

    public double getLongitude() {
        return longitude != null ? longitude : 0;
    }

    /**
     * The name, the street and "city, state zip", one per line; null when all are empty.
     */
    public String getFormattedDescription() {
        List<String> lines = new ArrayList<String>();
        if (StringUtils.isNotEmpty(name)) lines.add(name);
        if (StringUtils.isNotEmpty(address)) lines.add(address);

        String place = "";
        if (StringUtils.isNotEmpty(city)) place = city;
        // Separators appear only between parts that are present: city "Town", no state and zip
        // "12345" give "Town 12345", while a state "IL" alone gives "IL".
        if (StringUtils.isNotEmpty(state)) place = place.length() > 0 ? place + ", " + state : state;
        if (StringUtils.isNotEmpty(zip)) place = place.length() > 0 ? place + " " + zip : zip;
        if (place.length() > 0) lines.add(place);

        return lines.isEmpty() ? null : TextUtils.join("\n", lines);
    }

    /**
     * Directions in Google Maps: to the position when there is one, otherwise to the address.
     */
    public Uri getGoogleMapsUri() {
        String destination;
        if (hasPosition()) {
            // Locale.US keeps the decimal point a period; %f writes six decimals, so 12.5 and
            // -3.25 give "12.500000,-3.250000".
            destination = String.format(Locale.US, "%f,%f", getLatitude(), getLongitude());
        } else {
            String description = getFormattedDescription();
            // The lines are joined with spaces for the query; with no description the destination
            // is empty.
            destination = description != null ? description.replace('\n', ' ') : "";
        }
        return Uri.parse("https://maps.google.com/maps").buildUpon()
                .appendQueryParameter("daddr", destination).build();
    }
}
