package com.fenvetra.remoteservices.util;

/**
 * Maps a class name to the name DelegatorMaker gives its counterpart in the generated code.
 */
public interface Renamer
{
    /**
     * @param originalName a fully qualified or simple class name.
     * @return the new name; a package in it places the generated type in that package.
     */
    public String newNameOf(String originalName);
}
