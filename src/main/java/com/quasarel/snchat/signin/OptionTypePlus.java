/*
 * Holds one option row with a type string, an fid, a title, a value and the value's display name.
 */
package com.quasarel.snchat.signin;

public class OptionTypePlus {
    public String type;
    public String fid;
    public String title;
    public String value;
    public String valueName;

    public OptionTypePlus(String type, String fid, String title, String value, String valueName) {
        this.type = type;
        this.fid = fid;
        this.title = title;
        this.value = value;
        this.valueName = valueName;
    }
}
