package com.galretia.userinterface.util.sphere;

// VECTEUR A TROIS DIMENSIONS (LE RAYON QUE L'ON INTERSECTE AVEC UN OBJET)
public final class Vec {
	public double x, y, z;

	public Vec(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
