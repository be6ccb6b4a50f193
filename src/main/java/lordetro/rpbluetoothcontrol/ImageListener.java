/*
 * Callback contract for displaying an image, reporting permission results and setting a symbol.
 */
package lordetro.rpbluetoothcontrol;

public interface ImageListener {
    void displayImage(String s);

    void permissionGranted();
    void permissionGrantedAlternate(boolean b);

    void setSymbol(String s);
}
