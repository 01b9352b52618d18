/*
 * Holds one option row: a title, its value, the display name of that value and a check index.
 */
package com.quasarel.snchat.signin;

class OptionType {
    String title;
    String value;
    String valueName;
    int checkIdx;

    public OptionType(String title, String value, String valueName, int checkIdx) {
        this.title = title;
        this.value = value;
        this.valueName = valueName;
        this.checkIdx = checkIdx;
    }
}
