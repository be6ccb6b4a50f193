/*
 * Holds one logbook line for a named node, built from either a manual entry or a test result, and
 * reduces both sources to one set of public boolean flags. Each constructor stores its source and
 * fills the flags once: copyFlags mirrors the manual entry, and checkFlags decodes the result's
 * bits and battery readings. The other source field stays null.
 */
package lordetro.rpbluetoothcontrol;

public class LogbookEntry {
	
	/**
	 * LEResult stays null here, so only copyFlags can run on this object.
	 */
	public LogbookEntry(String nodename, LogbookManualEntry le)
	{
		LENodeName=nodename;
		LEManualEntry=le;
		LEManual=true;
		copyFlags();
	}
	
	/**
	 * LEManualEntry stays null here; the flags come from decoding the result.
	 */
	public LogbookEntry(String nodename, TestResult result)
	{
		LENodeName=nodename;
		LEResult=result;
		LEManual=false;
		checkFlags();
	}
	
	public boolean LEManual = false;
	public boolean LEEntryIgnore = false;
	public boolean LEEntryError = false;
	public boolean LEEntryNotice = false;
	public boolean LEEntryErrorLight = false;
	public boolean LEEntryErrorBattery = false;
	public boolean LEEntryErrorHardware = false;
	public boolean LEEntryErrorTime = false;
	public boolean LEEntryErrorCommunication = false;	
	public boolean LEEntryErrorTest = false;
	public boolean LEEntryErrorTestStart = false;
	public boolean LEEntryErrorCharging = false;
	public boolean LEEntryErrorFailed = false;
	public String LENodeName;
	public LogbookManualEntry LEManualEntry;
	public TestResult LEResult;
	
	
	
	/**
	 * Needs LEManualEntry set. LEEntryErrorTest and LEEntryErrorTestStart take the Fail and
	 * FailStart flags.
	 */
	public void copyFlags()
	{
		LEEntryIgnore=LEManualEntry.LMEEntryIgnore;
		LEEntryError=LEManualEntry.LMEEntryError;
		LEEntryNotice=LEManualEntry.LMEEntryNotice;
		LEEntryErrorLight=LEManualEntry.LMEEntryErrorLight;
		LEEntryErrorBattery=LEManualEntry.LMEEntryErrorBattery;
		LEEntryErrorHardware=LEManualEntry.LMEEntryErrorHardware;
		LEEntryErrorTime=LEManualEntry.LMEEntryErrorTime;
		LEEntryErrorTest=LEManualEntry.LMEEntryErrorFail;
		LEEntryErrorTestStart=LEManualEntry.LMEEntryErrorFailStart;		
		LEEntryErrorCommunication=LEManualEntry.LMEEntryErrorCommunication;
		LEEntryErrorCharging=LEManualEntry.LMEEntryErrorCharging;
		LEEntryErrorFailed=LEManualEntry.LMEEntryErrorFailed;
	}
	
	/**
	 * Flags all zero with both battery readings zero marks an empty result, and only ignore is
	 * set. Otherwise bits 4, 5, 2 and 0 are expected set and bits 3 and 6 clear, and each breach
	 * sets its own flag plus LEEntryError. Example: TestFlags 0x35 with nonzero batteries sets
	 * nothing, while 0x34 adds only the charging error.
	 */
	public void checkFlags()
	{			
		if(LEResult.TestFlags==0&&LEResult.TestBatteryAfter==0&&LEResult.TestBatteryBefore==0)
		LEEntryIgnore=true;
		else
		{
					
			// Two cases end early: both battery readings zero gives a start error, and only the
			// after reading zero gives a test error. Either applies only when bits 4, 5 and 2 are
			// all clear; it then sets just that flag and LEEntryError and skips the per-bit checks
			// below.
			if(LEResult.TestBatteryAfter == 0&&LEResult.TestBatteryBefore==0)
			{
			  if((LEResult.TestFlags>>4&0x1)==0&&(LEResult.TestFlags>>5&0x1)==0&&(LEResult.TestFlags>>2&0x1)==0)
			  {
				  LEEntryError=true;
				  LEEntryErrorTestStart=true;
				  return;
			  }
			}else if(LEResult.TestBatteryAfter == 0)
			{
				if((LEResult.TestFlags>>4&0x1)==0&&(LEResult.TestFlags>>5&0x1)==0&&(LEResult.TestFlags>>2&0x1)==0)
				  {
					  LEEntryError=true;
					  LEEntryErrorTest=true;
					  return;
				  }
			}
			  
			  if((LEResult.TestFlags>>4&0x1)==0)
			  {
				  LEEntryErrorHardware=true; // Hardware fehlt
				  LEEntryError=true;
			  }
			  
			  if((LEResult.TestFlags>>5&0x1)==0)
			  {
				  LEEntryErrorBattery=true; // Batterie fehlt
				  LEEntryError=true;
			  }
			
			  if((LEResult.TestFlags>>2&0x1)==0)
			  {
				  LEEntryErrorLight=true; // Lampe fehlt
				  LEEntryError=true;
			  }

			  if((LEResult.TestFlags>>3&0x1)==1)
			  {
				  LEEntryErrorFailed=true; // Test nicht abgeschlossen
				  LEEntryError=true;
			  }
			
			  if((LEResult.TestFlags>>6&0x1)==1)
			  {
				  LEEntryErrorTime=true; // Uhrzeit entspricht nicht
				  LEEntryError=true;
			  }
			  
			  if((LEResult.TestFlags&0x1)==0)
			  {
				  LEEntryErrorCharging=true; // Ladung zu niedrig
				  LEEntryError=true;
			  }
		}
	}
}
