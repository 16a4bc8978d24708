/*
 * Pairs a rectangle with a text string; print joins the rectangle's toString and the text with " :
 * ".
 */
package GalnoRia;

import java.awt.Rectangle;

class RectText {

    Rectangle rect;
    String str;
    
    RectText(Rectangle r, String s) {
        rect = r;
        str = s;
    }
    
    String print() {
        return (rect.toString()+" : "+str);
    }
}
