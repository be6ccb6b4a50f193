/*
 * Mutable holder for the fields of an object editor form: names, address and coordinates kept as
 * strings, plans, and schedules for a short and a long test. The short and long interval fields
 * take the OED_SHORT and OED_LONG codes, and both sets are numbered 0 to 3, so a value alone does
 * not show which set it belongs to. The defaults are a weekly short test and no long test.
 */
package lordetro.rpbluetoothcontrol;

import java.util.ArrayList;

public class ObjectEditorData
{
	public static final int OED_SHORT_NEVER = 0;
	public static final int OED_SHORT_DAILY = 1;
	public static final int OED_SHORT_WEEKLY = 2;
	public static final int OED_SHORT_MONTHLY = 3;
	
	public static final int OED_LONG_NEVER = 0;
	public static final int OED_LONG_QUARTER = 1;
	public static final int OED_LONG_HALF = 2;
	public static final int OED_LONG_YEAR = 3;
	
	public boolean oedEditing;
	public int oedEditingObjectID;
	
	// Object data
	public String oedProjectName = "";
	public String oedBuildingName = "";
	
	// Space
	public String oedStreet = "";
	public String oedPostal = "";
	public String oedCity = "";
	public String oedRegion = "";
	public String oedCountry = "";
	public String oedLatitude = "";
	public String oedLongitude = "";
	
	// Symbol and plans
	public String oedSymbolString = "";
	public ArrayList<ObjectPlan> oedPlans = new ArrayList<ObjectPlan>();
	
	// Test info
	public int oedShortTest = OED_SHORT_WEEKLY;
	public int oedShortDay = 0;
	public int oedShortHour = 0;
	public int oedShortMinute = 0;
	public int oedLongTest = OED_LONG_NEVER;
	public int oedLongDay = 0;
	public int oedLongMonth = 0;
	public int oedLongHour = 0;
	public int oedLongMinutes = 0;
}
