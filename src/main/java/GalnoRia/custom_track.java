/*
 * Describes a custom track by data source, type, scale type and a visibility string. The copy
 * constructor copies all four fields.
 */
package GalnoRia;

class custom_track {
    String DB;
    String type;
    String scaleType;
    String isVisable;
    
    custom_track(String argDB, String argType, String argScaleType, String argIsVisable) {
        DB = argDB;
        type = argType;
        scaleType = argScaleType;
        isVisable = argIsVisable;
    }
    
    //copy constructor
    custom_track(custom_track ct) {
        DB = ct.DB;
        type = ct.type;
        scaleType = ct.scaleType;
        isVisable = ct.isVisable;
    }
    
    //compares DB, type and scaleType of two custom_track, ignoring case
    public boolean equal(custom_track ct) {
        // isVisable is not part of this comparison. A null DB, type or scaleType on this object
        // throws NullPointerException, while a null field on ct gives false.
        if (DB.equalsIgnoreCase(ct.DB) && type.equalsIgnoreCase(ct.type) && scaleType.equalsIgnoreCase(ct.scaleType)) return true;
        else return false;
    }
}
