/*
 * Holds one purchase option: a term in years, current, original and saved prices, a description
 * and two granted counts, each set through a plain setter. getPriceStr formats the price for
 * display, and the adapter reads the year to choose the term text.
 */
package com.valnerex.www.mjastickynote.pay.adpter;

import java.text.DecimalFormat;

public class BuyItem {

    private int year;
    private double price;
    private double price_original;
    private double price_save;
    private String descrip;
    private int giveluck;
    private int givedays;

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }


    public double getPrice() {
        return price;
    }

    public String getPriceStr(){
        DecimalFormat df =new DecimalFormat("0.00");
        // Formats to two decimals, then removes a ".00" ending. With a dot as the decimal
        // separator, 12.0 gives "12" and 12.5 gives "12.50". A separator other than a dot leaves
        // the decimals in place, because ".00" then never matches.
        return df.format(getPrice()).replace(".00","");
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public double getPrice_original() {
        return price_original;
    }

    public void setPrice_original(double price_original) {
        this.price_original = price_original;
    }

    public double getPrice_save() {
        return price_save;
    }

    public void setPrice_save(double price_save) {
        this.price_save = price_save;
    }


    public String getDescrip() {
        return descrip;
    }

    public void setDescrip(String descrip) {
        this.descrip = descrip;
    }

    public int getGiveluck() {
        return giveluck;
    }

    public void setGiveluck(int giveluck) {
        this.giveluck = giveluck;
    }

    public int getGivedays() {
        return givedays;
    }

    public void setGivedays(int givedays) {
        this.givedays = givedays;
    }
}
