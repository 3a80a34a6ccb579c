/*
 * Mutable holder for one country row, filled field by field from decrypted countryListTable
 * columns.
 */
package com.landazo.dassistance.database;

public class CountryInfo {
    public String countryUniqueId;
    public String support;
    public String continent;
    public String countryName;
    public String rescueNumber;
    public String rescueAmbulance;
}
