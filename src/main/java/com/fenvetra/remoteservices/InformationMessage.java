package com.fenvetra.remoteservices;

/**
 * A message that only informs; the value it is about is accepted.
 */
public class InformationMessage extends MessageToUser
{
    public InformationMessage(String name)
    {
        // name is handed to MessageToUser unchanged.
        super(name);
    }

    /**
     * Printed as the level by Configuration.validate; this message does not refuse the value.
     */
    public String getLevel()
    {
        return "Information";
    }
}
