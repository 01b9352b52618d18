/*
 * Holds one row of the interest list: its type ("desc" or "btn"), a description, and for each of
 * two slots a code, a display name and a selected flag.
 */
package com.quasarel.snchat.signin;

public class SelectLikeValue {
    public String type;
    public String desc;
    public String value1;
    public String valueName1;
    public boolean selected1;
    public String value2;
    public String valueName2;
    public boolean selected2;

    public SelectLikeValue(String type, String desc, String v1, String vn1, boolean s1, String v2, String vn2, boolean s2) {
        this.type = type;
        this.desc = desc;
        this.value1 = v1;
        this.valueName1 = vn1;
        this.selected1 = s1;
        this.value2 = v2;
        this.valueName2 = vn2;
        this.selected2 = s2;
    }
}
