/*
 * Resolves brand-specific UI components at run time by building fully qualified class names from
 * the manufacturer and product ID that SystemProperties reports, then loading those classes by
 * reflection. Each public getter tries the most specific package first
 * (brand.manufacturer.product), then the manufacturer package. The update and register managers
 * also try a fixed default class last. Each getter stops at the first non-null result. Components
 * are created through newComponent, which picks a constructor according to which UI arguments are
 * non-null; the register manager is instead fetched through getInstance, which calls the class's
 * static factory method. Any load or construction failure caught in these helpers yields null, so
 * the next candidate is tried.
 */
package com.galretia.userinterface.uimain;

import com.galretia.interfaces.IMainEditorElement;
import com.galretia.interfaces.IOptionsTabElement;
import com.galretia.userinterface.interfaces.IDeviceSummary;
import com.galretia.userinterface.interfaces.IRegisterManager;
import com.galretia.userinterface.interfaces.IUpdateManager;
import com.galretia.utils.SystemProperties;

import java.lang.reflect.InvocationTargetException;

/**
 * Holds only static lookups; the private constructor keeps it from being instantiated.
 */
public final class BrandElementFactory
{
    /**
     * Root package under which every brand lookup begins. The lowercased manufacturer and the
     * unchanged product ID are appended as subpackages, so a brand class must live in a package
     * matching those values.
     */
    private static String basePackage = "com.galretia.userinterface.brand";

    private BrandElementFactory()
    {
    }

    /*
     * Create an instance of the named class, passing the UI and/or the pane
     * to the constructor when they are given
     * 
     */
    private static Object newComponent(String classeName, MainEditorUI dashUI, MainPane mainPane)
    {
        Exception error = null;

        // --- Create a class specified by class name
        try
        {
            // --- Load class
            Class classeComponent = Class.forName(classeName);

            Object instance = null;

            // --- Get a pointer to constructor and create it
            if ((mainPane != null) && (dashUI != null))
            {
                // With both arguments present, the class must declare a public constructor taking
                // exactly (MainEditorUI, MainPane). getConstructor finds only public constructors,
                // and a missing one raises NoSuchMethodException, which ends in a null return.
                instance = classeComponent.getConstructor(MainEditorUI.class, MainPane.class).newInstance(dashUI, mainPane);
            }
            else
            {

                // When only the pane is given (getUIPlugin's case), a public (MainPane)
                // constructor is required. A non-null dashUI with a null mainPane falls through to
                // the no-argument constructor below, so dashUI is then ignored.
                if (mainPane != null)
                    instance = classeComponent.getConstructor(MainPane.class).newInstance(mainPane);
                else
                {

                    Class[] param = new Class[0];
                    // This path is used by the element and update manager lookups, which pass two
                    // nulls.
                    instance = classeComponent.getConstructor().newInstance();
                }
            }
            // An exception thrown inside the constructor reaches this method as
            // InvocationTargetException. Like a missing class or constructor, it leads to the null
            // return below, which callers treat as "try the next candidate".
            return instance;
        }
        catch (final NoClassDefFoundError e)
        {

        }
        catch (final ClassNotFoundException e)
        {
            error = e;
        }
        catch (final IllegalArgumentException e)
        {
            error = e;
        }
        catch (final InstantiationException e)
        {
            error = e;
        }
        catch (final IllegalAccessException e)
        {
            error = e;
        }
        catch (final InvocationTargetException e)
        {
            error = e;
        }
        catch (final SecurityException e)
        {
            error = e;
        }
        catch (final NoSuchMethodException e)
        {
            error = e;
        }

        // Reached after any caught failure, including NoClassDefFoundError, which occurs when a
        // class was found at compile time but cannot be loaded now. Unchecked exceptions not
        // listed above are not caught here. If the created object does not implement the caller's
        // interface, the caller's cast throws ClassCastException.
        return null;
    }

    /*
     * Get the instance through the static getInstance method of the named class
     * 
     */
    private static Object getInstance(String classeName)
    {
        Exception error = null;

        // --- Create a class specified by class name
        try
        {
            // --- Load class
            Class classeTemp = Class.forName(classeName);

            Object instance = null;

            // --- Get a pointer to constructor and create it

            instance = classeTemp.getMethod("getInstance", new Class[0]).invoke((Object) null);

            // Returns whatever the class's public, no-argument getInstance method returns. Because
            // invoke is given a null target, that method must be static. Lookup and invocation
            // failures end in the null return below.
            return instance;
        }
        catch (final NoClassDefFoundError e)
        {

        }
        catch (final ClassNotFoundException e)
        {
            error = e;
        }
        catch (final IllegalArgumentException e)
        {
            error = e;
        }

        catch (final IllegalAccessException e)
        {
            error = e;
        }
        catch (final InvocationTargetException e)
        {
            error = e;
        }
        catch (final SecurityException e)
        {
            error = e;
        }
        catch (final NoSuchMethodException e)
        {
            error = e;
        }

        return null;
    }

    /**
     * Example: manufacturer "Abc" with product "m2" first tries
     * com.galretia.userinterface.brand.abc.m2.MainEditorElement, then
     * com.galretia.userinterface.brand.abc.MainEditorElement; only the manufacturer is lowercased.
     * With a null or empty manufacturer neither attempt runs and null is returned, while an empty
     * product ID skips only the first attempt. There is no default class, so callers must handle
     * null.
     */
    public static IMainEditorElement getMainEditorElement()
    {
        IMainEditorElement edinDashLibrary = null;

        // --- Try to read library with first test Manufacturer/Product
        if ((edinDashLibrary == null) && (SystemProperties.getInstance().getManufacturer() != null) && (SystemProperties.getInstance().getManufacturer().length() > 0)
                && (SystemProperties.getInstance().getProductID() != null) && (SystemProperties.getInstance().getProductID().length() > 0))
        {
            // --- Build class name
            String className = basePackage + "." + SystemProperties.getInstance().getManufacturer().toLowerCase() + "." + SystemProperties.getInstance().getProductID()
                    + "." + "MainEditorElement";
            // --- Create object instance
            edinDashLibrary = (IMainEditorElement) newComponent(className, null, null);
        }

        // --- Try to read library with Manufacturer
        if ((edinDashLibrary == null) && (SystemProperties.getInstance().getManufacturer() != null) && (SystemProperties.getInstance().getManufacturer().length() > 0))
        {
            // --- Build class name
            String className = basePackage + "." + SystemProperties.getInstance().getManufacturer().toLowerCase() + "." + "MainEditorElement";
            // --- Create object instance
            edinDashLibrary = (IMainEditorElement) newComponent(className, null, null);
        }
        return edinDashLibrary;
    }

    /**
     * Same two-step lookup as getMainEditorElement, for a class named OptionsTabElement built with
     * its no-argument constructor. Returns null when neither brand package provides one.
     */
    public static IOptionsTabElement getOptionsTabElement()
    {
        IOptionsTabElement edinDashLibrary = null;

        // --- Try to read library with first test Manufacturer/Product
        if ((edinDashLibrary == null) && (SystemProperties.getInstance().getManufacturer() != null) && (SystemProperties.getInstance().getManufacturer().length() > 0)
                && (SystemProperties.getInstance().getProductID() != null) && (SystemProperties.getInstance().getProductID().length() > 0))
        {
            // --- Build class name
            String className = basePackage + "." + SystemProperties.getInstance().getManufacturer().toLowerCase() + "." + SystemProperties.getInstance().getProductID()
                    + "." + "OptionsTabElement";
            // --- Create object instance
            edinDashLibrary = (IOptionsTabElement) newComponent(className, null, null);
        }

        // --- Try to read library with Manufacturer
        if ((edinDashLibrary == null) && (SystemProperties.getInstance().getManufacturer() != null) && (SystemProperties.getInstance().getManufacturer().length() > 0))
        {
            // --- Build class name
            String className = basePackage + "." + SystemProperties.getInstance().getManufacturer().toLowerCase() + "." + "OptionsTabElement";
            // --- Create object instance
            edinDashLibrary = (IOptionsTabElement) newComponent(className, null, null);
        }
        return edinDashLibrary;
    }

    /**
     * Looks up UIPlugin in the product package, then the manufacturer package. dashUI is passed as
     * null, so the (MainPane) constructor is used when mainPane is non-null and the no-argument
     * constructor when mainPane is null.
     */
    public static IUIPlugin getUIPlugin(MainPane mainPane)
    {
        IUIPlugin edinDashLibrary = null;

        // --- Try to read library with Manufacturer/Product
        if ((edinDashLibrary == null) && (SystemProperties.getInstance().getManufacturer() != null) && (SystemProperties.getInstance().getManufacturer().length() > 0)
                && (SystemProperties.getInstance().getProductID() != null) && (SystemProperties.getInstance().getProductID().length() > 0))
        {
            // --- Build class name
            String className = basePackage + "." + SystemProperties.getInstance().getManufacturer().toLowerCase() + "." + SystemProperties.getInstance().getProductID()
                    + "." + "UIPlugin";
            // --- Create object instance
            edinDashLibrary = (IUIPlugin) newComponent(className, null, mainPane);
        }
        // --- Try to read library with Manufacturer
        if ((edinDashLibrary == null) && (SystemProperties.getInstance().getManufacturer() != null) && (SystemProperties.getInstance().getManufacturer().length() > 0))
        {
            // --- Build class name
            String className = basePackage + "." + SystemProperties.getInstance().getManufacturer().toLowerCase() + "." + "UIPlugin";
            // --- Create object instance
            edinDashLibrary = (IUIPlugin) newComponent(className, null, mainPane);
        }
        return edinDashLibrary;
    }

    /**
     * Passes both arguments, so the DeviceSummary class needs a (MainEditorUI, MainPane)
     * constructor. If mainPane is null, newComponent uses the no-argument constructor instead,
     * even when dashUI is set.
     */
    public static IDeviceSummary getDeviceSummary(MainEditorUI dashUI, MainPane mainPane)
    {
        IDeviceSummary edinDashLibrary = null;

        // --- Try to read library with Manufacturer/Product
        if ((edinDashLibrary == null) && (SystemProperties.getInstance().getManufacturer() != null) && (SystemProperties.getInstance().getManufacturer().length() > 0)
                && (SystemProperties.getInstance().getProductID() != null) && (SystemProperties.getInstance().getProductID().length() > 0))
        {
            // --- Build class name
            String className = basePackage + "." + SystemProperties.getInstance().getManufacturer().toLowerCase() + "." + SystemProperties.getInstance().getProductID()
                    + "." + "DeviceSummary";
            // --- Create object instance
            edinDashLibrary = (IDeviceSummary) newComponent(className, dashUI, mainPane);
        }
        // --- Try to read library with Manufacturer
        if ((edinDashLibrary == null) && (SystemProperties.getInstance().getManufacturer() != null) && (SystemProperties.getInstance().getManufacturer().length() > 0))
        {
            // --- Build class name
            String className = basePackage + "." + SystemProperties.getInstance().getManufacturer().toLowerCase() + "." + "DeviceSummary";
            // --- Create object instance
            edinDashLibrary = (IDeviceSummary) newComponent(className, dashUI, mainPane);
        }
        return edinDashLibrary;
    }

    /**
     * Unlike the element lookups, this ends with a third candidate outside the brand tree. A
     * result is therefore returned whenever the default class can be built, even with no
     * manufacturer set.
     */
    public static IUpdateManager getUpdateManager()
    {
        IUpdateManager edinDashLibrary = null;
        Object myClass = null;

        // --- Try to read library with Manufacturer/Product
        if ((SystemProperties.getInstance().getManufacturer() != null) && (SystemProperties.getInstance().getManufacturer().length() > 0)
                && (SystemProperties.getInstance().getProductID() != null) && (SystemProperties.getInstance().getProductID().length() > 0))
        {
            // --- Build class name
            String className = basePackage + "." + SystemProperties.getInstance().getManufacturer().toLowerCase() + "." + SystemProperties.getInstance().getProductID()
                    + "." + "UpdateManager";
            // --- Create object instance
            edinDashLibrary = (IUpdateManager) newComponent(className, null, null);
        }
        // --- Try to read library with Manufacturer
        if ((edinDashLibrary == null) && (SystemProperties.getInstance().getManufacturer() != null) && (SystemProperties.getInstance().getManufacturer().length() > 0))
        {
            // --- Build class name
            String className = basePackage + "." + SystemProperties.getInstance().getManufacturer().toLowerCase() + "." + "UpdateManager";
            // --- Create object instance
            edinDashLibrary = (IUpdateManager) newComponent(className, null, null);
        }
        // --- Try default UI
        if (edinDashLibrary == null)
        {
            // Default class in the base userinterface package; if it cannot be created either,
            // null is returned.
            String className = "com.galretia.userinterface" + "." + "UpdateManager";
            // --- Create object instance
            edinDashLibrary = (IUpdateManager) newComponent(className, null, null);
        }
        return edinDashLibrary;
    }

    /**
     * Register managers are fetched through their static getInstance method rather than
     * constructed, so each class in the chain must expose one. The same product, manufacturer,
     * default order applies.
     */
    public static IRegisterManager getRegisterManager()
    {
        IRegisterManager edinDashLibrary = null;

        // --- Try to read library with Manufacturer/Product
        if ((SystemProperties.getInstance().getManufacturer() != null) && (SystemProperties.getInstance().getManufacturer().length() > 0)
                && (SystemProperties.getInstance().getProductID() != null) && (SystemProperties.getInstance().getProductID().length() > 0))
        {
            // --- Build class name
            String className = basePackage + "." + SystemProperties.getInstance().getManufacturer().toLowerCase() + "." + SystemProperties.getInstance().getProductID()
                    + "." + "RegisterManager";
            // --- Create object instance
            edinDashLibrary = (IRegisterManager) getInstance(className);
        }
        // --- Try to read library with Manufacturer
        if ((edinDashLibrary == null) && (SystemProperties.getInstance().getManufacturer() != null) && (SystemProperties.getInstance().getManufacturer().length() > 0))
        {
            // --- Build class name
            String className = basePackage + "." + SystemProperties.getInstance().getManufacturer().toLowerCase() + "." + "RegisterManager";
            // --- Create object instance
            edinDashLibrary = (IRegisterManager) getInstance(className);
        }
        // --- Try default register manager
        if (edinDashLibrary == null)
        {
            // Fallback used when no brand-specific manager was obtained, including when the
            // manufacturer is null or empty.
            String className = "com.galretia.userinterface.register" + "." + "RegisterManager";
            // --- Create object instance
            edinDashLibrary = (IRegisterManager) getInstance(className);
        }
        // Null only when all three candidates fail to load or each getInstance that ran returned
        // null.
        return edinDashLibrary;

    }

}
