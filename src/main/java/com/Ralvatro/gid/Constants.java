/*
 * Holds shared static values: string keys, paging numbers, font file names, and the default
 * download folder that the gallery screen uses when no "Path" preference is saved.
 */
package com.Ralvatro.gid;

import android.os.Environment;

public class Constants {
    //Server Contants
    public static  final String NORESULTSFOUND="No Results Found!";
    public static  String NAME="name";
    public static  String IMAGE="image";
    public static  String PRICE="hourly_rate";
    public static  String TYPE="type";
    public static  String RATING="rating";
    public static  String SEATER="seater";
    public static  String AC="ac";
    public static  String CARS="cars";
    public static  String LAT="latitude";
    public static  String LONG="longitude";
    public static  String LOCATION="location";
    public static  String API_HITS="api_hits";
    public static  int ITEMSPERPAGE=100;
    public static  int OFFSETINCR=1;
    public static  String DATA="Data";
    public static  String FONT="RobotoCondensed-Regular.ttf";
    public static  String FONTAWESOME="fontawesome-webfont.ttf";
    /**
     * Evaluated once when the class first loads, using the external storage root at that moment.
     */
    public static String APPDIR= Environment.getExternalStorageDirectory().getAbsolutePath()+"/Gid";

}
