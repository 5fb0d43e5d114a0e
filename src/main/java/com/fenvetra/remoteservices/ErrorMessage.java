package com.fenvetra.remoteservices;

/**
 * A message that refuses the value it is about.
 */
public class ErrorMessage extends MessageToUser
{
    public ErrorMessage(String name)
    {
        // name is handed to MessageToUser unchanged.
        super(name);
    }

    public String getLevel()
    {
        return "Error";
    }

    /**
     * Returning true marks the proposed value as refused.
     */
    public boolean isErrorMessage()
    {
        return true;
    }
}
