/*
 * Holds one picker entry: a stored value and its display name, optionally tagged with a field id;
 * the two-argument constructor leaves id null.
 */
package com.quasarel.snchat;

public class SelectMember {

    public String id;
    public String value;
    public String valueName;

    public SelectMember(String id, String value, String valueName){

        this.id = id;
        this.value = value;
        this.valueName = valueName;

    }

    public SelectMember(String value, String valueName){

        this.value = value;
        this.valueName = valueName;

    }

}
