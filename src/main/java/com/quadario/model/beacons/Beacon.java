/*
 * Holds what is known about one beacon: its Bluetooth device, name, MAC address, battery level,
 * RSSI, perimeter flags, range, connectable and known flags, and its last position and time, kept
 * as plain strings. The three filled constructors cover a scanned beacon with no database id, a
 * full record, and a record with no device or RSSI. Getters and setters only read and write
 * fields. Beacons sort by ascending RSSI through both compareTo and BeaconRSSIComparator, and the
 * two give the same order.
 */
package com.quadario.model.beacons;

import android.bluetooth.BluetoothDevice;

import java.util.Comparator;

/**
 * Informations d'une balise ILO001
 *
 */
public class Beacon implements Comparable<Beacon>  {
    /**
     * Identifiant unique en base de données
     */
    private int id;

    /**
     * Nom de la balise
     */
    private String beaconName;

    /**
     * Bluetooth device objet contenant l'information sur la balise scannée
     */
    private BluetoothDevice bluetoothDevice;

    /**
     * MAC address
     */
    private String macAddress;

    /**
     * Niveau de batterie
     */
    private int batteryLevel;

    /**
     * Valeur de RSSI
     */
    private int rssi;

    /**
     * Périmètre connecté
     */
    private boolean perimeterMode;

    /**
     * Périmètre déconnecté
     */
    private boolean perimeterAlert;

    /**
     * Portée de communication
     */
    private String communicationRange;

    /**
     * Connectable
     */
    private boolean isConnectable;

    /**
     * Connue
     */
    private boolean isKnown;

    /**
     * Dernière latitude
     */
    private String latitude;

    /**
     * Dernière longitude
     */
    private String longitude;

    /**
     * Dernière date
     */
    private String timestamp;

    /**
     * Leaves every field at its default: id and numbers 0, flags false, strings and device null.
     */
    public Beacon() {
    }

    /**
     * Constructeur sans identifiant
     */
    public Beacon(BluetoothDevice device, String name, int battery, int rssi, String macAddress, boolean perimetermode,
                    String communicationrange, boolean connectable, boolean known) {
        // Fields not taken here keep their defaults: id stays 0, perimeterAlert is false, and
        // latitude, longitude and timestamp stay null.
        this.bluetoothDevice = device;
        this.beaconName = name;
        this.batteryLevel = battery;
        this.rssi = rssi;
        this.macAddress = macAddress;
        this.perimeterMode = perimetermode;
        this.communicationRange = communicationrange;
        this.isConnectable = connectable;
        this.isKnown = known;
    }

    /**
     * Constructeur
     */
    public Beacon(int id, BluetoothDevice device, String name, int battery, int rssi, String macAddress, boolean perimetermode, boolean perimeteralert,
                    String communicationrange, boolean connectable, boolean known, String latitude, String longtitude, String timestamp) {
        // Sets every field; the parameter spelled longtitude is stored in longitude.
        this.id = id;
        this.bluetoothDevice = device;
        this.beaconName = name;
        this.batteryLevel = battery;
        this.rssi = rssi;
        this.macAddress = macAddress;
        this.perimeterMode = perimetermode;
        this.perimeterAlert = perimeteralert;
        this.communicationRange = communicationrange;
        this.isConnectable = connectable;
        this.isKnown = known;
        this.latitude = latitude;
        this.longitude = longtitude;
        this.timestamp = timestamp;
    }

    /**
     * Takes no device and no RSSI, so for beacons built here getBluetoothDevice returns null and
     * getRSSI returns 0, and they sort in RSSI order as value 0.
     */
    public Beacon(int id, String name, int battery, String macAddress, boolean perimetermode, boolean perimeteralert,
		                String communicationrange, boolean connectable, boolean known, String latitude, String longtitude, String timestamp) {
		            this.id = id;
		            this.beaconName = name;
		            this.batteryLevel = battery;
		            this.macAddress = macAddress;
		            this.perimeterMode = perimetermode;
		            this.perimeterAlert = perimeteralert;
		            this.communicationRange = communicationrange;
		            this.isConnectable = connectable;
		            this.isKnown = known;
		            this.latitude = latitude;
		            this.longitude = longtitude;
		            this.timestamp = timestamp;
		}

    /**
     * Returns 0 for a beacon made by the empty or the no-id constructor until setBeaconId is
     * called.
     */
    public int getBeaconId() {
        return this.id;
    }


    /**
     * Holds a device only when it was set by the scan or full constructor or by
     * setBluetoothDevice.
     */
    public BluetoothDevice getBluetoothDevice() {
        return this.bluetoothDevice;
    }

    public String getBeaconName() {
        return this.beaconName;
    }

    public int getBatteryLevel() {
        return this.batteryLevel;
    }

    public int getRSSI() {
        return this.rssi;
    }

    public String getMACAddress() { return this.macAddress;}

    public String getLatitude(){
        return this.latitude;
    }

    public String getLongitude(){
        return this.longitude;
    }

    /**
     * perimeterMode and perimeterAlert are separate flags; nothing in this class keeps them
     * consistent with each other.
     */
    public boolean getPerimeterMode(){
        return this.perimeterMode;
    }

    public boolean getPerimeterAlert(){
        return this.perimeterAlert;
    }

    public String getCommunicationRange(){
    	return this.communicationRange;
    }

    public boolean isConnectable() {
    	return this.isConnectable;
    }

    public boolean isKnown() {
    	return this.isKnown;
    }

    public String getBeaconTimestamp(){
        return this.timestamp;
    }

    /**
     * Each setter assigns only when the new value differs from the field. For strings and the
     * device, != compares references, so an equal but distinct object is still stored; in every
     * case the field ends up holding the argument.
     */
    public void setBeaconId(int id){
        if(id != this.id){
            this.id = id;
        }
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothdevice){
        if(bluetoothdevice != this.bluetoothDevice){
            this.bluetoothDevice = bluetoothdevice;
        }
    }

    public void setBeaconName(String name){
        if(name != this.beaconName){
            this.beaconName = name;
        }
    }

    public void setBatteryLevel(int level){
        if (level != this.batteryLevel){
            this.batteryLevel = level;
        }
    }

    public void setRSSI(int rssi){
        if(rssi != this.rssi){
            this.rssi = rssi;
        }
    }

    public void setMACAddress(String macAddress) {
        if(macAddress != this.macAddress){
          this.macAddress = macAddress;
        }
    }

    public void setLatitude(String latitude){
        if(latitude != this.latitude){
            this.latitude = latitude;
        }
    }

    public void setLongitude(String longitude){
        if(longitude != this.longitude){
            this.longitude = longitude;
        }
    }

    public void setPerimeterMode(boolean perimetermode){
        if(perimetermode != this.perimeterMode){
           this.perimeterMode = perimetermode;
        }
    }
    public void setPerimeterAlert(boolean perimeteralert){
        if(perimeteralert != this.perimeterAlert){
           this.perimeterAlert = perimeteralert;
        }
    }

    public void setCommunicationRange(String communicationamode){
    	if(communicationamode != this.communicationRange){
            this.communicationRange = communicationamode;
        }
    }

    public void setConnectable(boolean isConnectable) {
    	if(isConnectable != this.isConnectable){
            this.isConnectable = isConnectable;
        }
    }

    public void setKnown(boolean isKnown) {
    	if(isKnown != this.isKnown){
            this.isKnown = isKnown;
        }
    }

    public void setBeaconTimestamp(String timestamp){
        if(timestamp != this.timestamp){
           this.timestamp = timestamp;
        }
    }

    /**
     * Orders beacons by ascending RSSI with Integer.compareTo, which returns a negative, zero or
     * positive value. For RSSI -60 and -40 it returns a negative value, so the -60 beacon comes
     * first, the same order compareTo gives.
     */
    public static Comparator<Beacon> BeaconRSSIComparator
                                    = new Comparator<Beacon>() {
        public int compare(Beacon b1, Beacon b2) {
            // Both values are boxed to Integer so compareTo can be called on them.
            Integer beaconRSSI1 = b1.getRSSI();
            Integer beaconRSSI2 = b2.getRSSI();

            return beaconRSSI1.compareTo(beaconRSSI2);

            }
    };

    @Override
    public int compareTo(Beacon anotherBeacon) {
        // Returns the difference of the two RSSI values, so the sign gives the order: this beacon
        // at -60 against another at -40 returns -20, which places this one first in an ascending
        // sort.
        int compareRSSI = anotherBeacon.getRSSI();

        return this.rssi - compareRSSI;
    }
}
