/*
 * Holds a flow's status code, progress phase, an optional message and a three-state flag for
 * whether a device check was made. A message given through the constructor or setter can also set
 * the status. Static helpers turn status codes, phase values and progress-type bit flags into
 * display text, which toString combines.
 */
package com.galretia.userinterface.models;

import com.galretia.utils.MessageInfo;

public final class StatusInfo
{
	public static final int OK = 0;
	public static final int WARNING = 1;
	public static final int ERROR = 2;
	public static final int UNKNOWN = 3;
	
	public static final int WAITING = 4;
	public static final int RUNNING = 5;
	public static final int IDLE    = 6;
	
	/**
	 * Both defaults are kept by the no-argument constructor, so its toString gives "UNKNOWN ????
	 * (0)", because phaseToString names no phase 0.
	 */
	private int status = UNKNOWN;
	private int phase = 0;
	
	
	public static final byte ONDEVICE_UNKNOWN = -1;
	public static final byte ONDEVICE_FALSE = 0;
	public static final byte ONDEVICE_TRUE = 1;
	/**
	 * Three states: UNKNOWN until setOnDevice is called, then TRUE or FALSE until resetOnDevice
	 * clears it.
	 */
	private byte onDevice= ONDEVICE_UNKNOWN;
	
	private MessageInfo messageInfo;


	/**
	 * Constructor.
	 */
	public StatusInfo() { super(); 	}

	/**
	 * Constructor.
	 * @param status the status code
	 * @param phase the progress phase
	 */
	public StatusInfo(int status, int phase)
	{
		this.status = status;
		this.phase = phase;
	}	

	/**
	 * Constructor.
	 * @param messageInfo message whose severity gives the status
	 * @param phase the progress phase
	 */
	public StatusInfo(MessageInfo messageInfo, int phase)
	{
		// If the message is null or its severity has no mapping, status keeps its default UNKNOWN.
		setMessageInfo(messageInfo);
		this.phase = phase;
	}
	
	public MessageInfo getMessageInfo()                                 { return messageInfo; }
	/**
	 * Severity 0 gives WARNING, 1 gives OK and 2 gives ERROR; any other severity, or a null
	 * message, leaves the current status as it is.
	 */
	public void setMessageInfo(MessageInfo messageInfo)
	{	this.messageInfo = messageInfo;
		// map the message severity to a status
		if ( this.messageInfo != null )
			switch ( this.messageInfo.getSeverity() )
			{   case 0 :
					status = WARNING;
					break;
				case 1 :
					status = OK;
					break;
				case 2 :
					status = ERROR;
				default :
					// do nothing
			}
	}
	public int getStatus()                                              { return status; }
	public void setStatus(int status)                                   { this.status = status; }

	public int getPhase()                                               { return phase; }
	public void setPhase(int phase)                                     { this.phase = phase; }

	public String toString()
	{	return statusToString(status)+" "+phaseToString(phase);
	}
	
	public static String statusToString(int myStatus)
	{	String resultStringStatus;
		switch (myStatus)
		{	case OK :      resultStringStatus = "OK";		break;
			case ERROR :   resultStringStatus = "ERROR";	break;
			case WARNING : resultStringStatus = "WARNING";	break;
			case UNKNOWN : resultStringStatus = "UNKNOWN";  break;
            case RUNNING : resultStringStatus = "RUNNING";  break;
			case WAITING : resultStringStatus = "WAITING";  break;
			// IDLE maps to an empty string, so toString of an idle status begins with a space
			// before the phase.
			case IDLE : resultStringStatus = "";           break;
			default :      resultStringStatus = "???? ("+myStatus+")";
		}
		return resultStringStatus;
	}

	// progress type bit flags
	public static String typeToString(int myType)
	{	String stringType = "(";
		if ((myType & 1) == 1) 		stringType += "PERCENT,";
		if ((myType & 2) == 2)    stringType += "ABSOLUTE,";
		if ((myType & 4) == 4) 		  	stringType += "DONE,";
		if ((myType & 8) == 8)    stringType += "HASERROR,";
		return stringType+")";
	}
	
	public static String phaseToString(int myPhase)
	{	String resultStringPhase;
		// Only the five listed values have names; any other value, including a combination of them
		// such as 272 (256+16), falls to the default and prints "???? (272)".
		switch (myPhase)
		{	case 256 : 
				resultStringPhase = "DATASOURCE";
				break;
				
			case 4096 :
				resultStringPhase = "TRANSFORM";
				break;
				
			case 65536 :
				resultStringPhase = "OUTPUT";
				break;
				
			case 16 :
				resultStringPhase = "STARTED";
				break;
				
			case 1048576 :
				resultStringPhase = "SYNC";
				break;
			default :
				resultStringPhase = "???? ("+myPhase+")";
		}
		return resultStringPhase;
	}	
	
	public boolean isOnDevice()
	{	return onDevice == ONDEVICE_TRUE;	
	}
	public void setOnDevice( boolean onDevice )
	{	if ( onDevice )
			this.onDevice = ONDEVICE_TRUE;
		else		
			this.onDevice = ONDEVICE_FALSE;
	}
	public void resetOnDevice()
	{	this.onDevice = ONDEVICE_UNKNOWN;
	}
	/**
	 * True once setOnDevice has been called with either value; false again after resetOnDevice.
	 */
	public boolean isTestedOnDevice()
	{	return onDevice != ONDEVICE_UNKNOWN;	
	}
}
