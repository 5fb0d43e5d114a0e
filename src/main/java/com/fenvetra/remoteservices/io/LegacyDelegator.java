package com.fenvetra.remoteservices.io;

/** Implemented by the delegator classes that DelegatorMaker generates: an object unmarshalled
  * under an older class name hands on every call to a target of the current class.
  * XmlBinding.fromXml returns the target in place of the delegator.
  */

public interface LegacyDelegator {

    /** The current-class object this delegator hands its calls to. */
    public Object getLegacyTarget();
}
