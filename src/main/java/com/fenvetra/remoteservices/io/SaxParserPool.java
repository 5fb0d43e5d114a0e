package com.fenvetra.remoteservices.io;

import java.util.Stack;

import org.apache.xerces.parsers.SAXParser;

/** A pool of Xerces SAX parsers, so that scanners can reuse a parser instead of building one
  * for every document. This class is thread safe.
  */

public class SaxParserPool {

    /**
     * Parsers handed back and not yet taken again. The last one released is the first one handed
     * out.
     */
    private Stack m_idleParsers = new Stack();

    public SaxParserPool() {
    }

    /** Returns an idle parser, or a new one when none is idle. The caller owns it until it
      * hands it back with release().
      */
    public synchronized SAXParser acquire() {
        if (m_idleParsers.isEmpty()) {
            // The pool has no upper bound: a new parser is built whenever none is idle.
            return new SAXParser();
        }
        return (SAXParser)m_idleParsers.pop();
    }

    /** Takes back a parser obtained from acquire(). The handlers are dropped so the pool keeps
      * no reference to the last user.
      */
    public synchronized void release(SAXParser parser) {
        // A null is ignored rather than pooled, so acquire() never returns null from the stack.
        if (parser == null) {
            return;
        }
        parser.setContentHandler(null);
        parser.setErrorHandler(null);
        m_idleParsers.push(parser);
    }
}
