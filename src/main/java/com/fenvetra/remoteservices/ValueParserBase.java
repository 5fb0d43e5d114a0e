/*
 * Gives parser subclasses a logger named for their runtime class.
 */
package com.fenvetra.remoteservices;

import ch.qos.logback.classic.Logger;

import com.fenvetra.remoteservices.logging.LogbackFactory;

class ValueParserBase
{   protected Logger m_logger = LogbackFactory.getLogger(this.getClass());
}
