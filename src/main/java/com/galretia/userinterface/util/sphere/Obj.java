package com.galretia.userinterface.util.sphere;

// INTERFACE DECRIVANT UN OBJET QUE L'ON VA INTERSECTER AVEC UN VECTEUR
public interface Obj {
		/**
		 * Gives the colour where the ray meets this object.
		 */
		ObjRGB getIntersection(Vec ray);
}
