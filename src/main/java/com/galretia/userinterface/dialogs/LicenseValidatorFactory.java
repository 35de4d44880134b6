/*
 * Builds the licence dialog by reflection, preferring a brand-specific class and falling back to
 * the generic one in this package. getLicenseValidator probes three class names in order, creates
 * the first one that loads through its public constructor taking a Shell, and returns it as an
 * ILicenseValidator.
 */
package com.galretia.userinterface.dialogs;

import com.galretia.userinterface.interfaces.ILicenseValidator;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.swt.widgets.Shell;

public final class LicenseValidatorFactory {

    private LicenseValidatorFactory() {

    }

    public static ILicenseValidator getLicenseValidator(Shell parent) {
        // First candidate is product-specific: with manufacturer "m1" and product ID "p2" the name
        // is com.galretia.userinterface.brand.m1.p2.LicenseValidator; a class that cannot be found
        // is not an error, the next candidate is tried.
        String classfile = "com.galretia.userinterface.brand." + SystemProperties.getInstance().getManufacturer() + "."
                + SystemProperties.getInstance().getProductID() + ".LicenseValidator";

        Class objectClass = null;
        try {
            objectClass = Class.forName(classfile);
        }
        catch (ClassNotFoundException clex) {
            objectClass = null;
        }

        if (objectClass == null) {
            // Second candidate drops the product ID; if that also fails, the default
            // LicenseValidator in this package is tried.
            classfile = "com.galretia.userinterface.brand." + SystemProperties.getInstance().getManufacturer() + ".LicenseValidator";

            try {
                objectClass = Class.forName(classfile);
            }
            catch (ClassNotFoundException clex) {
                objectClass = null;
            }

            if (objectClass == null) {
                classfile = "com.galretia.userinterface.dialogs.LicenseValidator";

                try {
                    objectClass = Class.forName(classfile);
                }
                catch (ClassNotFoundException clex) {
                    objectClass = null;
                }
            }
        }

        if (objectClass != null) {
            ILicenseValidator dlg = null;

            Constructor c;
            try {
                // The chosen class needs a public constructor taking a Shell; an exception thrown
                // inside that constructor arrives wrapped in InvocationTargetException.
                c = objectClass.getConstructor(Shell.class);
                dlg = (ILicenseValidator) (c.newInstance(parent));
            }
            catch (SecurityException e) {
                // Each of these failures is pushed to the MessageStack and dlg stays null, so the
                // caller receives null rather than an exception.
                MessageStack.getInstance().addException(e);
            }
            catch (NoSuchMethodException e) {
                MessageStack.getInstance().addException(e);
            }
            catch (IllegalArgumentException e) {
                MessageStack.getInstance().addException(e);
            }
            catch (InstantiationException e) {
                MessageStack.getInstance().addException(e);
            }
            catch (IllegalAccessException e) {
                MessageStack.getInstance().addException(e);
            }
            catch (InvocationTargetException e) {
                MessageStack.getInstance().addException(e);
            }

            return dlg;
        }
        else {
            return null;
        }
    }
}
