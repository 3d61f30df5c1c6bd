/*
 * Lists the food categories, each tying a numeric button id to a string resource for its label, a
 * drawable and a lowercase string id. getByButtonId turns a number back into a constant and falls
 * back to ALL.
 */
package com.bribero.android.home;

import com.bribero.android.R;

public enum Category {

    /**
     * ALL uses -1 for every number and a null string id. It is also what getByButtonId returns when
     * nothing matches.
     */
    ALL(-1, -1, -1, null),
    /**
     * Button ids run from 1 to 13 with no repeats but are not in declaration order. Lookup returns
     * the first match, so a repeated id would hide the later constant.
     */
    CHINESE(1, R.string.category_chinese,
            R.drawable.category_chinese, "chinese"),
    SNACKS(7, R.string.category_snacks,
            R.drawable.category_snacks, "snacks"),
    WESTERN(3, R.string.category_western,
            R.drawable.category_western, "western"),
    JAPANKOREA(8, R.string.category_japankorea,
            R.drawable.category_japankorea, "japan-korea"),
    FASTFOOD(10, R.string.category_fastfood,
            R.drawable.category_fastfood, "fastfood"),
    SICHUAN(4, R.string.category_sichuan,
            R.drawable.category_sichuan, "sichuan"),
    DRINKS(5, R.string.category_drinks,
            R.drawable.category_drinks, "drinks"),
    CANTONESE(9, R.string.category_cantonese,
            R.drawable.category_cantonese, "cantonese"),
    PIZZA(2, R.string.category_pizza,
	  R.drawable.category_pizza, "pizza"),
    NOODLES(12, R.string.category_noodles,
            R.drawable.category_noodles, "noodles"),
    SUSHI(6, R.string.category_sushi,
            R.drawable.category_sushi, "sushi"),
    SOUTHEASTASIAN(13, R.string.category_southeast_asian,
            R.drawable.category_southeast_asian, "southeast-asian"),
    FUJIAN(11, R.string.category_fujian,
            R.drawable.category_fujian, "fujian");

    private final int buttonId;
    private final int labelId;
    private final int drawableId;
    /**
     * Hyphenated lowercase text such as "japan-korea"; null only for ALL.
     */
    private final String id;

    private Category(int buttonId, int labelId, int drawableId, String id) {
        this.id = id;
        this.buttonId = buttonId;
        this.labelId = labelId;
        this.drawableId = drawableId;
    }

    /**
     * Matches on buttonId, not on a resource id. For example, getByButtonId(7) returns SNACKS, while
     * -1 or any unknown value returns ALL.
     */
    public static Category getByButtonId(int buttonId) {
        // A linear scan in declaration order over a fresh values() array, so each call walks up to
        // all 14 constants.
        for (Category c : values()) {
            if (c.buttonId == buttonId) {
                return c;
            }
        }
        return ALL;
    }

    public String getId() {
        return id;
    }

    public int getLabelId() {
        // Returns -1 for ALL, which is not a resource id, so ALL must be handled before the value
        // is passed to resource lookups.
        return labelId;
    }

    public int getDrawableId() {
        return drawableId;
    }

    public int getButtonId() {
        return buttonId;
    }
}
