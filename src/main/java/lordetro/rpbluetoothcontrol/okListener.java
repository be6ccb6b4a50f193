package lordetro.rpbluetoothcontrol;

import android.view.View;

/**
 * Interface for the rows of a group list that can be renamed in place and switched with the
 * three-way light toggle.
 */
public interface okListener {

    /**
     * Finishes editing the name of a row.
     * @param view View whose window token hides the keyboard.
     * @param name Name typed into the row.
     * @param id ID of the edited group.
     * @return True if the click was handled.
     */
    public boolean okClicked(View view, String name, int id);

    /**
     * Tells whether a row is being edited.
     * @param id ID of the group.
     * @return True if the group's row is in edit mode.
     */
    public boolean checkIfGroupEditsContains(int id);

    /**
     * Asks for the group list to be rebuilt.
     */
    public void callForGroupUpdate();

    /**
     * Gives the action of one position of a row's light toggle.
     * @param state Toggle position: 0, 1 or 2.
     * @param GroupId ID of the group of the row.
     * @param position Position of the row in the list.
     * @return Runnable that performs the action.
     */
    public Runnable getRunnerForAdapter(int state, int GroupId, int position);

}
