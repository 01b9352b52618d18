/*
 * Plain holder for one settings list row: a type, a key, a value and one or two display titles,
 * with the four-argument constructor leaving title2 empty.
 */
package com.quasarel.snchat.menu;

public class MenuSettingValue {
	public String type;
	public String key;
	public String value;
	public String title1;
	public String title2;

	public MenuSettingValue(String _type, String _key, String _value, String _title1, String _title2) {
		type = _type;
		key = _key;
		value = _value;
		title1 = _title1;
		title2 = _title2;
	}

	public MenuSettingValue(String _type, String _key, String _value, String _title1) {
		type = _type;
		key = _key;
		value = _value;
		title1 = _title1;
		title2 = "";
	}
}
