/*
 * Package-private version value that is parsed from a string, rendered back, checked for validity
 * and ordered by comparison.
 */
package com.galretia.datadispatcher.FirmwareUpgrader;

/**
 * Interface internal use only
 *
 */
interface IVersionNumber extends Comparable<IVersionNumber>
{
    public void setFromString(String versionNumberStr);

    public String getAsString();

    public boolean isValid();
}
