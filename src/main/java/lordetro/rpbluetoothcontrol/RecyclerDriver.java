/*
 * Holds the state of one list row for RecyclerListAdapter: a shown name and a separate editable
 * copy, an id that becomes the row's click tag, an optional image string, and flags read on bind
 * to choose edit mode, sub-text, bars, radio, focus and slide state. The adapter also writes back
 * into it (delete state, edited name, radio check, focus reset), so the state outlives a recycled
 * view.
 */
package lordetro.rpbluetoothcontrol;

public class RecyclerDriver
{
    public String  rDName;
    public String  rDEditName;
    public boolean rDImageAvailable  = false;
    public String  rDImageString     = "";
    public int     rDId              = 0;
    public boolean rDGenericBool     = false;
    public boolean rDGenericBoolTwo  = false;
    public boolean rDGenericBoolThree= false;
    public int     rDGenericState    = 0;
    public String  rDSub             = "";
    public boolean rDDummy           = false;
    public boolean rDIL              = false;
    public boolean rDKMB             = false;
    public boolean rDRadio           = false;
    public boolean rDRadioChecked    = false;
    public boolean rDShouldBeFocused = false;
    public boolean rDDeleteState     = false;
    public boolean rDJanitor         = false;

    /**
     * The edit name starts equal to the name, so an edit field opens with the current text; no
     * image is marked available.
     */
    public RecyclerDriver(String name, int Id)
    {
        rDName           = name;
        rDEditName       = name;
        rDId             = Id;
        rDImageAvailable = false;
    }

    /**
     * Marks the image available, so object rows pass rDImageString to recycleImageSet instead of
     * clearing to the placeholder.
     */
    public RecyclerDriver(String name, int Id, String image)
    {
        rDName           = name;
        rDEditName       = name;
        rDId             = Id;
        rDImageAvailable = true;
        rDImageString    = image;
    }
}
