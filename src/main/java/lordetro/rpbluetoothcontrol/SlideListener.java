/*
 * Callback reporting that the slide at a position opened or closed.
 */
package lordetro.rpbluetoothcontrol;

//==========================================
public interface SlideListener
{
    void slideChanged(boolean opened, int position);
}
