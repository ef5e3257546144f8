/*
 * Holds the data of one main-menu row; the constructor sets only the icon and title, leaving text
 * null and extraImgResourceID 0, so a new row has no count and no second icon.
 */
package se.obvonia.android.mobitime.main.Models;

/**
 * A row of the main menu: icon, title, an optional count text and an optional second icon (0 for
 * none).
 */
public class MobiTimeMenuItem {

    public int imgResourceID;
    public String title;
    public String text;
    public int extraImgResourceID;

    public MobiTimeMenuItem(int imgResourceID, String title) {
        this.imgResourceID = imgResourceID;
        this.title = title;
    }
}
