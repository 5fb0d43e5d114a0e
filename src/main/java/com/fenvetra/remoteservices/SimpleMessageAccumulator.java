/*
 * Records only whether any error message was added, discarding message text, so isSuccess stays
 * true until the first error arrives.
 */
package com.fenvetra.remoteservices;

public class SimpleMessageAccumulator implements MessageAccumulator
{   public SimpleMessageAccumulator()
    {   m_hasErrors = false;
    }
    
    public void addMessage(MessageToUser msg)
    {   if (msg.isErrorMessage())    
            m_hasErrors = true;
    }
    
    public boolean hasErrors()
    {   return m_hasErrors;
    }
    
    public boolean isSuccess()
    {   return !m_hasErrors;
    }
    private boolean m_hasErrors = false;
}
