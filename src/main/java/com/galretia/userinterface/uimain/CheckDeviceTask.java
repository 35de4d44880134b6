package com.galretia.userinterface.uimain;

import com.galretia.basetype.DeviceFormat;
import com.galretia.datadispatcher.IFile;
import com.galretia.interfaces.IDeviceInstance;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.persistentmodel.Transport;
import com.galretia.userinterface.events.DeviceEvent;
import com.galretia.userinterface.events.DeviceListener;
import com.galretia.utils.MessageStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TimerTask;
import java.util.Vector;

/**
 * On each run, polls favourite devices and transports, compares the result with the previous poll,
 * and fires DeviceEvents for plug, unplug, root and state changes. checkNow is synchronized so a
 * timer run and a direct call cannot interleave.
 */
public final class CheckDeviceTask extends TimerTask
{
    /*
     * Attributs
     * 
     */
    private Vector<DeviceListener> eventListeners = new Vector<DeviceListener>();

    /**
     * Busy flags keyed by device ID. A missing key means not busy.
     */
    private Hashtable<String, Boolean> hbusy = new Hashtable<String, Boolean>();

    private AllRepositories allRepo;

    // The devices list currently connected
    private Vector<DeviceInstance> devicesConnected = new Vector<DeviceInstance>();

    /**
     * Root names last reported per device ID, used to detect root changes between polls. The entry
     * is removed when the device is unplugged.
     */
    private HashMap<String, List<String>> rootsPerDevice = new HashMap<String, List<String>>();

    // All transport names used by registered devices
    private Vector<String> allUsedTransports;

    /*
     * Constructor
     * 
     */
    public CheckDeviceTask(AllRepositories aMainRepo)
    {
        // Has to be set before listAllUsedTransport, which reads the repositories.
        allRepo = aMainRepo;
        // Computed once. Device models added to the repository later are not searched by
        // findAnyDevice.
        allUsedTransports = listAllUsedTransport();
    }

    /* addEventListener : Add a listener to react to device events
     * 
     */
    public void addEventListener(DeviceListener listener)
    {
        // Null is ignored. Vector accepts duplicates, so a listener added twice receives every
        // event twice.
        if(listener != null)
            eventListeners.add(listener);
    }

    /* removeEventListener : Remove the listener
     * 
     */
    public void removeEventListener(DeviceListener listener)
    {
        if(listener != null)
            eventListeners.remove(listener);
    }

    /* checkNow : Check devices state
     * 
     */
    public synchronized void checkNow()
    {
        Iterator<DeviceInstance> itdevice = allRepo.getFavoriteDeviceRepository().getFavoriteDevices();

        // new list of connected devices
        Vector<DeviceInstance> newDevices = new Vector<DeviceInstance>();

        while (itdevice.hasNext())
        {
            DeviceInstance foundDevice = itdevice.next();

            // If this device is not visible, ignore it
            if (foundDevice.isVisible())
            {
                // If this device is ready to synchronize : update him
                if (foundDevice.isReadyToSynchronize())
                {
                    foundDevice.updateTransportDataDir(null);
                    newDevices.add(foundDevice);
                }
                else
                {
                    // Else, looks for him on another transport
                    if (findAndChangeTransport(foundDevice) == true)
                        newDevices.add(foundDevice);
                    // Fired whenever the transport just changed, whether or not
                    // findAndChangeTransport found the device.
                    if (foundDevice.transportJustChanged())
                    {
                        fireEvent(new DeviceEvent(foundDevice, 4));
                    }
                }
            }
        }

        // If no favourite device is visible, look for any device on the transports
        if (newDevices.isEmpty())
        {
            // Only used when no favourite is visible. This adds at most one device per poll.
            DeviceInstance anyDevice = findAnyDevice();
            if (anyDevice != null)
            {
                // findMe() gives a new instance each time: keep the one already reported for the same device
                for (DeviceInstance d : devicesConnected)
                    if (anyDevice.getId().equals(d.getId()) && anyDevice.getTransportParameters().equals(d.getTransportParameters()))
                        anyDevice = d;
                // Reusing the earlier instance keeps the contains checks below true, so no
                // spurious unplug and plug pair is fired.
                newDevices.add(anyDevice);
            }
        }

        // Is there a device that has been disconnected?
        // for each device from the previous list verify
        // that it is always present
        Iterator<DeviceInstance> it = devicesConnected.iterator();

        while (it.hasNext())
        {
            DeviceInstance deviceInstance = it.next();
            // If the device is no longer present, notify UI / handy
            if (!newDevices.contains(deviceInstance))
            {
                // Presence is decided by DeviceInstance.equals through Vector.contains.
                notifyUnPlugDevice(deviceInstance);
                rootsPerDevice.remove(deviceInstance.getId());
            }
            else
            {
                // check if roots root map content have changed
                IFile[] roots = deviceInstance.getRoots();
                // Names are kept in getRoots order, and List.equals depends on order, so a
                // reordering also counts as a change.
                List<String> rootRD = new ArrayList<String>(roots.length);
                for (int i = 0; i < roots.length; i++)
                    rootRD.add(i, roots[i].getName());

                // A device with no stored entry compares unequal to null, so it gets a
                // roots-changed event.
                if (!rootRD.equals(rootsPerDevice.get(deviceInstance.getId())))
                {
                    // notify
                    notifyRootsChanged(deviceInstance);
                    rootsPerDevice.put(deviceInstance.getId(), rootRD);
                }

            }
        }

        // Is there a newly saved device?
        it = newDevices.iterator();
        while (it.hasNext())
        {
            DeviceInstance newDevice = it.next();
            if (!devicesConnected.contains(newDevice))
            {
                // A new device gets a plug event and a roots baseline, so no roots-changed event
                // is fired for it in the same poll.
                notifyPlugDevice(newDevice);

                IFile[] roots = newDevice.getRoots();
                List<String> rootRD = new ArrayList<String>(roots.length);
                for (int i = 0; i < roots.length; i++)
                    rootRD.add(i, roots[i].getName());
                rootsPerDevice.put(newDevice.getId(), rootRD);
            }
        }

        // The new list replaces the current
        devicesConnected = newDevices;
        // If empty search for any Handy previously registered
        if (devicesConnected.isEmpty())
        {
            // Reached only when the earlier findAnyDevice in this run also found nothing, so every
            // used transport is scanned a second time. A device found here is plugged but gets no
            // state event in this poll.
            DeviceInstance foundDevice = findAnyDevice();
            if (foundDevice != null)
            {
                devicesConnected.add(foundDevice);
                IFile[] roots = foundDevice.getRoots();
                List<String> rootRD = new ArrayList<String>(roots.length);
                for (int i = 0; i < roots.length; i++)
                    rootRD.add(i, roots[i].getName());
                rootsPerDevice.put(foundDevice.getId(), rootRD);
                notifyPlugDevice(foundDevice);
            }
        }
        else
        {
            // Every connected device gets a state event on every poll, not only when its busy flag
            // changes.
            it = devicesConnected.iterator();

            while (it.hasNext())
            {
                DeviceInstance d = it.next();
                notifyStateDevice(d);
            }
        }

    }

    /* listAllUsedTransport : List all the transports used by devices,
     * so we can just user that transports.
     * 
     */
    private Vector<String> listAllUsedTransport()
    {
        // List of all the transport used
        Vector<String> result = new Vector<String>();

        Iterator<String> it = allRepo.getDeviceRepository().getKeyIterator();

        while (it.hasNext())
        {
            DeviceFormat model = allRepo.getDeviceRepository().getDeviceByName(it.next());

            if ((model != null) && !model.isHidden())
            {
                for (String t : model.getTransports())
                {
                    // Removes duplicates. The order is that of first appearance across the models.
                    if (!result.contains(t))
                        result.add(t);
                }
            }
        }
        return result;
    }

    /* findAnyDevice : Check all the transports to find
     * a connected device.
     * 
     */
    private DeviceInstance findAnyDevice()
    {
        // The first transport whose findMe returns a device wins, so the order of
        // allUsedTransports decides.
        Iterator<String> it = allUsedTransports.iterator();

        while (it.hasNext())
        {
            String t = it.next();

            Transport transport = allRepo.getTransportRepository().getTransport(t);

            if (transport != null)
            {
                DeviceInstance device = (DeviceInstance) transport.findMe();

                if (device != null)
                    return device;
            }
        }
        return null;
    }

    /* findAndChangeTransport : Check all the transports to find
     * a device.
     * 
     */
    private boolean findAndChangeTransport(DeviceInstance foundDevice)
    {
        // Get device ID
        String deviceID = foundDevice.getId();
        // Only transports of the device's own visible model are candidates. An unknown or hidden
        // model leaves this list empty, and the method returns false.
        Vector<String> transports_list = new Vector<String>();

        // identify modem transports of this device
        DeviceFormat model = allRepo.getDeviceRepository().getDeviceById(deviceID);

        if ((model != null) && !model.isHidden())
        {
            for (String t : model.getTransports())
            {
                if (!transports_list.contains(t))
                {
                    transports_list.add(t);
                }
            }
        }

        Iterator<Transport> it = allRepo.getTransportRepository().getTransports();

        while (it.hasNext())
        {
            boolean result;
            Transport t = it.next();
            // Check transport
            if (transports_list.contains(t.getId()))
            {
                // The first transport that reports the device stops the search.
                result = t.findMe(foundDevice, deviceID);
                if (result == true)
                    return true;
            }
        }
        return false;
    }

    // if handy is plug
    public void notifyPlugDevice(IDeviceInstance d)
    {
        // Notify UI
        fireEvent(new DeviceEvent(d, 0));
    }

    // Notify UI that a device is unplugged
    public void notifyUnPlugDevice(IDeviceInstance d)
    {
        try
        {
            // --- Notify UI
            fireEvent(new DeviceEvent(d, 1));
        }
        catch (final NoClassDefFoundError e)
        {
            // A NoClassDefFoundError while dispatching the unplug event is logged and then ends
            // the JVM with status -1.
            MessageStack.getInstance().addText(e.getMessage());
            MessageStack.getInstance().addText("force close in CheckDeviceTask");
            System.exit(-1);
        }
    }

    // notify UI that roots of a device have changed (eg. SD removed)
    public void notifyRootsChanged(IDeviceInstance device)
    {
        DeviceEvent ev = new DeviceEvent(device, 8);
        fireEvent(ev);
    }

    // notify UI that datas have changed
    public void notifyContentChanged(IDeviceInstance device, boolean full)
    {
        // For a full update data is left unset. Only a partial update sets it to 1.
        DeviceEvent ev = new DeviceEvent(device, 5);
        // add partial update info
        if (!full)
            ev.data = 1;
        fireEvent(ev);
    }

    // Notify device's state
    public void notifyStateDevice(IDeviceInstance d)
    {
        if (d == null)
            return;

        // Devices with an unknown or null ID count as not busy.
        if (isDeviceBusy(d))
            // Notify UI
            fireEvent(new DeviceEvent(d, 2));
        else
            // Notify UI
            fireEvent(new DeviceEvent(d, 3));
    }

    // Task activation
    public void run()
    {
        // Check device
        checkNow();
    }

    // Notify listeners
    private void fireEvent(DeviceEvent event)
    {
        event.fire(eventListeners);
    }

    /* Busy : Set the state of a device.
     * 
     */
    public void setDeviceBusy(IDeviceInstance d, boolean state)
    {
        if (d == null)
            return;

        // With a null ID no flag is stored, but a state event is still fired.
        if (d.getId() != null)
            hbusy.put(d.getId(), state);
        notifyStateDevice(d);
    }

    /* isDeviceBusy : Check if the device is busy or not.
     * 
     */
    public boolean isDeviceBusy(IDeviceInstance d)
    {
        if ((d == null) || (d.getId() == null))
            return false;
        Boolean result = hbusy.get(d.getId());
        if (result != null)
            return hbusy.get(d.getId());
        return false;
    }

}
