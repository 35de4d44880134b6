package com.galretia.userinterface.util.sphere;

// CLASSE QUI REPRESENTE UNE SURFACE (LE CAS ECHEANT)
public interface Texture {
	/**
	 * Gives the surface colour at coordinates u and v.
	 */
	ObjRGB getTexel(double u, double v);
}
