/*
 * Subclass of GalreTiaException for firmware upgrade failures; it adds no state.
 */
package com.galretia.exceptions;

public class ExceptionCantUpgradeFirmware extends GalreTiaException
{
    private static final long serialVersionUID = 7467844924563268398L;
}
