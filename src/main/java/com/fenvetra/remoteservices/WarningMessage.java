/*
 * A user message whose getLevel reports "Warning"; both constructors defer to MessageToUser.
 */
package com.fenvetra.remoteservices;

public class WarningMessage extends MessageToUser
{
    public WarningMessage()
    {
        super();
    }

    public WarningMessage(String name, String details)
    {
        super(name, details);
    }

    public String getLevel()
    {
        return "Warning";
    }
}
