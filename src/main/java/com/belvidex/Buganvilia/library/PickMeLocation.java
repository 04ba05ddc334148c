/*
 * Plain data holder for one pickup location: its address, contact details, coordinates and status
 * as public strings, and its opening hours as a list of string lists.
 */
package com.belvidex.Buganvilia.library;

import java.util.ArrayList;

public class PickMeLocation {
    public String number;
    public String name;
    public String address;
    public String doorNumber;
    public String storeNumber;
    public String postalCode;
    public String postalCodeLocation;
    public String status;
    public String latitude;
    public String longitude;
    public String PhoneNumber;
    public String email;
    public ArrayList<ArrayList<String>> horariosArray;

    public PickMeLocation(String number, String name, String address, String doorNumber, String storeNumber, String postalCode, String postalCodeLocation, String status, String latitude, String longitude, String PhoneNumber, String email, ArrayList<ArrayList<String>> horariosArray){
        this.number=number;
        this.name=name;
        this.address=address;
        this.doorNumber=doorNumber;
        this.storeNumber=storeNumber;
        this.postalCode=postalCode;
        this.postalCodeLocation=postalCodeLocation;
        this.status=status;
        this.latitude=latitude;
        this.longitude=longitude;
        this.PhoneNumber=PhoneNumber;
        this.email=email;
        // ArrayList.clone copies only the outer list. Later adds or removals on the caller's list
        // do not show here, but the inner lists are still shared. A null horariosArray throws
        // NullPointerException.
        this.horariosArray = (ArrayList<ArrayList<String>>)horariosArray.clone();
    }
}
