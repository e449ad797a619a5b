/*
 * Holds postal-code entries, each pairing a code with a list of format strings; the constructor
 * keeps the given list itself, not a copy.
 */
package com.velnetia.meshcanvas.models;

import java.util.ArrayList;

public class PostCodeInfo
{
    public static class PostCodeItem
    {
        public String code = "";
        public ArrayList<String> format = new ArrayList<String>();

        public PostCodeItem(String code, ArrayList<String> format)
        {
            this.code = code;
            this.format = format;
        }
    }

    public ArrayList<PostCodeItem> postCode = new ArrayList<PostCodeItem>();

}
