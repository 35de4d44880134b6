/*
 * Lists seven output kinds, from Nothing and Auto to specific media types.
 */
package com.galretia.utils;

public enum OutputType
{
	Nothing,
	Auto,
	Video,
	Audio,
	Image,
	Text,
	CompositeDocument
}
